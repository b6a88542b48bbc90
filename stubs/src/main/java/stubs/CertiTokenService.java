/*
 * Serves JSON endpoints over the JDK HTTP server. start loads each PKCS#12 file of the PKI folder
 * with the shared password and keys it by the subject's SERIALNUMBER, skipping files without one.
 * Each request logs in with that number and the hashed password. Signing returns either a CMS
 * around the posted digest or a signed XML, chosen by the typeHash metadata entry, as Base64 in a
 * code/title/data body.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN (stub, not part of the program): the CertiToken service on 127.0.0.1, port
 * "certitoken.port" of stubs/stubs.properties. Its users are the PKCS#12 files of the stand-in
 * CA's PKI whose certificate carries a SERIALNUMBER (the user's NUIP); their password is the PKI
 * password, sent as "{x-sha256}" + Base64(SHA-256). /sign and /token/sign sign the hash they are
 * sent (detached CMS) or the XML document; /certificate/list lists the user's certificate.
 */
public class CertiTokenService {

	private final Properties settings;
	private final Map<String, KeyStore> users = new HashMap<String, KeyStore>();
	private final Gson gson = new Gson();
	private HttpServer server;

	public CertiTokenService(Properties settings) {
		Security.addProvider(new BouncyCastleProvider());
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		CertiTokenService service = new CertiTokenService(CertificationAuthority.settings(args.length > 0 ? args[0] : "stubs/stubs.properties"));
		service.start();
		System.out.println("CertiToken: http://127.0.0.1:" + service.settings.getProperty("certitoken.port") + "/ usuarios " + service.users.keySet());
	}

	public void start() throws Exception {
		char[] password = settings.getProperty("password").toCharArray();
		for (File p12 : new File(settings.getProperty("pki.dir", "PKI")).listFiles((dir, name) -> name.endsWith(".p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			try (InputStream in = new FileInputStream(p12)) {
				ks.load(in, password);
			}
			String nuip = element(certificate(ks), BCStyle.SERIALNUMBER);
			if (nuip != null) {
				users.put(nuip, ks);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("certitoken.port"))), 0);
		server.createContext("/sign", this::sign);
		server.createContext("/token/sign", this::sign);
		server.createContext("/certificate/list", this::list);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static String keyAlias(KeyStore ks) throws Exception {
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				return alias;
			}
		}
		return null;
	}

	private static X509Certificate certificate(KeyStore ks) throws Exception {
		return (X509Certificate) ks.getCertificate(keyAlias(ks));
	}

	private static String element(X509Certificate cert, org.bouncycastle.asn1.ASN1ObjectIdentifier oid) {
		RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(oid);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/** The user's key store when the password hash matches, else null. */
	private KeyStore login(JsonObject request, String userField) throws Exception {
		KeyStore ks = users.get(text(request, userField));
		String expected = "{x-sha256}" + Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(settings.getProperty("password").getBytes(StandardCharsets.UTF_8)));
		return ks != null && expected.equals(text(request, "password")) ? ks : null;
	}

	private static String text(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private void json(HttpExchange exchange, int status, Object body) throws java.io.IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		CertificationAuthority.reply(exchange, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> response(int code, String title, String data) {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("code", code);
		r.put("title", title);
		r.put("data", data);
		return r;
	}

	private void list(HttpExchange exchange) throws java.io.IOException {
		try {
			JsonObject request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
			KeyStore ks = login(request, "nuip");
			if (ks == null) {
				Map<String, Object> fault = new HashMap<String, Object>();
				fault.put("faultCode", "401");
				fault.put("faultString", "Usuario o clave incorrectos.");
				fault.put("faultActor", "certitoken");
				fault.put("errorMessage", "No autorizado");
				fault.put("statusCode", 401);
				json(exchange, 401, fault);
				return;
			}
			X509Certificate cert = certificate(ks);
			Map<String, Object> validity = new HashMap<String, Object>();
			validity.put("notBefore", cert.getNotBefore().toString());
			validity.put("notAfter", cert.getNotAfter().toString());
			Map<String, Object> c = new HashMap<String, Object>();
			c.put("cn", element(cert, BCStyle.CN));
			c.put("o", element(cert, BCStyle.O));
			c.put("ou", element(cert, BCStyle.OU));
			c.put("serialNumber", element(cert, BCStyle.SERIALNUMBER));
			c.put("serial", cert.getSerialNumber().toString());
			c.put("issuer", cert.getIssuerX500Principal().toString());
			c.put("validity", validity);
			Map<String, Object> entity = new HashMap<String, Object>();
			entity.put("code", 200);
			entity.put("nuip", text(request, "nuip"));
			entity.put("certificates", Collections.singletonList(c));
			json(exchange, 200, entity);
		} catch (Exception e) {
			json(exchange, 400, response(400, "Solicitud no valida", String.valueOf(e.getMessage())));
		}
	}

	private void sign(HttpExchange exchange) throws java.io.IOException {
		try {
			JsonObject request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
			KeyStore ks = login(request, "user");
			X509Certificate cert = ks == null ? null : certificate(ks);
			if (cert != null && text(request, "serialCertificate") != null
					&& (!cert.getSerialNumber().toString().equals(text(request, "serialCertificate"))
							|| !cert.getIssuerX500Principal().equals(new X500Principal(text(request, "issuer"))))) {
				cert = null;
			}
			if (cert == null) {
				json(exchange, 401, response(401, "No autorizado", "Usuario, clave o certificado incorrectos."));
				return;
			}
			String alias = keyAlias(ks);
			PrivateKey key = (PrivateKey) ks.getKey(alias, settings.getProperty("password").toCharArray());
			Map<String, String> metadata = new HashMap<String, String>();
			if (request.get("metada") != null) {
				for (JsonElement m : request.get("metada").getAsJsonArray()) {
					metadata.put(text(m.getAsJsonObject(), "key"), text(m.getAsJsonObject(), "value"));
				}
			}
			byte[] data = Base64.getDecoder().decode(text(request, "hash"));
			byte[] signed = "xml".equals(metadata.get("typeHash")) ? signXml(data, metadata, key, cert)
					: signHash(data, key, ks.getCertificateChain(alias));
			json(exchange, 200, response(200, "OK", Base64.getEncoder().encodeToString(signed)));
		} catch (Exception e) {
			json(exchange, 400, response(400, "Solicitud no valida", String.valueOf(e.getMessage())));
		}
	}

	/** Detached CMS whose signed attributes carry the given digest (SHA-1, -256, -384 or -512 by its length). */
	private static byte[] signHash(byte[] hash, PrivateKey key, java.security.cert.Certificate[] chain) throws Exception {
		String digest = hash.length == 20 ? "SHA1" : hash.length == 48 ? "SHA384" : hash.length == 64 ? "SHA512" : "SHA256";
		AttributeTable signedAttributes = new AttributeTable(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
				.build(digest + "withRSA", key, (X509Certificate) chain[0]));
		generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		return generator.generate(new CMSAbsentContent(), false).getEncoded();
	}

	/** XML signature (RSA-SHA1) of the document: enveloped (at the xpath node, else the root), enveloping or detached. */
	private static byte[] signXml(byte[] xml, Map<String, String> metadata, PrivateKey key, X509Certificate cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha1 = fac.newDigestMethod(DigestMethod.SHA1, null);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
		String type = metadata.get("typeXML");
		Reference reference;
		java.util.List<javax.xml.crypto.dsig.XMLObject> objects = null;
		DOMSignContext context;
		if ("enveloping".equals(type)) {
			reference = fac.newReference("#documento", sha1);
			objects = Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(doc.getDocumentElement())), "documento", null, null));
			context = new DOMSignContext(key, doc);
			context.setDefaultNamespacePrefix("ds");
		} else if ("detached".equals(type)) {
			reference = fac.newReference(metadata.get("RefURI"), sha1);
			doc = dbf.newDocumentBuilder().newDocument();
			context = new DOMSignContext(key, doc);
		} else {
			reference = fac.newReference("", sha1, Collections.singletonList(
					fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
			Node parent = null;
			if (metadata.get("xpath") != null) {
				parent = (Node) XPathFactory.newInstance().newXPath().evaluate(metadata.get("xpath"), doc, XPathConstants.NODE);
			}
			context = new DOMSignContext(key, parent instanceof Element ? parent : doc.getDocumentElement());
		}
		fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference)),
				keyInfo, objects, null, null).sign(context);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

}
