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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 * Class to sign XML.
 *
 */
public class FirmaXadesEPES {

    /**
     * This is static, so every instance shares it. Each getDocument call replaces it with a new
     * builder.
     */
    private static DocumentBuilder db;
    /** Proveedor de llaves y certificados */
    protected KeyingDataProvider keyingProvider;
    protected String keyStorePathSign;						// path del keyStore para firmar (.p12)
    protected byte[] keyStoreSign;							// keyStore para firmar (.p12)
    protected String keyStorePwdSign;						// Contraseña del keyStore
    protected KeyStore keyStoreToSign;
    protected String pathXml;								// Path del XML a firmar
    protected Document xml;									// Documento a firmar
    protected String pathXmlSigned;							//Path del XML firmado

    protected SignaturePolicyInfoProvider policyInfoProvider;

    /**
     * The policy provider reads this field each time a policy is requested. It is not copied when
     * the provider is built.
     */
    protected String sigPolicyId;

    /** Constructor que inicializa las variables de configuración
     *
     * @param keyStorePathSign			path del keyStore para firmar (.p12)
     * @param keyStorePwdSign			Contraseña del keyStore
     * @param pathXml					Path del XML a firmar
     * @param pathXmlSigned				Path del XML firmado
     * @param sigPolicyId				ID de la politica de Firma sigPolicyId
     * @throws GarribexXades4jException
     */
    public FirmaXadesEPES(String keyStorePathSign, String keyStorePwdSign,
                          String pathXml, String pathXmlSigned, String sigPolicyId) throws GarribexXades4jException{
        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        // sign and signAndSave parse pathXml. Only signAndSave reads pathXmlSigned.
        this.pathXmlSigned = pathXmlSigned;
        this.sigPolicyId = sigPolicyId;
        init();
    }

    /** Constructor que inicializa las variables de configuración, sin path del XML firmado.
     *
     * @param keyStorePathSign			path del keyStore para firmar (.p12)
     * @param keyStorePwdSign			Contraseña del keyStore
     * @param pathXml					Path del XML a firmar
     * @param sigPolicyId				ID de la politica de Firma sigPolicyId
     * @throws GarribexXades4jException
     */
    public FirmaXadesEPES(String keyStorePathSign, String keyStorePwdSign,
                          String pathXml, String sigPolicyId) throws GarribexXades4jException{
        // pathXmlSigned stays null here, so this constructor suits sign, which returns the
        // document instead of saving it.
        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.sigPolicyId = sigPolicyId;
        init();
    }

    /** Constructor que inicializa las variables de configuración
     *
     * @param keyStoreSign				keyStore para firmar (.p12) en formato byte[]
     * @param keyStorePwdSign			Contraseña del keyStore
     * @param xml						Documento a firmar formato Document
     * @param sigPolicyId				ID de la politica de Firma sigPolicyId
     * @throws GarribexXades4jException
     */
    public FirmaXadesEPES(byte[] keyStoreSign, String keyStorePwdSign,
                          Document xml, String sigPolicyId) throws GarribexXades4jException{
        // pathXml stays null with this constructor and the KeyStore one. signXmlFromDocument is
        // the method that signs the Document given here.
        this.keyStoreSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;
        initFromByte();
    }

    /** Constructor que inicializa las variables de configuración
     *
     * @param keyStoreToSign				keyStore para firmar (.p12) en formato KeyStore
     * @param keyStorePwdSign			Contraseña del keyStore
     * @param xml						Documento a firmar formato Document
     * @param sigPolicyId				ID de la politica de Firma sigPolicyId
     * @throws GarribexXades4jException
     */
    public FirmaXadesEPES(KeyStore keyStoreToSign, String keyStorePwdSign,
                          Document xml, String sigPolicyId) throws GarribexXades4jException{
        this.keyStoreToSign = keyStoreToSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;
        initFromKeyStore();
    }

    /**
     * Any failure building the policy or the key provider is rethrown with code 500 and the
     * original message. The original exception is not passed on as cause.
     */
    private void init() throws GarribexXades4jException {
        try {
            policyInfoProvider();
            // true asks the provider for the whole certificate chain, not only the signing
            // certificate.
            keyingProvider = createFileSystemKeyingDataProvider("pkcs12",
                    keyStorePathSign, keyStorePwdSign, true);
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 500);
        }
    }

    private void initFromByte() throws GarribexXades4jException {
        try {
            policyInfoProvider();
            keyingProvider = createSystemKeyingDataProvider("pkcs12",
                    keyStoreSign, keyStorePwdSign, true);
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 500);
        }
    }

    private void initFromKeyStore() throws GarribexXades4jException {
        try {
            policyInfoProvider();
            keyingProvider = createSystemKeyingDataProviderFromKS("pkcs12",
                    keyStoreToSign, keyStorePwdSign, true);
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 500);
        }
    }

    /**
     * Builds a new policy object on each request. The policy digest in the signature is computed
     * over the fixed text below, not over a policy document.
     */
    public void policyInfoProvider() throws Exception {
        policyInfoProvider = new SignaturePolicyInfoProvider() {
            @Override
            public SignaturePolicyBase getSignaturePolicy() {
                return new SignaturePolicyIdentifierProperty(
                        new ObjectIdentifier(sigPolicyId),
                        new ByteArrayInputStream("Test policy input stream".getBytes()));
            }
        };
    }

    /**
     * Parses pathXml from disk and returns the signed Document without saving it. Here a
     * ReferenceNotInitializedException cause maps to 500, while signAndSave and
     * signXmlFromDocument map it to 3.
     */
    public Document sign() throws Exception {
        try {
            // Load the XML document
            Document doc = getDocument(pathXml);
            // Instantiate the signing profile and the signer
            XadesSigner signer = new XadesEpesSigningProfile(
                    keyingProvider, policyInfoProvider)
                    .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                    .newSigner();
            // Sign the enveloped document.
            (new Enveloped(signer)).sign(doc, "", false, "");
            return doc;
        } catch (XAdES4jException e) {
            // UnexpectedJCAException is tested before the cause check, so it gets code 2 even when
            // its cause is a ReferenceNotInitializedException.
            if (e instanceof UnexpectedJCAException) {
                throw new GarribexXades4jException(e.getMessage(), 2);
            } else if (e.getCause() instanceof ReferenceNotInitializedException) {
                throw new GarribexXades4jException(e.getMessage(), 500);
            } else if (e instanceof PropertyDataGenerationException) {
                throw new GarribexXades4jException(e);
            } else {
                throw new GarribexXades4jException(e);
            }
        } catch (GarribexXades4jException e) {
            // getDocument failures (codes 4 and 1) land here. The message and code are kept, but
            // the original exception is not attached.
            throw new GarribexXades4jException(e.getMessage(), e.getCodigo());
        } catch (Exception e) {
            // IllegalArgumentException becomes code 1. Any other exception is rethrown unchanged.
            if (e instanceof IllegalArgumentException) {
                throw new GarribexXades4jException(e.getMessage(), 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * Runs the same signing steps as sign, then writes to pathXmlSigned through OS.outputDocument.
     * getDocument failures are rethrown as they are.
     */
    public void signAndSave() throws Exception {
        try {
            // Load the XML document
            Document doc = getDocument(pathXml);
            // Instantiate the signing profile and the signer
            XadesSigner signer = new XadesEpesSigningProfile(
                    keyingProvider, policyInfoProvider)
                    .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                    .newSigner();
            // Sign the enveloped document.
            (new Enveloped(signer)).sign(doc, "", false, "");
            // Save the signed document
            OS.outputDocument(doc, pathXmlSigned);
        } catch (XAdES4jException e) {
            if (e instanceof UnexpectedJCAException) {
                throw new GarribexXades4jException(e.getMessage(), 2);
            } else if (e.getCause() instanceof ReferenceNotInitializedException) {
                throw new GarribexXades4jException(e.getMessage(), 3);
            } else if (e instanceof PropertyDataGenerationException) {
                throw new GarribexXades4jException(e);
            } else {
                throw new GarribexXades4jException(e);
            }
        } catch (GarribexXades4jException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) {
                throw new GarribexXades4jException(e.getMessage(), 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * Signs the Document held in xml and returns that same instance, not a copy. There is no
     * parsing step, so codes 4 and 1 from getDocument cannot occur here.
     */
    public Document signXmlFromDocument() throws Exception {
        try {
            // Document to sign
            Document doc = xml;
            // Instantiate the signing profile and the signer
            XadesSigner signer = new XadesEpesSigningProfile(
                    keyingProvider, policyInfoProvider)
                    .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                    .newSigner();
            // Sign the enveloped document.
            (new Enveloped(signer)).sign(doc, "", false, "");
            return doc;
        } catch (XAdES4jException e) {
            if (e instanceof UnexpectedJCAException) {
                throw new GarribexXades4jException(e.getMessage(), 2);
            } else if (e.getCause() instanceof ReferenceNotInitializedException) {
                throw new GarribexXades4jException(e.getMessage(), 3);
            } else if (e instanceof PropertyDataGenerationException) {
                throw new GarribexXades4jException(e);
            } else if (e instanceof SigningCertValidityException) {
                throw new GarribexXades4jException(e);
            } else {
                throw new GarribexXades4jException(e);
            }
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) {
                throw new GarribexXades4jException(e.getMessage(), 1);
            } else if (e instanceof IOException){
                throw new GarribexXades4jException(e.getMessage(), 2);
            } else {
                // A GarribexXades4jException raised inside the try reaches this branch and is
                // rethrown unchanged.
                throw e;
            }
        }
    }

    public static Document getDocument(String path) throws GarribexXades4jException {
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.
                    newInstance();
            // XMLDSig and XAdES elements are namespace-qualified, so parsing must keep namespaces.
            dbf.setNamespaceAware(true);
            // No external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            return db.parse(new FileInputStream(path));
        } catch(Exception e){
            // Malformed XML gives code 4. A missing file, an unreadable stream or a parser setup
            // failure gives 1.
            if(e instanceof SAXParseException){
                throw new GarribexXades4jException(e.getMessage(), 4);
            } else {
                throw new GarribexXades4jException(e.getMessage(), 1);
            }
        }
    }

    /**
     * Follows the same rules as the path version. A null array fails in the ByteArrayInputStream
     * constructor and is reported as code 1.
     */
    public static Document getDocument(byte[] byteDoc) throws GarribexXades4jException {
        try{
            ByteArrayInputStream is=new ByteArrayInputStream(byteDoc);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.
                    newInstance();
            dbf.setNamespaceAware(true);
            // No external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            return db.parse(is);
        } catch(Exception e){
            if(e instanceof SAXParseException){
                throw new GarribexXades4jException(e.getMessage(), 4);
            } else {
                throw new GarribexXades4jException(e.getMessage(), 1);
            }
        }
    }
    /**
     * Creates a {@code FileSystemKeyStoreKeyingDataProvider} with the given
     * parameters. The same password is used for the key store and the key.
     */
    static KeyingDataProvider createFileSystemKeyingDataProvider(
            String ksType, String keyStorePath, String keyStorePwd, boolean returnFullChain
    )   throws Exception{
        try {
            return new FileSystemKeyStoreKeyingDataProvider(
                    ksType,
                    keyStorePath,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException ex) {
            // The new exception carries the KeyStoreException's cause, not the KeyStoreException
            // itself. If it had no cause, none is attached.
            throw new Exception(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Creates a {@code ByteSystemKeyStoreKeyingDataProvider} from the key store
     * bytes. The same password is used for the key store and the key.
     */
    static KeyingDataProvider createSystemKeyingDataProvider(
            String ksType, byte[] keyStore, String keyStorePwd, boolean returnFullChain
    )   throws Exception{
        try {
            return new ByteSystemKeyStoreKeyingDataProvider(
                    ksType,
                    keyStore,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException ex) {
            // As above, only the cause of the KeyStoreException is kept.
            throw new Exception(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Creates a {@code KeyStoreSystemKeyStoreKeyingDataProvider} from a loaded
     * key store. The same password is used for the key store and the key.
     */
    static KeyingDataProvider createSystemKeyingDataProviderFromKS(
            String ksType, KeyStore keyStore, String keyStorePwd, boolean returnFullChain
    )   throws Exception{
        try {
            return new KeyStoreSystemKeyStoreKeyingDataProvider(
                    ksType,
                    keyStore,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException ex) {
            // As above, only the cause of the KeyStoreException is kept.
            throw new Exception(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Customizes the default algorithms provider so that RSA-SHA1 is always
     * used as the signature algorithm.
     */
    static class RsaSha256AlgorithmsProvider extends DefaultAlgorithmsProvider
    {
        /**
         * The key algorithm argument is ignored. Every signature uses RSA with SHA-256, whatever
         * the key type.
         */
        @Override
        public String getSignatureAlgorithm(String keyAlgorithmName) throws UnsupportedAlgorithmException
        {
            return SignatureMethod.RSA_SHA256;
        }
    }

    /**
     * Uses an identity transform with default output settings. Any failure, including the file not
     * opening, becomes code 1. signAndSave writes through OS.outputDocument instead of this
     * method.
     */
    protected static void outputDocument(Document doc, String path) throws Exception {
        try {
            // Prepare the DOM document for writing
            TransformerFactory tf = TransformerFactory.newInstance();
            // Send the output to a file
            FileOutputStream out =new FileOutputStream(path);
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(out));
            out.close();
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 1);
        }
    }
}
