/*
 * Produces XAdES-T enveloped XML signatures that use RSA-SHA256 as the signature method and carry
 * a time-stamp token from a TSA. Each constructor stores its inputs and at once builds the signing
 * keying provider from a PKCS#12 keystore given as a file path, raw bytes or a loaded KeyStore.
 * The stamping keystore, TSA URL, signTsq flag and policy OID are read only by the inner
 * TimeStampTokenProvider, which each signing call creates when it builds a new signer. sign and
 * signAndSave parse the file at pathXml, while signXmlFromDocument signs the Document passed in.
 * Library failures are turned into GarribexXades4jException codes.
 */
package co.com.garribex.firmadigital.xml;

import certi.org.apache.xml.security.signature.ReferenceNotInitializedException;

import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.sign.xml.xades.xades4j.UnsupportedAlgorithmException;
import co.com.garribex.sign.xml.xades.xades4j.XAdES4jException;
import co.com.garribex.sign.xml.xades.xades4j.production.Enveloped;
import co.com.garribex.sign.xml.xades.xades4j.production.PropertyDataGenerationException;
import co.com.garribex.sign.xml.xades.xades4j.production.SignerT;
import co.com.garribex.sign.xml.xades.xades4j.production.SigningCertValidityException;
import co.com.garribex.sign.xml.xades.xades4j.production.XadesTSigningProfile;
import co.com.garribex.sign.xml.xades.xades4j.providers.KeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.MessageDigestEngineProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.ByteSystemKeyStoreKeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DefaultAlgorithmsProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DefaultMessageDigestProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DefaultTimeStampTokenProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.DirectPasswordProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.FirstCertificateSelector;
import co.com.garribex.sign.xml.xades.xades4j.providers.impl.KeyStoreSystemKeyStoreKeyingDataProvider;
import co.com.garribex.sign.xml.xades.xades4j.verification.UnexpectedJCAException;
import co.com.garribex.xades4j.exception.GarribexXades4jException;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import javax.xml.crypto.dsig.SignatureMethod;

public class FirmaXadesT {
    /**
     * Static, so every instance shares it; each getDocument call replaces it with a new builder
     * before parsing.
     */
    private static DocumentBuilder db;

    /**
     * Built once by the constructor's init method and reused by every signing call on this
     * instance; if it cannot be built, construction fails.
     */
    protected KeyingDataProvider keyingProvider;
    protected String keyStorePathSign;
    protected byte[] keyStoreSign;
    protected String keyStorePwdSign;
    /**
     * Only one of keyStorePathStamp, keyStoreStamp or keyStoreToStamp is set, depending on the
     * constructor; the other two stay null and the time-stamp provider's getters return them as
     * null.
     */
    protected String keyStorePathStamp;
    protected byte[] keyStoreStamp;
    protected KeyStore keyStoreToSign;
    protected KeyStore keyStoreToStamp;
    protected String keyStorePwdStamp;
    protected String pathXml;
    protected Document xml;
    protected String pathXmlSigned;
    protected String tagToSign;
    protected String urlTsa;
    protected boolean signTsq;

    /**
     * File form for signAndSave: both keystores are paths, the input is read from pathXml and the
     * signed result is written to pathXmlSigned.
     */
    public FirmaXadesT(String keyStorePathSign, String keyStorePwdSign,
            String keyStorePathStamp, String keyStorePwdStamp,
            String pathXml,String pathXmlSigned,
            String tagToSign, String urlTsa,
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

        // Builds the signing keying provider here, so any failure to build it comes out of this
        // constructor as code 500.
        init();
    }

    /**
     * Same as the first form but without an output path: pathXmlSigned stays null, so this form
     * suits sign(), which returns the document instead of writing it.
     */
    public FirmaXadesT(String keyStorePathSign, String keyStorePwdSign,
            String keyStorePathStamp, String keyStorePwdStamp,
            String pathXml,
            String tagToSign, String urlTsa,
            boolean signTsq) throws GarribexXades4jException {

        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.keyStorePathStamp = keyStorePathStamp;
        this.keyStorePwdStamp = keyStorePwdStamp;
        this.pathXml = pathXml;
        this.tagToSign = tagToSign;
        this.urlTsa = urlTsa;
        this.signTsq = signTsq;

        init();
    }
    /**
     * In-memory form for signXmlFromDocument: both keystores are byte arrays and the XML is an
     * already parsed Document; pathXml stays null.
     */
    public FirmaXadesT(byte[] keyStoreSign, String keyStorePwdSign,
                           byte[] keyStoreStamp, String keyStorePwdStamp,
                           Document xml,
                           String tagToSign, String urlTsa,
                           boolean signTsq) throws GarribexXades4jException {

        this.keyStoreSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.keyStoreStamp = keyStoreStamp;
        this.keyStorePwdStamp = keyStorePwdStamp;
        this.xml = xml;
        this.tagToSign = tagToSign;
        this.urlTsa = urlTsa;
        this.signTsq = signTsq;

        initFromByte();
    }

    /**
     * Takes loaded KeyStore objects; the signing one goes to initFromKeyStore, and the stamping
     * one is only exposed through getkeyStoreToStamp.
     */
    public FirmaXadesT(KeyStore keyStoreSign, String keyStorePwdSign,
                       KeyStore keyStoreStamp, String keyStorePwdStamp,
                       Document xml,
                       String tagToSign, String urlTsa,
                       boolean signTsq) throws GarribexXades4jException {

        this.keyStoreToSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.keyStoreToStamp = keyStoreStamp;
        this.keyStorePwdStamp = keyStorePwdStamp;
        this.xml = xml;
        this.tagToSign = tagToSign;
        this.urlTsa = urlTsa;
        this.signTsq = signTsq;

        initFromKeyStore();
    }
    private void init() throws GarribexXades4jException {
        try {
            // Se toma el almacén de llaves del propietario del documento
            keyingProvider = FirmaXadesT.createFileSystemKeyingDataProvider(
                    "pkcs12", keyStorePathSign, keyStorePwdSign, true);
        } catch (Exception e) {
            // Only the message and code 500 are passed on; e itself is not given to the new
            // exception, so its type and stack trace are not carried.
            throw new GarribexXades4jException(e.getMessage(), 500);
        }

    }
    private void initFromByte() throws GarribexXades4jException {
        try {
            // Se toma el almacén de llaves del propietario del documento
            keyingProvider = FirmaXadesT.createSystemKeyingDataProvider(
                    "pkcs12", keyStoreSign, keyStorePwdSign, true);
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 500);
        }

    }
    private void initFromKeyStore() throws GarribexXades4jException {
        try {
            // Se toma el almacén de llaves del propietario del documento
            keyingProvider = FirmaXadesT.createSystemKeyingDataProviderFromKS(
                    "pkcs12", keyStoreToSign, keyStorePwdSign, true);
        } catch (Exception e) {
            throw new GarribexXades4jException(e.getMessage(), 500);
        }

    }
    /**
     * Parses pathXml, signs that parsed copy and returns it, leaving the file on disk as it was.
     * Codes: UnexpectedJCAException gives 2, a ReferenceNotInitializedException cause gives 500,
     * other XAdES4j errors are wrapped whole, IllegalArgumentException gives 1, and anything else
     * is rethrown.
     */
    public Document sign(Date stampDate) throws Exception {
        try{
            // Se toma el documento de la entrada
            Document doc = getDocument(pathXml);

            // A new signer for each call combines the shared keyingProvider, a
            // TimeStampTokenProvider bound to this instance's stamping fields, and the RSA-SHA256
            // provider. If newSigner returned something other than a SignerT, the
            // ClassCastException would reach the last catch and be rethrown unchanged.
            SignerT signer = (SignerT)
                    new XadesTSigningProfile(keyingProvider)
                            .withTimeStampTokenProvider(
                                    new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
                            .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                            .newSigner();
            Enveloped enveloped = new Enveloped(signer);

            // enveloped.sign changes doc in place, so the same object is returned afterwards with
            // the signature in it.
            enveloped.sign(doc, tagToSign,stampDate);

            return doc;
        } catch (final XAdES4jException e) {

            // The checks run in this order, so an UnexpectedJCAException whose cause is a
            // ReferenceNotInitializedException gets code 2, not 500.
            if(e instanceof UnexpectedJCAException){
                throw new GarribexXades4jException(e.getMessage(), 2);
            }
            else if(e.getCause() instanceof ReferenceNotInitializedException){
                // Code 500 here, while signAndSave and signXmlFromDocument use 3 for the same
                // case.
                throw new GarribexXades4jException(e.getMessage(), 500);
            }
            else if(e instanceof  PropertyDataGenerationException){
                throw new GarribexXades4jException(e);
            }else{
                throw new GarribexXades4jException(e);
            }


        }catch (GarribexXades4jException e){
            // Comes from getDocument (4 for malformed XML, 1 otherwise) and is rebuilt as a new
            // exception that carries only the message and the code.
            throw new GarribexXades4jException(e.getMessage(), e.getCodigo());
        } catch (Exception e) {
            // IllegalArgumentException becomes code 1; other checked and runtime exceptions
            // propagate untouched, which is why the method declares throws Exception.
            if(e instanceof  IllegalArgumentException){
                throw new GarribexXades4jException(e.getMessage(), 1);
            }else {
                throw e;
            }

        }
    }

    /**
     * Like sign, but it writes the signed document to pathXmlSigned through OS.outputDocument and
     * returns nothing. Here a ReferenceNotInitializedException cause gives code 3, and a
     * GarribexXades4jException is rethrown as the same object.
     */
    public void signAndSave(Date stampDate) throws Exception {

        try{
            // Se toma el documento de la entrada
            Document doc = getDocument(pathXml);

            SignerT signer = (SignerT)
                    new XadesTSigningProfile(keyingProvider)
                            .withTimeStampTokenProvider(
                                     new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
                            .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                            .newSigner();
            Enveloped enveloped = new Enveloped(signer);

            enveloped.sign(doc, tagToSign,stampDate);

            // Se guarda firmado en la ruta de salida
            OS.outputDocument(doc, pathXmlSigned);
        } catch (final XAdES4jException e) {

            if(e instanceof UnexpectedJCAException){
                throw new GarribexXades4jException(e.getMessage(), 2);
            }
            else if(e.getCause() instanceof ReferenceNotInitializedException){
                throw new GarribexXades4jException(e.getMessage(), 3);
            }else if(e instanceof  PropertyDataGenerationException){
                throw new GarribexXades4jException(e);
            }else{
                throw new GarribexXades4jException(e);
            }


        }catch (GarribexXades4jException e){
            throw e;
        } catch (Exception e) {
            if(e instanceof  IllegalArgumentException){
                throw new GarribexXades4jException(e.getMessage(), 1);
            }else {
                throw e;
            }

        }
    }
    /**
     * Signs this.xml itself, so the caller's Document is changed and that same object is returned;
     * no file is read. The codes match signAndSave, plus IOException as 2, and there is no
     * separate GarribexXades4jException branch.
     */
    public Document signXmlFromDocument(Date stampDate) throws Exception {
        try{
            // Se toma el documento de la entrada

            Document doc = this.xml;

            SignerT signer = (SignerT)
                    new XadesTSigningProfile(keyingProvider)
                            .withTimeStampTokenProvider(
                                     new TimeStampTokenProvider(new DefaultMessageDigestProvider()))
                            .withAlgorithmsProvider(RsaSha256AlgorithmsProvider.class)
                            .newSigner();
            Enveloped enveloped = new Enveloped(signer);

            enveloped.sign(doc, tagToSign,stampDate);

            return doc;
        } catch (final XAdES4jException e) {

            if(e instanceof UnexpectedJCAException){
                throw new GarribexXades4jException(e.getMessage(), 2);
            }
            else if(e.getCause() instanceof ReferenceNotInitializedException){
                throw new GarribexXades4jException(e.getMessage(), 3);
            }else if(e instanceof  PropertyDataGenerationException){
                throw new GarribexXades4jException(e);
            }else if(e instanceof  SigningCertValidityException){
                throw new GarribexXades4jException(e);
            }else{
                throw new GarribexXades4jException(e);
            }


        } catch (Exception e) {

            if(e instanceof  IllegalArgumentException){
                throw new GarribexXades4jException(e.getMessage(), 1);
            }else  if(e instanceof  IOException){
                throw new GarribexXades4jException(e.getMessage(), 2);
            }else {
                throw e;
            }

        }
    }
    /**
     * An inner, non-static class, so each getter reads the current fields of the enclosing
     * instance. It supplies DefaultTimeStampTokenProvider with the TSA URL, the stamping keystore
     * in whichever form was given, its password, the signTsq flag and the policy OID.
     */
    class TimeStampTokenProvider extends DefaultTimeStampTokenProvider {

        /**
         * Marked for Guice injection, yet in this class it is only built directly with a new
         * DefaultMessageDigestProvider, bound to the enclosing instance.
         */
        @Inject
        public TimeStampTokenProvider(
                MessageDigestEngineProvider messageDigestProvider) {
            super(messageDigestProvider);
        }

        @Override
        protected String getTSAUrl() {
            return urlTsa;
        }
        @Override
        protected String getkeyStorePath() {
            // Set only by the path constructors; with the byte or KeyStore forms this returns
            // null, and getkeyStoreByte or getkeyStoreToStamp carries the keystore instead.
            return keyStorePathStamp;
        }
        @Override
        protected String getkeyStorePwd() {
            return keyStorePwdStamp;
        }
        @Override
        protected byte[] getkeyStoreByte(){ return keyStoreStamp;}
        @Override
        protected KeyStore getkeyStoreToStamp(){ return keyStoreToStamp;}
        @Override
        protected boolean getSignTsq() {return signTsq;}
        /**
         * Returns the static tsaPolicyOID, the same value for every instance.
         */
        @Override
        protected String getTsaPolicyOID() {return tsaPolicyOID;}
    }
    /**
     * Builds a namespace-aware parser with external general entities, external parameter entities
     * and external DTD loading turned off, stores it in db and parses the file. A
     * SAXParseException gives code 4; everything else, such as a missing file or a null path
     * rejected by FileInputStream, gives code 1 with only the message kept.
     */
    public static Document getDocument(String path) throws GarribexXades4jException {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Sin resolución de entidades externas
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            return db.parse(new FileInputStream(path));
        } catch (Exception e) {
            if(e instanceof SAXParseException){
                throw new GarribexXades4jException(e.getMessage(),4);
            }else {
                throw new GarribexXades4jException(e.getMessage(),1);
            }

        }
    }
    /**
     * Same parser settings and error codes as the path form, but it reads from memory; a null
     * array fails in ByteArrayInputStream and becomes code 1.
     */
    public static Document getDocument(byte[] byteDoc) throws GarribexXades4jException {

        try{
            ByteArrayInputStream is = new ByteArrayInputStream(byteDoc);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Sin resolución de entidades externas
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            return db.parse(is);

        } catch (Exception e) {
            if(e instanceof SAXParseException){
                throw new GarribexXades4jException(e.getMessage(),4);
            }else {
                throw new GarribexXades4jException(e.getMessage(),1);
            }
        }
    }
    /**
     * Wraps a keystore file of the caller's type in a keying provider: keyStorePwd goes to both
     * password providers, a FirstCertificateSelector picks the certificate, and returnFullChain is
     * passed through. A KeyStoreException is rethrown as a plain Exception with its message and
     * its own cause, not the KeyStoreException itself.
     */
    static KeyingDataProvider createFileSystemKeyingDataProvider(
            String keyStoreType,
            String keyStorePath,
            String keyStorePwd,
            boolean returnFullChain)
            throws Exception {

        try {
            return new FileSystemKeyStoreKeyingDataProvider(keyStoreType,
                    keyStorePath,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException e) {
            throw new Exception(e.getMessage(), e.getCause());
        }
    }
    /**
     * Same as createFileSystemKeyingDataProvider, but the keystore is given as raw bytes.
     */
    static KeyingDataProvider createSystemKeyingDataProvider(
            String keyStoreType,
            byte[] keyStore,
            String keyStorePwd,
            boolean returnFullChain)
            throws Exception {

        try {
            return new ByteSystemKeyStoreKeyingDataProvider(keyStoreType,
                    keyStore,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException e) {
            throw new Exception(e.getMessage(), e.getCause());
        }
    }
    /**
     * Same again for a KeyStore that is already built; keyStoreType is still passed to the
     * provider.
     */
    static KeyingDataProvider createSystemKeyingDataProviderFromKS(
            String keyStoreType,
            KeyStore keyStore,
            String keyStorePwd,
            boolean returnFullChain)
            throws Exception {

        try {
            return new KeyStoreSystemKeyStoreKeyingDataProvider(keyStoreType,
                    keyStore,
                    new FirstCertificateSelector(),
                    new DirectPasswordProvider(keyStorePwd),
                    new DirectPasswordProvider(keyStorePwd),
                    returnFullChain);
        } catch (KeyStoreException e) {
            throw new Exception(e.getMessage(), e.getCause());
        }
    }
    /**
     * Overrides only the signature algorithm: for any key algorithm name it returns the XML-DSig
     * RSA-SHA256 URI, and every other choice comes from DefaultAlgorithmsProvider. It is handed to
     * withAlgorithmsProvider as a class, not as an instance.
     */
    static class RsaSha256AlgorithmsProvider extends DefaultAlgorithmsProvider {

        @Override
        public String getSignatureAlgorithm(String keyAlgorithmName)
                throws UnsupportedAlgorithmException {
            return SignatureMethod.RSA_SHA256;
        }
    }
    /**
     * Writes doc to path with an identity Transformer that has no output properties set; any
     * failure, including opening the file, becomes code 1 with only the message.
     */
    protected static void outputDocument(Document doc, String path) throws Exception {
        try{
            TransformerFactory tf = TransformerFactory.newInstance();
            DOMSource src = new DOMSource(doc);
            FileOutputStream out = new FileOutputStream(path);
            Transformer t = tf.newTransformer();
            t.transform(src, new StreamResult(out));
            out.close();
        } catch (Exception e) {

            throw new GarribexXades4jException(e.getMessage(),1);

        }
    }
    /**
     * Read by getTsaPolicyOID in every TimeStampTokenProvider; it is static and not final, so a
     * change affects all instances.
     */
    protected static String tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
}
