/*
 * Produces XAdES-EPES signatures over UBL XML documents, with keys taken from a PKCS#12 keystore
 * given as a file path, as raw bytes or as a loaded KeyStore. Each constructor stores its inputs
 * and then builds two providers: one for the signature policy (OID plus policy document bytes) and
 * one for the signing key, which uses the first certificate and the same password for store and
 * entry. Each signing method then appends an empty ext:UBLExtension/ext:ExtensionContent under the
 * first ext:UBLExtensions element. It builds an EPES signer with RSA-SHA256 and a provider for
 * signing time and signer role, and hands both to Enveloped. The path constructors feed sign and
 * signAndSave, which parse pathXml; the Document constructors feed signXmlFromDocument. Failures
 * come out as GarribexXades4jException carrying a numeric code.
 */
package co.com.garribex.firmadigital.xml;

import org.apache.xml.security.signature.ReferenceNotInitializedException;

import co.com.garribex.firmadigital.utils.OS;
import xades4j.UnsupportedAlgorithmException;
import xades4j.XAdES4jException;
import co.com.garribex.sign.xml.xades.xades4j.production.Enveloped;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.XadesSigner;
import xades4j.production.SigningCertValidityException;
import xades4j.production.XadesEpesSigningProfile;
import xades4j.properties.ObjectIdentifier;
import xades4j.properties.SignaturePolicyBase;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SignaturePolicyInfoProvider;
import xades4j.providers.SignaturePropertiesCollector;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.properties.SignerRoleProperty;
import xades4j.properties.SigningTimeProperty;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.ByteSystemKeyStoreKeyingDataProvider;
import xades4j.providers.impl.DefaultAlgorithmsProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DirectPasswordProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.FirstCertificateSelector;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.KeyStoreSystemKeyStoreKeyingDataProvider;
import xades4j.verification.UnexpectedJCAException;
import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;
import javax.xml.crypto.dsig.SignatureMethod;

public class FirmaXadesEPESFE {

	/**
	 * Static, so it is shared by every instance and thread; each getDocument call replaces it with
	 * a new builder and it is not read anywhere else.
	 */
	private static DocumentBuilder db;
	/**
	 * Set once by the init variant that the constructor calls, and read by every signing method
	 * when it builds the signer.
	 */
	protected KeyingDataProvider keyingProvider;
	/**
	 * Each constructor fills only one of keyStorePathSign, keyStoreSign and keyStoreToSign; the
	 * other two stay null.
	 */
	protected String keyStorePathSign;
	protected byte[] keyStoreSign;
	protected String keyStorePwdSign;
	protected KeyStore keyStoreToSign;
	protected String pathXml;
	protected Document xml;
	protected String pathXmlSigned;

	/**
	 * File-based constructor with an output path; it is the only constructor that sets
	 * pathXmlSigned, which signAndSave writes to.
	 */
	public FirmaXadesEPESFE(String keyStorePathSign, String keyStorePwdSign, String pathXml, String pathXmlSigned,
			String sigPolicyId, byte[] policyDocumentStream, String role) throws GarribexXades4jException {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.pathXml = pathXml;
		this.pathXmlSigned = pathXmlSigned;
		this.sigPolicyId = sigPolicyId;
		this.policyDocumentStream = policyDocumentStream;
		this.role = role;
		init();

	}

	/**
	 * Same as the previous constructor but without an output path, so pathXmlSigned remains null.
	 */
	public FirmaXadesEPESFE(String keyStorePathSign, String keyStorePwdSign, String pathXml, String sigPolicyId,
			byte[] policyDocumentStream, String role) throws GarribexXades4jException {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.pathXml = pathXml;
		this.sigPolicyId = sigPolicyId;
		this.policyDocumentStream = policyDocumentStream;
		this.role = role;
		init();

	}

	/**
	 * Takes the keystore as bytes and the document already parsed; pathXml stays null, so this
	 * pairs with signXmlFromDocument.
	 */
	public FirmaXadesEPESFE(byte[] keyStoreSign, String keyStorePwdSign, Document xml, String sigPolicyId,
			byte[] policyDocumentStream, String role) throws GarribexXades4jException {

		this.keyStoreSign = keyStoreSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.xml = xml;
		this.sigPolicyId = sigPolicyId;
		this.policyDocumentStream = policyDocumentStream;
		this.role = role;
		initFromByte();

	}

	/**
	 * Takes an already built KeyStore; the password is still passed on, as both store and key
	 * password.
	 */
	public FirmaXadesEPESFE(KeyStore keyStoreToSign, String keyStorePwdSign, Document xml, String sigPolicyId,
			byte[] policyDocumentStream, String role) throws GarribexXades4jException {

		this.keyStoreToSign = keyStoreToSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.xml = xml;
		this.sigPolicyId = sigPolicyId;
		this.policyDocumentStream = policyDocumentStream;
		this.role = role;
		initFromKeyStore();

	}

	/**
	 * The policy provider is built before the keying provider. Any failure is rethrown with code
	 * 500 and only the message, so the original exception and its stack trace are not kept.
	 */
	private void init() throws GarribexXades4jException {

		try {
			policyInfoProvider();

			keyingProvider = createFileSystemKeyingDataProvider("pkcs12", keyStorePathSign, keyStorePwdSign, Boolean.TRUE);

		} catch (Exception e) {

			throw new GarribexXades4jException(e.getMessage(), 500);

		}
	}

	/**
	 * Same as init, but the keystore comes from the byte array.
	 */
	private void initFromByte() throws GarribexXades4jException {

		try {
			policyInfoProvider();

			keyingProvider = createSystemKeyingDataProvider("pkcs12", keyStoreSign, keyStorePwdSign,
					Boolean.TRUE);

		} catch (Exception e) {

			throw new GarribexXades4jException(e.getMessage(), 500);

		}
	}

	/**
	 * Same as init, but the keystore comes from the supplied KeyStore object.
	 */
	private void initFromKeyStore() throws GarribexXades4jException {

		try {
			policyInfoProvider();

			keyingProvider = createSystemKeyingDataProviderFromKS("pkcs12", keyStoreToSign,
					keyStorePwdSign, Boolean.TRUE);

		} catch (Exception e) {

			throw new GarribexXades4jException(e.getMessage(), 500);

		}
	}

	/// POLITICA DE FIRMA ///
	protected SignaturePolicyInfoProvider policyInfoProvider;
	/**
	 * These three fields are set by the constructors before init runs, and are read again each
	 * time the providers are asked for values.
	 */
	protected String sigPolicyId;
	protected byte[] policyDocumentStream;
	protected String role;

	/**
	 * The anonymous provider reads sigPolicyId and policyDocumentStream only when the signer asks
	 * for the policy, so it uses the field values current at signing time. Each request wraps the
	 * bytes in a new ByteArrayInputStream, so the policy document can be read again from the
	 * start. If building the property throws, the stack trace is printed and null is returned
	 * instead.
	 */
	public void policyInfoProvider() throws Exception {

		policyInfoProvider = new SignaturePolicyInfoProvider() {

			@Override
			public SignaturePolicyBase getSignaturePolicy() {

				try {
					return new SignaturePolicyIdentifierProperty(new ObjectIdentifier(sigPolicyId),
							new ByteArrayInputStream(policyDocumentStream));

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		};
	}

	/**
	 * Signs the file at pathXml and returns the signed DOM without writing it anywhere. The
	 * GarribexXades4jException catch must come before the Exception catch: getDocument throws that
	 * type, and it is rethrown as a new instance with the same message and code. An
	 * IllegalArgumentException becomes code 1, and other exceptions, including a missing
	 * ext:UBLExtensions, propagate unchanged.
	 */
	public Document sign() throws Exception {

		Document doc;

		Element ublExtension;

		Element extensionContent;

		try {

			doc = getDocument(pathXml);

			// createElement is not namespace-aware, so the "ext:" prefix is part of the literal
			// name. getElementsByTagName also matches on that qualified name, so the input must
			// use exactly the ext prefix.
			ublExtension = doc.createElement("ext:UBLExtension");
			extensionContent = doc.createElement("ext:ExtensionContent");
			ublExtension.appendChild(extensionContent);
			// item(0) is null when there is no ext:UBLExtensions, and that gives a
			// NullPointerException. The new extension goes after any extensions already present.
			doc.getElementsByTagName("ext:UBLExtensions").item(0).appendChild(ublExtension);

			// A new signer is built on every call, and it shares the keying and policy providers
			// stored in the instance.
			XadesSigner signer = new XadesEpesSigningProfile(keyingProvider, policyInfoProvider)
					.withSignaturePropertiesProvider(new RoleProvider())
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			new Enveloped(signer).sign(doc, "", true, role);

			return doc;

		} catch (XAdES4jException e) {
			// UnexpectedJCAException maps to code 2, and a ReferenceNotInitializedException cause
			// maps to 500. The remaining branches wrap the whole exception, which keeps its cause.
			if (e instanceof UnexpectedJCAException)
				throw new GarribexXades4jException(e.getMessage(), 2);
			else if (e.getCause() instanceof ReferenceNotInitializedException)
				throw new GarribexXades4jException(e.getMessage(), 500);
			else if (e instanceof PropertyDataGenerationException)
				throw new GarribexXades4jException(e);
			else
				throw new GarribexXades4jException(e);

		} catch (GarribexXades4jException e) {

			throw new GarribexXades4jException(e.getMessage(), e.getCodigo());
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw new GarribexXades4jException(e.getMessage(), 1);
			throw e;
		}
	}

	/**
	 * Same flow as sign, but the result is written to pathXmlSigned through OS.outputDocument.
	 * Here a ReferenceNotInitializedException cause maps to code 3 rather than 500, and a
	 * GarribexXades4jException is rethrown as the same object.
	 */
	public void signAndSave() throws Exception {
		Document doc;
		Element ublExtension;
		Element extensionContent;
		try {

			doc = getDocument(pathXml);

			ublExtension = doc.createElement("ext:UBLExtension");
			extensionContent = doc.createElement("ext:ExtensionContent");
			ublExtension.appendChild(extensionContent);
			doc.getElementsByTagName("ext:UBLExtensions").item(0).appendChild(ublExtension);

			XadesSigner signer = new XadesEpesSigningProfile(keyingProvider, policyInfoProvider)
					.withSignaturePropertiesProvider(new RoleProvider())
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			new Enveloped(signer).sign(doc, "", true, role);

			OS.outputDocument(doc, pathXmlSigned);

		} catch (XAdES4jException e) {
			if (e instanceof UnexpectedJCAException)
				throw new GarribexXades4jException(e.getMessage(), 2);
			else if (e.getCause() instanceof ReferenceNotInitializedException)
				throw new GarribexXades4jException(e.getMessage(), 3);
			else if (e instanceof PropertyDataGenerationException)
				throw new GarribexXades4jException(e);
			else
				throw new GarribexXades4jException(e);

		} catch (GarribexXades4jException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw new GarribexXades4jException(e.getMessage(), 1);
			throw e;
		}
	}
	
	/**
	 * Signs the Document given at construction instead of parsing a file. An IOException here maps
	 * to code 2, alongside IllegalArgumentException mapping to 1.
	 */
	public Document signXmlFromDocument() throws Exception {
		Document doc;
		Element ublExtension;
		Element extensionContent;
		try {

			// Not a copy: the caller's Document gains the extension and signature, and a second
			// call appends another ext:UBLExtension.
			doc = xml;			

			ublExtension = doc.createElement("ext:UBLExtension");
			extensionContent = doc.createElement("ext:ExtensionContent");
			ublExtension.appendChild(extensionContent);
			doc.getElementsByTagName("ext:UBLExtensions").item(0).appendChild(ublExtension);

			XadesSigner signer = new XadesEpesSigningProfile(keyingProvider, policyInfoProvider)
					.withSignaturePropertiesProvider(new RoleProvider())
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			new Enveloped(signer).sign(doc, "", true, role);
			
			return doc;

		} catch (XAdES4jException e) {
			if (e instanceof UnexpectedJCAException)
				throw new GarribexXades4jException(e.getMessage(), 2);
			else if (e.getCause() instanceof ReferenceNotInitializedException)
				throw new GarribexXades4jException(e.getMessage(), 3);
			else if (e instanceof PropertyDataGenerationException)
				throw new GarribexXades4jException(e);
			else if (e instanceof SigningCertValidityException)
				throw new GarribexXades4jException(e);
			else
				throw new GarribexXades4jException(e);

		} catch (Exception e) {
			if (e instanceof IllegalArgumentException)
				throw new GarribexXades4jException(e.getMessage(), 1);
			else if (e instanceof IOException)
				throw new GarribexXades4jException(e.getMessage(), 2);
			throw e;
		}
	}

	/// UTILIDADES ///

	public static Document getDocument(String path) throws GarribexXades4jException {
		try {
			// The builder is namespace-aware so that prefixed elements keep their namespaces in
			// the DOM that is signed.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// no external entities or DTDs are resolved while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			db = dbf.newDocumentBuilder();
			// A malformed document (SAXParseException) maps to code 4; anything else, such as a
			// missing file, maps to code 1.
			return db.parse(new FileInputStream(path));

		} catch (Exception e) {
			if (e instanceof SAXParseException)
				throw new GarribexXades4jException(e.getMessage(), 4);
			else
				throw new GarribexXades4jException(e.getMessage(), 1);

		}
	}

	/**
	 * Same parser settings and error codes as the path overload. A null array fails when it is
	 * wrapped and comes out as code 1.
	 */
	public static Document getDocument(byte[] byteDoc) throws GarribexXades4jException {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(byteDoc);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// no external entities or DTDs are resolved while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			db = dbf.newDocumentBuilder();
			return db.parse(is);

		} catch (Exception e) {
			if (e instanceof SAXParseException)
				throw new GarribexXades4jException(e.getMessage(), 4);
			else
				throw new GarribexXades4jException(e.getMessage(), 1);

		}
	}

	/**
	 * A KeyStoreException is rethrown as a plain Exception that carries that exception's message
	 * and cause, not the KeyStoreException itself; init then turns it into code 500.
	 */
	static KeyingDataProvider createFileSystemKeyingDataProvider(String keyStoreType, String keyStorePath,
			String keyStorePwd, boolean returnFullChain) throws Exception {

		try {

			return new FileSystemKeyStoreKeyingDataProvider(keyStoreType, keyStorePath, new FirstCertificateSelector(),
					new DirectPasswordProvider(keyStorePwd), new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {

			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Byte-array counterpart of the file-system factory, with the same selector, passwords and
	 * exception handling.
	 */
	static KeyingDataProvider createSystemKeyingDataProvider(String keyStoreType, byte[] keyStore, String keyStorePwd,
			boolean returnFullChain) throws Exception {

		try {

			return new ByteSystemKeyStoreKeyingDataProvider(keyStoreType, keyStore, new FirstCertificateSelector(),
					new DirectPasswordProvider(keyStorePwd), new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {

			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * KeyStore counterpart of the file-system factory, with the same selector, passwords and
	 * exception handling.
	 */
	static KeyingDataProvider createSystemKeyingDataProviderFromKS(String keyStoreType, KeyStore keyStore, 
			String keyStorePwd, boolean returnFullChain) throws Exception {

		try {

			return new KeyStoreSystemKeyStoreKeyingDataProvider(keyStoreType, keyStore, new FirstCertificateSelector(),
					new DirectPasswordProvider(keyStorePwd), new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {

			throw new Exception(e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Hora de la firma y, si se indico, el rol del firmante (ClaimedRole).
	 */
	class RoleProvider implements SignaturePropertiesProvider {
		/**
		 * As an inner class it reads role from the enclosing instance each time the signer
		 * collects properties.
		 */
		@Override
		public void provideProperties(SignaturePropertiesCollector signedPropsCol) {
			// A new SigningTimeProperty is added on every call.
			signedPropsCol.setSigningTime(new SigningTimeProperty());
			// With a null or empty role, no SignerRole property is added and only the signing time
			// is set.
			if (role != null && !role.isEmpty())
				signedPropsCol.setSignerRole(new SignerRoleProperty(role));
		}
	}

	/**
	 * Overrides only the signature algorithm, and returns the RSA-SHA256 URI whatever key
	 * algorithm is passed in. Digest and canonicalization algorithms stay at the defaults
	 * inherited from DefaultAlgorithmsProvider.
	 */
	static class RsaSha256AlgorithmsProvider extends DefaultAlgorithmsProvider {
		@Override
		public String getSignatureAlgorithm(String keyAlgorithmName) throws UnsupportedAlgorithmException {
			return SignatureMethod.RSA_SHA256;
		}
	}

	/**
	 * Serializes the DOM with a default identity Transformer to the file at path, creating or
	 * overwriting it. Any failure becomes code 1.
	 */
	protected static void outputDocument(Document doc, String path) throws Exception {
		try {

			TransformerFactory tf = TransformerFactory.newInstance();

			FileOutputStream out = new FileOutputStream(path);

			tf.newTransformer().transform(new DOMSource(doc), new StreamResult(out));

			out.close();

		} catch (Exception e) {

			throw new GarribexXades4jException(e.getMessage(), 1);
		}
	}

}
