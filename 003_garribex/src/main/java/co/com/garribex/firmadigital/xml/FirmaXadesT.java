/*
 * Signs XML documents as XAdES-T, meaning an enveloped XAdES signature plus a timestamp token
 * obtained from a TSA. Each constructor records one source for the signing key (file path, raw
 * bytes or a loaded KeyStore) and builds keyingProvider straight away. The stamping key is read
 * only when the TSA is called. The sign methods get a Document and build a fresh XadesSigner from
 * the inner TimeStampTokenProvider and RSA-SHA256, then hand it to Enveloped with the tag and the
 * date. They translate failures into GarribexXades4jException with numeric codes, while static
 * helpers parse XML, build keying providers and write documents to disk.
 */
package co.com.garribex.firmadigital.xml;

import co.com.garribex.firmadigital.utils.OS;
import xades4j.UnsupportedAlgorithmException;
import xades4j.XAdES4jException;
import co.com.garribex.sign.xml.xades.xades4j.production.Enveloped;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.XadesSigner;
import xades4j.production.SigningCertValidityException;
import xades4j.production.XadesTSigningProfile;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.MessageDigestEngineProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.ByteSystemKeyStoreKeyingDataProvider;
import xades4j.providers.impl.DefaultAlgorithmsProvider;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.TimeStampTokenGenerationException;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DirectPasswordProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.FirstCertificateSelector;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.KeyStoreSystemKeyStoreKeyingDataProvider;
import xades4j.verification.UnexpectedJCAException;
import co.com.garribex.xades4j.exception.GarribexXades4jException;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.response.ResponseTimeStamp;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.signature.ReferenceNotInitializedException;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 *
 * Firma Digital XML Xades T
 *
 */
public class FirmaXadesT {

	/**
	 * Holds the builder from the latest getDocument call; each call replaces it, and being static
	 * it is one field shared by every instance and thread.
	 */
	private static DocumentBuilder db;
	/**
	 * Source of the signing key and certificates, set once by init, initFromByte or
	 * initFromKeyStore and read by every sign method.
	 */
	protected KeyingDataProvider keyingProvider;
	/**
	 * Signing and stamping keystores come in three forms (path, bytes, KeyStore); each constructor
	 * fills only one form per role and leaves the others null, which is what stampKeyStore relies
	 * on to pick the stamping source.
	 */
	protected String keyStorePathSign;
	protected byte[] keyStoreSign;
	protected String keyStorePwdSign;
	protected String keyStorePathStamp;
	protected byte[] keyStoreStamp;
	protected KeyStore keyStoreToSign;
	protected KeyStore keyStoreToStamp;
	protected String keyStorePwdStamp;
	/**
	 * Input file for sign and signAndSave; signXmlFromDocument ignores it and uses xml instead.
	 */
	protected String pathXml;
	protected Document xml;
	protected String pathXmlSigned;
	/**
	 * Handed unchanged to Enveloped.sign on every call.
	 */
	protected String tagToSign;
	protected String urlTsa;
	/**
	 * When true, TSA requests are authenticated with the stamping PKCS#12; when false no
	 * authentication is sent and the stamping keystore is never read.
	 */
	protected boolean signTsq;

	/**
	 * Policy identifier sent with every timestamp request; it is static, so changing it affects
	 * all instances at once.
	 */
	protected static String tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";

	/**
	 * Path-based form for signAndSave; records the inputs and builds keyingProvider from
	 * keyStorePathSign, so any exception while creating it surfaces here as code 500.
	 */
	public FirmaXadesT(String keyStorePathSign, String keyStorePwdSign, String keyStorePathStamp,
			String keyStorePwdStamp, String pathXml, String pathXmlSigned, String tagToSign, String urlTsa,
			boolean signTsq) throws GarribexXades4jException {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStorePathStamp = keyStorePathStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.pathXml = pathXml;
		this.pathXmlSigned = pathXmlSigned;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
		this.init();

	}

	/**
	 * Path-based form with no output path, suited to sign, which returns the document instead of
	 * writing it.
	 */
	public FirmaXadesT(String keyStorePathSign, String keyStorePwdSign, String keyStorePathStamp,
			String keyStorePwdStamp, String pathXml, String tagToSign, String urlTsa, boolean signTsq)
			throws GarribexXades4jException {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStorePathStamp = keyStorePathStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.pathXml = pathXml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
		this.init();

	}

	/**
	 * In-memory form: keystores given as PKCS#12 bytes and an already parsed Document, meant for
	 * signXmlFromDocument.
	 */
	public FirmaXadesT(byte[] keyStoreSign, String keyStorePwdSign, byte[] keyStoreStamp, String keyStorePwdStamp,
			Document xml, String tagToSign, String urlTsa, boolean signTsq) throws GarribexXades4jException {

		this.keyStoreSign = keyStoreSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStoreStamp = keyStoreStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.xml = xml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
		this.initFromByte();
	}

	/**
	 * Form taking loaded KeyStore objects; the stamping KeyStore is serialized back to PKCS#12
	 * bytes only when a TSA request needs it.
	 */
	public FirmaXadesT(KeyStore keyStoreToSign, String keyStorePwdSign, KeyStore keyStoreToStamp,
			String keyStorePwdStamp, Document xml, String tagToSign, String urlTsa, boolean signTsq)
			throws GarribexXades4jException {

		this.keyStoreToSign = keyStoreToSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStoreToStamp = keyStoreToStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.xml = xml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
		this.initFromKeyStore();

	}

	private void init() throws GarribexXades4jException {
		try {
			// Store type is fixed to pkcs12 and the full chain is requested; any exception from
			// building the provider is rewrapped with code 500 and its message, losing its
			// original type.
			keyingProvider = createFileSystemKeyingDataProvider("pkcs12", keyStorePathSign, keyStorePwdSign, true);
		} catch (Exception e) {
			throw new GarribexXades4jException(e.getMessage(), 500);
		}
	}

	private void initFromByte() throws GarribexXades4jException {
		try {
			// Same as init, but the PKCS#12 comes as bytes held in memory.
			keyingProvider = createSystemKeyingDataProvider("pkcs12", keyStoreSign, keyStorePwdSign, true);
		} catch (Exception e) {
			throw new GarribexXades4jException(e.getMessage(), 500);
		}
	}

	private void initFromKeyStore() throws GarribexXades4jException {
		try {
			// Same again with an already loaded KeyStore; the type string is still passed to the
			// provider.
			keyingProvider = createSystemKeyingDataProviderFromKS("pkcs12", keyStoreToSign, keyStorePwdSign, true);
		} catch (Exception e) {
			throw new GarribexXades4jException(e.getMessage(), 500);
		}
	}

	/**
	 * Parses pathXml, signs it and returns the signed Document without writing it. Codes:
	 * UnexpectedJCAException gives 2, a XAdES4j error caused by ReferenceNotInitializedException
	 * gives 500, other XAdES4j errors are wrapped whole, parse errors keep getDocument's code,
	 * IllegalArgumentException gives 1, and anything else is rethrown unchanged.
	 */
	public Document sign(Date stampDate) throws Exception {
		try {

			Document doc = getDocument(this.pathXml);
			// A new signer per call: XAdES-T profile with this instance's key, the inner TSA
			// provider and RSA-SHA256; the TSA is contacted during signing, so its failures come
			// back through the XAdES4jException handler.
			XadesSigner signer = new XadesTSigningProfile(keyingProvider)
					.withTimeStampTokenProvider(new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			Enveloped env = new Enveloped(signer);
			env.sign(doc, this.tagToSign, stampDate);
			return doc;
		} catch (XAdES4jException e) {
			if (e instanceof UnexpectedJCAException) {
				throw new GarribexXades4jException(e.getMessage(), 2);
			}else if (e.getCause() instanceof ReferenceNotInitializedException) {
				throw new GarribexXades4jException(e.getMessage(), 500);
			}else if(e instanceof PropertyDataGenerationException){
				throw new GarribexXades4jException(e);
			}
			throw new GarribexXades4jException(e);
		}catch (GarribexXades4jException e) {
			// Rebuilt with the same message and code, so getDocument's 4 (malformed XML) or 1
			// (other read errors) reaches the caller unchanged.
			throw new GarribexXades4jException(e.getMessage(), e.getCodigo());
		}
		catch (Exception e){
			if(e instanceof IllegalArgumentException){
				throw new GarribexXades4jException(e.getMessage(), 1);
			}
			throw e;
		}
	}

	/**
	 * Same flow as sign, then serializes the result to pathXmlSigned through OS.outputDocument.
	 * Unlike sign, a XAdES4j error caused by ReferenceNotInitializedException maps to code 3, and
	 * a GarribexXades4jException is rethrown as the same object.
	 */
	public void signAndSave(Date stampDate) throws Exception {
		try {
			Document doc = getDocument(this.pathXml);
			XadesSigner signer = new XadesTSigningProfile(keyingProvider)
					.withTimeStampTokenProvider(new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			Enveloped env = new Enveloped(signer);
			env.sign(doc, this.tagToSign, stampDate);
			OS.outputDocument(doc, this.pathXmlSigned);
		} catch (XAdES4jException e) {
			if (e instanceof UnexpectedJCAException) {
				throw new GarribexXades4jException(e.getMessage(), 2);
			} else if (e.getCause() instanceof ReferenceNotInitializedException) {
				throw new GarribexXades4jException(e.getMessage(), 3);
			} else if (e instanceof PropertyDataGenerationException) {
				throw new GarribexXades4jException(e);
			}
			throw new GarribexXades4jException(e);
		} catch (GarribexXades4jException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException) {
				throw new GarribexXades4jException(e.getMessage(), 1);
			}
			throw e;
		}
	}

	/**
	 * Signs the Document given at construction instead of reading a file and returns that same
	 * object. Codes follow signAndSave, plus IOException gives 2; SigningCertValidityException,
	 * like other XAdES4j errors, is wrapped whole.
	 */
	public Document signXmlFromDocument(Date stampDate) throws Exception {
		try {
			Document doc = this.xml;
			XadesSigner signer = new XadesTSigningProfile(keyingProvider)
					.withTimeStampTokenProvider(new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
					.withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class).newSigner();

			Enveloped env = new Enveloped(signer);
			env.sign(doc, this.tagToSign, stampDate);
			return doc;
		} catch (XAdES4jException e) {
			if (e instanceof UnexpectedJCAException) {
				throw new GarribexXades4jException(e.getMessage(), 2);
			} else if (e.getCause() instanceof ReferenceNotInitializedException) {
				throw new GarribexXades4jException(e.getMessage(), 3);
			} else if (e instanceof PropertyDataGenerationException) {
				throw new GarribexXades4jException(e);
			} else if(e instanceof SigningCertValidityException){
				throw new GarribexXades4jException(e);
			}
			throw new GarribexXades4jException(e);
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException) {
				throw new GarribexXades4jException(e.getMessage(), 1);
			}else if (e instanceof IOException) {
				throw new GarribexXades4jException(e.getMessage(), 2);
			}
			throw e;
		}
	}

	/**
	 * Estampa la firma por el cliente Kronos: la solicitud va firmada con el certificado de
	 * estampado cuando signTsq, y con la politica tsaPolicyOID.
	 */
	class TimeStampTokenProvider implements xades4j.providers.TimeStampTokenProvider {
		/**
		 * Supplies the digest engine matching the algorithm URI that xades4j passes in.
		 */
		private final MessageDigestEngineProvider messageDigestProvider;

		/**
		 * The sign methods create it with new; being an inner class, each instance reads signTsq,
		 * urlTsa and the stamping keystore fields of the enclosing FirmaXadesT.
		 */
		@Inject
		public TimeStampTokenProvider(MessageDigestEngineProvider messageDigestProvider) {
			this.messageDigestProvider = messageDigestProvider;
		}

		@Override
		public TimeStampTokenRes getTimeStampToken(byte[] tsDigestInput, String digestAlgUri)
				throws TimeStampTokenGenerationException {
			try {
				// Only the digest of tsDigestInput is sent to urlTsa, together with the policy OID
				// and the engine's algorithm name, never the data itself.
				MessageDigest md = messageDigestProvider.getEngine(digestAlgUri);
				// The stamping keystore is read only on this branch, so with signTsq false it may
				// be absent.
				TSAAuthentication auth = signTsq ? new TSACertAuthentication(stampKeyStore(), keyStorePwdStamp)
						: new TSAWithoutAuthentication();
				ResponseTimeStamp resp = new TimeStampObject(new TSAProperties(urlTsa, tsaPolicyOID,
						md.digest(tsDigestInput), true, md.getAlgorithm(), auth)).stampObject();
				// The token bytes and the TSA's time from the response become the result that
				// xades4j embeds.
				return new TimeStampTokenRes(resp.getResponseTSR().getTSRstampToken(), resp.getResponseTSR().getTimeStamp());
			} catch (Exception e) {
				// Every failure, from a missing keystore to a network error, is rethrown as
				// TimeStampTokenGenerationException so it propagates out of signing.
				throw new TimeStampTokenGenerationException(e.getMessage(), e);
			}
		}

		/** El PKCS#12 de estampado: en bytes, en archivo o como KeyStore. */
		private byte[] stampKeyStore() throws Exception {
			// Priority is bytes, then file path, then KeyStore; with the path constructors
			// keyStoreStamp is null, so the file is read again on each request. If none is set,
			// keyStoreToStamp.store throws NullPointerException, which getTimeStampToken wraps.
			if (keyStoreStamp != null)
				return keyStoreStamp;
			if (keyStorePathStamp != null)
				return OS.getBytesFromFile(new File(keyStorePathStamp));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Written out as bytes protected by keyStorePwdStamp because TSACertAuthentication
			// takes bytes plus that password.
			keyStoreToStamp.store(out, keyStorePwdStamp.toCharArray());
			return out.toByteArray();
		}
	}

	/**
	 * Parses a file into a namespace-aware DOM, which XML signature processing needs to match
	 * prefixed elements. SAXParseException (malformed XML) gives code 4; anything else, such as a
	 * missing file or an unsupported parser feature, gives code 1.
	 */
	public static Document getDocument(String path) throws GarribexXades4jException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			return db.parse(new FileInputStream(path));
		} catch (Exception e) {
			if(e instanceof SAXParseException)
				throw new GarribexXades4jException(e.getMessage(), 4);
			else
				throw new GarribexXades4jException(e.getMessage(), 1);
		}
	}

	/**
	 * Same parsing and code mapping for bytes in memory; a null array fails in
	 * ByteArrayInputStream and yields code 1.
	 */
	public static Document getDocument(byte[] byteDoc) throws GarribexXades4jException {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(byteDoc);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			return db.parse(is);
		} catch (Exception e) {
			if(e instanceof SAXParseException)
				throw new GarribexXades4jException(e.getMessage(), 4);
			else
				throw new GarribexXades4jException(e.getMessage(), 1);
		}
	}

	/**
	 * Builds a provider for the keystore at keyStorePath that picks the first certificate found
	 * and uses keyStorePwd for both the store and the private key entry.
	 */
	static KeyingDataProvider createFileSystemKeyingDataProvider(String keyStoreType, String keyStorePath,
			String keyStorePwd, boolean returnFullChain) throws Exception {
		try {
			return new FileSystemKeyStoreKeyingDataProvider(keyStoreType, keyStorePath,
					new FirstCertificateSelector(), new DirectPasswordProvider(keyStorePwd),
					new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {
			// Rethrown as a plain Exception carrying the message and the KeyStoreException's own
			// cause, not the KeyStoreException itself; the init methods then turn it into code
			// 500.
			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Same as the file variant, with the keystore supplied as bytes.
	 */
	static KeyingDataProvider createSystemKeyingDataProvider(String keyStoreType, byte[] keyStore,
			String keyStorePwd, boolean returnFullChain) throws Exception {
		try {
			return new ByteSystemKeyStoreKeyingDataProvider(keyStoreType, keyStore,
					new FirstCertificateSelector(), new DirectPasswordProvider(keyStorePwd),
					new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {
			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Same again, with an already loaded KeyStore object.
	 */
	static KeyingDataProvider createSystemKeyingDataProviderFromKS(String keyStoreType, KeyStore keyStore,
			String keyStorePwd, boolean returnFullChain) throws Exception {
		try {
			return new KeyStoreSystemKeyStoreKeyingDataProvider(keyStoreType, keyStore,
					new FirstCertificateSelector(), new DirectPasswordProvider(keyStorePwd),
					new DirectPasswordProvider(keyStorePwd), returnFullChain);
		} catch (KeyStoreException e) {
			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Forces RSA-SHA256 whatever key algorithm name xades4j passes; the sign methods hand over the
	 * class, so the profile creates the instance, and other algorithm choices keep
	 * DefaultAlgorithmsProvider behavior.
	 */
	static class RsaSha256AlgorithmsProvider extends DefaultAlgorithmsProvider {

		@Override
		public String getSignatureAlgorithm(String keyAlgorithmName) throws UnsupportedAlgorithmException {
			return SignatureMethod.RSA_SHA256;
		}
	}

	/**
	 * Serializes doc to path through an identity Transformer; any error, including failing to open
	 * the file, becomes code 1 with the original message.
	 */
	protected static void outputDocument(Document doc, String path) throws Exception {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			FileOutputStream out = new FileOutputStream(path);
			javax.xml.transform.Transformer transformer = tf.newTransformer();
			javax.xml.transform.Source source = new DOMSource(doc);
			javax.xml.transform.Result result = new StreamResult(out);
			transformer.transform(source, result);
			out.close();
		} catch (Exception e) {
			throw new GarribexXades4jException(e.getMessage(), 1);
		}

	}

}
