/*
 * Prepares the inputs xades4j needs to produce a XAdES signature over an XML document, and reports
 * each step's outcome as a ProcessResponseSign with a code instead of throwing. The steps share
 * state through protected fields, so their order matters. prepareDocument copies the input
 * document and removes its existing Signature elements. adaptKeyingProvider loads the JKS keystore
 * and checks the signer's certificate and key. adaptGeneralParameters reads that keystore and
 * document to build trust anchors, a certificate/CRL store, the signed data objects and the
 * signature's parent element. adaptTimeStampParameters then uses the factory and list created
 * there to load TSA certificates and endpoint settings.
 */
package co.com.garribex.adapters;

import co.com.garribex.CertitokenPrivateKeyMock;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.utils.XMLUtils;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.VerifyCertificatesFactory;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.operator.OperatorCreationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.EnvelopedXmlObject;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesSigner;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.DataObjectFormatProperty;
import xades4j.providers.AlgorithmsProviderEx;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.ValidationDataProvider;
import xades4j.providers.impl.DefaultAlgorithmsProviderEx;
import xades4j.providers.impl.DirectKeyingDataProvider;
import xades4j.providers.impl.TSAHttpData;
import xades4j.utils.OCSPClient;

/**
 * Declared abstract, so it is used only through subclasses, which can read the protected fields
 * filled in by the steps below.
 */
abstract class Xades4jToSign4JAdapter implements Xades4jToSign4JAdaptable {

	protected XmlParameters xmlParameters;

	protected Document doc;
	/**
	 * Despite the name, holds the signer's PKCS#12 keystore, loaded in adaptGeneralParameters; the
	 * first alias in it gives the signer certificate.
	 */
	protected KeyStore signerCertificate = null;
	/**
	 * Set first by adaptKeyingProvider and then replaced by a DirectKeyingDataProvider in
	 * adaptGeneralParameters, so the last step to run decides which provider is kept.
	 */
	protected KeyingDataProvider kp = null;
	protected KeyStore keystore = null;
	/**
	 * In-memory JKS store holding only the self-signed certificates found in the keystore.
	 */
	protected KeyStore anchor = null;
	protected CertificateFactory cerFactory;
	/**
	 * Collection store of the X509 CRLs from the CRL directory, every X509 certificate in the
	 * keystore, and the signer certificate.
	 */
	protected CertStore certsAndCRLs = null;
	/**
	 * Detached copies of the Signature elements that prepareDocument removes from the working
	 * document.
	 */
	protected List<Node> signatureElementList;
	protected CertStore TSACerts;
	protected XadesSigner signer;

	protected ValidationDataProvider vdp;
	protected Element signatureParent;
	protected SignedDataObjects signedDataObjs;
	protected boolean isTimeStamped;
	/**
	 * Created only when isTimeStamped is true, and filled later by adaptTimeStampParameters.
	 */
	protected ArrayList<X509Certificate> listContentTSAs;
	protected AlgorithmsProviderEx algorithmsProvider;
	protected TSAHttpData tsaData;

	protected String checkMode;
	protected OCSPClient client;

	public Xades4jToSign4JAdapter(XmlParameters xmlParameters) {
		super();
		this.xmlParameters = xmlParameters;
	}

	@Override
	public ProcessResponseSign adaptKeyingProvider() {
		ProcessResponseSign pr = new ProcessResponseSign();
		pr.setExito(true);

		// verificando la validaciÃ³n del keystore
		try {
			File file = null;
			FileInputStream fin = null;
			file = new File(xmlParameters.getRevocationVerify().getKeyStorePath());
			fin = new FileInputStream(file);
			keystore = KeyStore.getInstance("JKS");
			// Loads the JKS trust keystore from the path in the revocation settings; any failure
			// to open or load it ends the step with S0200.
			keystore.load(fin, "KEYSTORE_PASSWORD".toCharArray());
			fin.close();
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0200", e);
		}
		// This local shadows the KeyStore field of the same name. It and privateKey are each
		// assigned once per branch, which keeps them effectively final so the anonymous provider
		// below can capture them.
		X509Certificate signerCertificate;
		Object privateKey;
		CertificateConfiguration cc = xmlParameters.getCertificateConf();

		// ---- CertiToken -----
		if (cc instanceof CertificateFromCertiToken) {
			if (xmlParameters.getSignerCertificate() == null)
				return ProcessResponseSign.getBadProcessResponse("S0101",
						new Exception("Para usar un CertiToken debe proveer el certificado del firmante"));
			signerCertificate = xmlParameters.getSignerCertificate();

			URL signUrl;
			try {
				signUrl = new URL(xmlParameters.getCertiTokenConf().getURL_MS_SIGN());
			} catch (MalformedURLException e) {
				return ProcessResponseSign.getBadProcessResponse("S0101",
						new Exception("La URL para firma de CertiToken no tiene un formato vÃ¡lido"));
			}
			String user = ((CertificateFromCertiToken) cc).getUser();
			String password = ((CertificateFromCertiToken) cc).getPassword();
			String issuer = ((CertificateFromCertiToken) cc).getIssuer();
			String serial = ((CertificateFromCertiToken) cc).getSerialCertificate();
			privateKey = new CertitokenPrivateKeyMock(signUrl, user, password, issuer, serial);

			// ----- Files ------
		} else {
			if (cc.getCertificateX509() == null)
				return ProcessResponseSign.getBadProcessResponse("S101",
						new Exception("No hay un certificado en formato X509 vÃ¡lido para firmar"));
			signerCertificate = cc.getCertificateX509();
			if (cc.getPrivateKey() == null)
				return ProcessResponseSign.getBadProcessResponse("S101", new Exception(
						"El certificado proveÃ­do no tiene una llave privada vÃ¡lida para usar"));
			privateKey = cc.getPrivateKey();
		}
		// Built on the fly so that the chain is computed each time xades4j asks for it, using the
		// captured certificate and the keystore field.
		kp = new KeyingDataProvider() {

			@Override
			public List<X509Certificate> getSigningCertificateChain() {
				try {
					if (xmlParameters.isIncludeWholeCertChain()) {
						return UtilsSign.buildCertChain(signerCertificate, keystore);
					} else {
						ArrayList<X509Certificate> temp = new ArrayList<X509Certificate>();
						temp.add(signerCertificate);
						return temp;
					}
				} catch (Exception e) {
					// Any failure while building the chain yields null, which the check below
					// turns into error S0821.
					return null;
				}
			}

			@Override
			public PrivateKey getSigningKey(X509Certificate signingCert) {
				// The signingCert argument is ignored, and whichever key object was chosen above
				// is returned through a cast to PrivateKey.
				return (PrivateKey) privateKey;
			}

		};

		try {
			// Runs the chain lookup once up front, so a chain that cannot be built is reported now
			// rather than during signing.
			if (null != kp.getSigningCertificateChain()) {
				return pr;
			} else {
				throw new NullPointerException("No hay suficientes certificados en el KeyStore proveÃ­do");
			}
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0821", e);
		}
	}

	@Override
	public ProcessResponseSign adaptGeneralParameters(boolean isVerifyDocument) {

		checkMode = xmlParameters.getRevocationVerify().getVerifyType();

		// The final true argument and the proxy settings all come from the revocation settings;
		// the client is only stored for later use.
		client = new OCSPClient(xmlParameters.getRevocationVerify().getOscpServer(),
				xmlParameters.getRevocationVerify().getProxyOscp(),
				xmlParameters.getRevocationVerify().getProxyOscpPort(),
				xmlParameters.getRevocationVerify().getProxyOscpUser(),
				xmlParameters.getRevocationVerify().getProxyOscpPassword(), true);
		CertificateFromBytes cc = (CertificateFromBytes) xmlParameters.getCertificateConf();
		byte[] keyStoreSign = cc.getCertificateBytes();
		String keyStorePwdSign = cc.getPassword();
		try {
			kp = new DirectKeyingDataProvider(cc.getCertificateX509(), cc.getPrivateKey());
			signerCertificate = Util.getKeyStore(keyStoreSign, keyStorePwdSign, "pkcs12");
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0202", e);
		}

		int i = 0;

		try {
			anchor = KeyStore.getInstance("jks");
			// Loading from a null stream initializes an empty keystore, which then receives the
			// anchors.
			anchor.load(null, "".toCharArray());

		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0209", e);
		}

		try {
			Enumeration<String> l = keystore.aliases();
			while (l.hasMoreElements()) {
				String certificateAlias = (String) l.nextElement();
				Certificate cer = keystore.getCertificate(certificateAlias);
				if (cer instanceof X509Certificate) {
					X509Certificate X509cer = (X509Certificate) cer;
					// Only self-signed certificates count as trust anchors, and i counts them. For
					// example, a keystore with one root and two intermediates gives i = 1 and
					// passes the check below.
					if (UtilsSign.isSelfSignedCertificate(X509cer)) {
						anchor.setCertificateEntry(certificateAlias, X509cer);
						i++;
					}
				}

			}
		} catch (KeyStoreException e) {
			return ProcessResponseSign.getBadProcessResponse("S0209", e);
		}

		// If none were found, the error message carries the count and the keystore path.
		if (i < 1) {
			return ProcessResponseSign.getBadProcessResponse("S0814",
					new Exception(String.valueOf(i) + " " + xmlParameters.getRevocationVerify().getKeyStorePath()));
		}

		// crear CertStore para verificar CRL's y rutas de certificación X.509
		ArrayList<Object> listContentCerts = new ArrayList<Object>();

		// listContentTSAs exists only when isTimeStamped is already set, so that flag must be set
		// before this step.
		if (isTimeStamped) {
			listContentTSAs = new ArrayList<X509Certificate>();

		}

		try {
			// ********** Validación de la cadena completa y revocación
			cerFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			return ProcessResponseSign.getBadProcessResponse("S0400", e);
		}

		try {
			String CRLPath = xmlParameters.getRevocationVerify().getCrlPathDirectory();
			File CRLDirectory = new File(CRLPath);
			// If the CRL path is not a directory, listFiles returns null and the resulting
			// exception is reported as S0800. Only files ending in .crl are parsed.
			for (File f : CRLDirectory.listFiles()) {
				if (f.isFile() && f.getName().endsWith(".crl")) {
					CRL crl = (cerFactory).generateCRL(new FileInputStream(f.getAbsolutePath()));
					if (crl instanceof X509CRL) {
						listContentCerts.add((X509CRL) crl);
						i++;
					}
				}
			}
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0800", e);
		}

		try {
			Enumeration<String> keystoreAlisases = keystore.aliases();

			while (keystoreAlisases.hasMoreElements()) {
				String certificateAlias = (String) keystoreAlisases.nextElement();
				Certificate cer = keystore.getCertificate(certificateAlias);

				if (cer instanceof X509Certificate) {
					X509Certificate X509cer = (X509Certificate) cer;

					listContentCerts.add(X509cer);
				}
			}
		} catch (KeyStoreException e) {
			return ProcessResponseSign.getBadProcessResponse("S0200", e);
		}

		try {
			// Takes the certificate under the first alias of the signer's PKCS#12 store. An empty
			// store throws here and ends the step with S0200.
			String alias = signerCertificate.aliases().nextElement();
			listContentCerts
					.add((X509Certificate) (signerCertificate.getCertificate(alias)));
			certsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(listContentCerts));

		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0200", e);
		}

		Element elementToSign = null;
		String refUri;
		// With a tag name given, the first element in document order with that name is signed.
		// Otherwise the whole document is signed.
		if (xmlParameters.getTagToSign() != null && !xmlParameters.getTagToSign().equals("")) {
			elementToSign = (Element) doc.getElementsByTagName(xmlParameters.getTagToSign()).item(0);
			if (elementToSign == null) {
				String msg = xmlParameters.getTagToSign() == null ? "''"
						: xmlParameters.getTagToSign();
				return ProcessResponseSign.getBadProcessResponse("S0804", new Exception(msg));
			}

			// The reference URI depends on the element. An Id attribute such as Id="inv1" gives
			// "#inv1". If the element is the root, "" gives the whole document. Any other element
			// without an Id cannot be referenced and ends the step with S0805.
			if (elementToSign.hasAttribute("Id")) {
				refUri = "#" + elementToSign.getAttribute("Id");
			} else if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
				refUri = "";
			} else {
				String msg = xmlParameters.getTagToSign() == null ? "''"
						: xmlParameters.getTagToSign();
				return ProcessResponseSign.getBadProcessResponse("S0805", new Exception(msg));
			}
		} else {
			elementToSign = doc.getDocumentElement();
			refUri = "";
		}

		Node objectContent = null;
		try {
			// Biometric data takes precedence over metadata, and only the first entry of either
			// list is used. It is parsed and imported deep into the working document so that it
			// can be enveloped.
			if (!xmlParameters.getBiometricData().isEmpty()) {
				Document docES = XMLUtils.getDocumentFromBytes((byte[]) xmlParameters.getBiometricData().get(0));
				docES.getDocumentElement().normalize();
				objectContent = doc.importNode(docES.getDocumentElement(), true);
			} else if (!xmlParameters.getMetadata().isEmpty()) {
				Document docES = XMLUtils.getDocumentFromBytes((byte[]) xmlParameters.getMetadata().get(0));
				docES.getDocumentElement().normalize();
				objectContent = doc.importNode(docES.getDocumentElement(), true);
			}
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0806", e);
		}

		// The enveloped-signature transform keeps the signature being added out of the reference
		// digest.
		DataObjectDesc dataObjRef = new DataObjectReference(refUri).withTransform(new EnvelopedSignatureTransform());
		signedDataObjs = null;
		if (objectContent == null) {
			signedDataObjs = new SignedDataObjects(new DataObjectDesc[] { dataObjRef });
		} else {
			// The extra XML content is signed as an enveloped object of type text/xml in UTF-8,
			// next to the main reference.
			DataObjectDesc dataobjelectronicsig = new EnvelopedXmlObject(objectContent, "text/xml", null)
					.withDataObjectFormat(new DataObjectFormatProperty("text/xml", "UTF-8")
							.withDescription("Electronic Signature"));

			signedDataObjs = new SignedDataObjects(new DataObjectDesc[] { dataObjRef, dataobjelectronicsig });

		}
		signatureParent = null;

		// An XPath is resolved against the working document, and XMLUtils may create the element.
		// A null result is treated as a syntax error with code S0819.
		if (xmlParameters.getXpath() != null && !"".equals(xmlParameters.getXpath())) {

			try {
				signatureParent = XMLUtils.getOrCreateElementFromXpath(doc, xmlParameters.getXpath());
			} catch (Exception e) {
				return ProcessResponseSign.getBadProcessResponse("S0819", e);
			}
			if (signatureParent == null)
				return ProcessResponseSign.getBadProcessResponse("S0819", new Exception("Error de sintaxis de XPath"));

		} else {
			signatureParent = doc.getDocumentElement();
		}

		ProcessResponseSign respuesta = new ProcessResponseSign();
		respuesta.setExito(true);
		return respuesta;
	}

	@Override
	public ProcessResponseSign adaptTimeStampParameters() {
		int i = 0;

		File TSADirectory = null;
		// leemos todos los certificados de las TSA
		String TSAPath = xmlParameters.getLtvTsaCertificates();
		TSADirectory = new File(TSAPath);

		try {
			// A TSA path that is not a directory makes listFiles return null, and that exception
			// is reported as S0801.
			for (File f : TSADirectory.listFiles()) {
				if (f.isFile() && (f.getName().endsWith(".cer") || f.getName().endsWith(".crt"))) {
					Certificate cert = cerFactory.generateCertificate(new FileInputStream(f.getAbsolutePath()));
					if (cert instanceof X509Certificate) {
						listContentTSAs.add((X509Certificate) cert);
						i++;
					}
				}
			}

			TSACerts = CertStore.getInstance("Collection", new CollectionCertStoreParameters(listContentTSAs));
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0801", e);

		}

		if (i < 1) {
			return ProcessResponseSign.getBadProcessResponse("S0816",
					new Exception(String.valueOf(i) + " " + TSADirectory.getPath()));
		}

		TSAProperties tsaProps = xmlParameters.getTsaProperties();
		// Only the two known authentication types are accepted, and any other type gives S0802.
		// Credentials are passed to TSAHttpData only in the username/password case.
		if (tsaProps.getAuthentication() instanceof TSAWithoutAuthentication) {
			tsaData = new TSAHttpData(tsaProps.getURL());
		} else if (tsaProps.getAuthentication() instanceof TSAUserPassAuthentication) {
			tsaData = new TSAHttpData(tsaProps.getURL(),
					((TSAUserPassAuthentication) tsaProps.getAuthentication()).getUsername(),
					((TSAUserPassAuthentication) tsaProps.getAuthentication()).getPassword());
		} else {
			return ProcessResponseSign.getBadProcessResponse("S0802", new Exception());
		}
		// The URL is required; username and password only with user/password authentication.
		boolean withoutAuth = tsaProps.getAuthentication() instanceof TSAWithoutAuthentication;
		if (!withoutAuth && (tsaData.getUsername() == null || "".equals(tsaData.getUsername())))
			return ProcessResponseSign.getBadProcessResponse("S0817", new Exception("Nombre de usuario"));
		if (!withoutAuth && (tsaData.getPassword() == null || "".equals(tsaData.getPassword())))
			return ProcessResponseSign.getBadProcessResponse("S0817", new Exception("Password"));
		if (tsaData.getUrl() == null || "".equals(tsaData.getUrl()))
			return ProcessResponseSign.getBadProcessResponse("S0817", new Exception("URL"));

		try {
			// The URL object is built only to check its syntax and is then discarded. A malformed
			// value is reported as S0818 together with the value.
			new URL(tsaData.getUrl());
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0818", new Exception(tsaData.getUrl()));
		}
		ProcessResponseSign rta = new ProcessResponseSign();
		rta.setExito(true);
		return rta;
	}

	@Override
	public ProcessResponseSign prepareDocument() {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				return null;
			}

			// Create a new XML document and copy the original document's root node
			// to the copied document
			Document originalDocument = xmlParameters.getDoc();
			Node originalRoot = originalDocument.getDocumentElement();
			Document copiedDocument = db.newDocument();
			Node copiedRoot = copiedDocument.importNode(originalRoot, true);
			copiedDocument.appendChild(copiedRoot);

			// Retrieve collection of Signature elements
			NodeList signatureNodeList = copiedDocument
					.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

			// perform defensive copy of each Signature element and remove them from the copied document
			signatureElementList = new ArrayList<Node>();

			// getElementsByTagNameNS returns a live list, so after each removal the next signature
			// moves to the current index. With two signatures, i goes 0, then -1, then back to 0,
			// and both are handled at index 0 until the list is empty.
			for (int i = 0; i < signatureNodeList.getLength(); i++) {
				Node signatureNode = signatureNodeList.item(i);
				// defensive copy of Signature element and add to signatureElementsList
				signatureElementList.add(copiedDocument.importNode(signatureNode, true));
				// remove Signature element from the copied document; the live list shrinks, so i stays
				signatureNode.getParentNode().removeChild(signatureNode);
				i--;
			}
			// finally set doc member to copied document
			doc = copiedDocument;

			if (doc == null) {
				throw (new Exception("Documento nulo"));
			}

		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0807", e);
		}
		ProcessResponseSign rta = new ProcessResponseSign();
		rta.setExito(true);
		return rta;
	}

	/**
	 * Wraps the PKCS#12 bytes, password and revocation settings into parameters for the file-bytes
	 * verifier. Any validation failure comes out as one of the declared exceptions, since nothing
	 * is returned.
	 */
	protected void validateSignerCetificate(RevocationVerify revocationVerify, byte[] bytesCertificatePKCS12,
			String password) throws VerifyCertificatesInitException, VerifyCertificateException, CertificateException,
			OperatorCreationException {
		CertificateParameters certParams = new CertificateParameters();
		certParams.setBytesCertificatePKCS12(bytesCertificatePKCS12);
		certParams.setPasswordCertificatePKCS12(password);
		certParams.setRevocationVerify(revocationVerify);
		VerifyCertificates v = VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes, certParams);
		v.verify();
	}

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	public Element getSignatureParent() {
		return signatureParent;
	}

	public void setSignatureParent(Element signatureParent) {
		this.signatureParent = signatureParent;
	}

	public SignedDataObjects getSignedDataObjs() {
		return signedDataObjs;
	}

	public void setSignedDataObjs(SignedDataObjects signedDataObjs) {
		this.signedDataObjs = signedDataObjs;
	}

	@Override
	public AlgorithmsProviderEx getAlgorithmsProvider() {
		if (xmlParameters.getAlgorithmsProvider() != null)
			return xmlParameters.getAlgorithmsProvider();
		else
			return new DefaultAlgorithmsProviderEx();
	}
}
