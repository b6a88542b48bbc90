/*
 * Builds a test PKI in the configured folder and answers OCSP over the JDK HTTP server. makePki
 * must run before start, which reads ca.p12, the CRL and serials.txt; issue appends each issued
 * serial to serials.txt in hex. A serial is reported revoked when the CRL lists it, good when
 * serials.txt holds it, and unknown otherwise. Any request nonce is echoed back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * STAND-IN (stub, not part of the program): a certification authority for tests and manual runs.
 * It makes a test PKI into a folder (CA, a good, a revoked and an expired signer PKCS#12, the TSA
 * certificate and the TSA client PKCS#12, a CRL folder, a JKS trust store and a sample
 * configuration file) and answers OCSP (RFC 6960) on 127.0.0.1 at the URL it writes into the
 * certificates' AIA. Settings: stubs/stubs.properties.
 */
public class CertificationAuthority {

	public static final String TRUSTSTORE_PASSWORD = "keystore-password";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Properties settings;
	private final File dir;
	private HttpServer server;

	public CertificationAuthority(Properties settings) {
		Security.addProvider(new BouncyCastleProvider());
		this.settings = settings;
		this.dir = new File(settings.getProperty("pki.dir", "PKI"));
	}

	public static Properties settings(String path) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		return p;
	}

	/** Makes the PKI if the folder lacks it and answers OCSP until the process ends. */
	public static void main(String[] args) throws Exception {
		CertificationAuthority ca = new CertificationAuthority(settings(args.length > 0 ? args[0] : "stubs/stubs.properties"));
		if (!new File(ca.dir, "ca.p12").exists()) {
			ca.makePki();
		}
		ca.start();
		System.out.println("CA: OCSP en " + ca.ocspUrl() + ", PKI en " + ca.dir.getAbsolutePath());
	}

	public String ocspUrl() {
		return "http://127.0.0.1:" + settings.getProperty("ca.port") + "/ocsp";
	}

	private String password() {
		return settings.getProperty("password");
	}

	public void makePki() throws Exception {
		new File(dir, "crl").mkdirs();
		new File(dir, "tsa-certs").mkdirs();
		Date now = new Date();
		KeyPair caKeys = keys();
		X500Name caName = new X500Name("CN=" + settings.getProperty("ca.name", "Garribex CA Pruebas") + ",O=Garribex Pruebas,C=CO");
		X509Certificate ca = certificate(caName, caKeys.getPublic(), null, caKeys.getPrivate(), new Date(now.getTime() - DAY),
				new Date(now.getTime() + 3650 * DAY), null);
		write("ca.cer", ca.getEncoded());
		write("tsa-certs/ca.cer", ca.getEncoded());
		pkcs12("ca.p12", caKeys.getPrivate(), ca);

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca);
		try (OutputStream out = new FileOutputStream(new File(dir, "truststore.jks"))) {
			trust.store(out, TRUSTSTORE_PASSWORD.toCharArray());
		}

		Date from = new Date(now.getTime() - DAY);
		Date to = new Date(now.getTime() + 730 * DAY);
		X509Certificate signer = issue("signer.p12", "CN=Juan Perez,SERIALNUMBER=1234567890,O=Garribex Pruebas,C=CO", ca, caKeys.getPrivate(), from, to, null);
		X509Certificate revoked = issue("revoked.p12", "CN=Pedro Revocado,SERIALNUMBER=2222222222,O=Garribex Pruebas,C=CO", ca, caKeys.getPrivate(), from, to, null);
		issue("expired.p12", "CN=Ana Vencida,SERIALNUMBER=3333333333,O=Garribex Pruebas,C=CO", ca, caKeys.getPrivate(),
				new Date(now.getTime() - 730 * DAY), new Date(now.getTime() - 365 * DAY), null);
		X509Certificate tsa = issue("tsa.p12", "CN=Garribex TSA Pruebas,O=Garribex Pruebas,C=CO", ca, caKeys.getPrivate(), from, to, KeyPurposeId.id_kp_timeStamping);
		write("tsa-certs/tsa.cer", tsa.getEncoded());
		issue("tsa-client.p12", "CN=Cliente TSA,O=Garribex Pruebas,C=CO", ca, caKeys.getPrivate(), from, to, null);

		X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, now);
		crl.setNextUpdate(new Date(now.getTime() + 30 * DAY));
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(now.getTime() - DAY / 24), CRLReason.keyCompromise);
		write("crl/ca.crl", crl.build(signer(caKeys.getPrivate())).getEncoded());
		configuration();
		System.out.println("CA: PKI creada en " + dir.getAbsolutePath() + " (firmante " + signer.getSerialNumber() + ")");
	}

	/** Writes conf.xml, the configuration that ExecFirma, ExecFirmaTokenVirtual and ExecListCertificate read. */
	private void configuration() throws IOException {
		String pki = dir.getAbsolutePath();
		String ct = "http://127.0.0.1:" + settings.getProperty("certitoken.port");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuracion>\n  <general>\n"
				+ "    <VERIFY_TYPE>CRL_ONLY</VERIFY_TYPE>\n"
				+ "    <CRL_PATH>" + pki + "/crl</CRL_PATH>\n"
				+ "    <KEYSTORE_PATH>" + pki + "/truststore.jks</KEYSTORE_PATH>\n"
				+ "    <CERTITOKEN_URL_SIGN>" + ct + "/sign</CERTITOKEN_URL_SIGN>\n"
				+ "    <CERTITOKEN_URL_LIST>" + ct + "/certificate/list</CERTITOKEN_URL_LIST>\n"
				+ "    <TOKEN_URL>" + ct + "/token/sign</TOKEN_URL>\n"
				+ "    <TSA_URL>http://127.0.0.1:" + settings.getProperty("tsa.port") + "/</TSA_URL>\n"
				+ "    <TSA_POLICY>1.3.6.1.4.1.23267.60.1</TSA_POLICY>\n"
				+ "    <TSA_CERTIFICATE>" + pki + "/tsa-client.p12</TSA_CERTIFICATE>\n"
				+ "    <TSA_CERTIFICATE_PASSWORD>" + password() + "</TSA_CERTIFICATE_PASSWORD>\n"
				+ "    <PATH_TSA_CERTIFICATES>" + pki + "/tsa-certs</PATH_TSA_CERTIFICATES>\n"
				+ "    <ACRO6LAYER>false</ACRO6LAYER>\n  </general>\n</configuracion>\n";
		write("conf.xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private X509Certificate issue(String file, String subject, X509Certificate ca, PrivateKey caKey, Date from, Date to,
			KeyPurposeId purpose) throws Exception {
		KeyPair keys = keys();
		X509Certificate cert = certificate(new X500Name(subject), keys.getPublic(), ca, caKey, from, to, purpose);
		pkcs12(file, keys.getPrivate(), cert, ca);
		Files.write(new File(dir, "serials.txt").toPath(), (cert.getSerialNumber().toString(16) + "\n").getBytes(),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		return cert;
	}

	private X509Certificate certificate(X500Name subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, Date from,
			Date to, KeyPurposeId purpose) throws Exception {
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE),
				from, to, subject, key);
		if (issuer == null) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl()))));
			if (purpose != null) {
				b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
			}
		}
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(b.build(signer(issuerKey)));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
	}

	private void pkcs12(String file, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry(file.replace(".p12", ""), key, password().toCharArray(), chain);
		try (OutputStream out = new FileOutputStream(new File(dir, file))) {
			ks.store(out, password().toCharArray());
		}
	}

	private void write(String file, byte[] data) throws IOException {
		Files.write(new File(dir, file).toPath(), data);
	}

	/** Answers OCSP at ocspUrl() with the CA's key: good for the serials it issued, revoked for those in its CRL. */
	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (InputStream in = new FileInputStream(new File(dir, "ca.p12"))) {
			ks.load(in, password().toCharArray());
		}
		PrivateKey caKey = (PrivateKey) ks.getKey("ca", password().toCharArray());
		X509CertificateHolder ca = new JcaX509CertificateHolder((X509Certificate) ks.getCertificate("ca"));
		List<String> issued = Files.readAllLines(new File(dir, "serials.txt").toPath());
		X509CRL crl;
		try (InputStream in = new FileInputStream(new File(dir, "crl/ca.crl"))) {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("ca.port"))), 0);
		server.createContext("/", exchange -> {
			try {
				byte[] answer = answer(new OCSPReq(exchange.getRequestBody().readAllBytes()), ca, caKey, issued, crl);
				exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
				reply(exchange, 200, answer);
			} catch (Exception e) {
				reply(exchange, 400, String.valueOf(e.getMessage()).getBytes());
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] answer(OCSPReq request, X509CertificateHolder ca, PrivateKey caKey, List<String> issued, X509CRL crl)
			throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		Date now = new Date();
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
		for (Req req : request.getRequestList()) {
			CertificateID id = req.getCertID();
			CertificateStatus status = new UnknownStatus();
			if (id.matchesIssuer(ca, digests)) {
				X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
				if (entry != null) {
					status = new RevokedStatus(entry.getRevocationDate(), CRLReason.keyCompromise);
				} else if (issued.contains(id.getSerialNumber().toString(16))) {
					status = CertificateStatus.GOOD;
				}
			}
			builder.addResponse(id, status, now, new Date(now.getTime() + DAY), null);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer(caKey), new X509CertificateHolder[] { ca }, now)).getEncoded();
	}

}
