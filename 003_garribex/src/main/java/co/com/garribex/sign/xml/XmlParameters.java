package co.com.garribex.sign.xml;

import co.com.garribex.adapters.CustomizableAlgorithmsProvider;
import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.utils.XMLUtils;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Clase para parametrizar los documentos XML con la información para que puedan
 * ser firmados.
 */
public class XmlParameters extends SignatureParameters {

	private static final long serialVersionUID = 1L;
	/**
   * Tipo de documento XML
   */
  public enum TYPE_XML {
    XML_ENVELOPING, XML_ENVELOPED, XML_DETACHED
  };

  /**
   * Tipo de firma XADES
   */
  public enum TYPE_XADES {
    XADES_XL, XADES_T, XADES_EPES
  };

  protected String tagToSign;

  /**
   * Collections start empty rather than null, so callers can add to them without a setter; the
   * setter replaces the list and can put null back.
   */
  private ArrayList<byte[]> metadata = new ArrayList<byte[]>();

  private ArrayList<byte[]> biometricData = new ArrayList<byte[]>();

  // Timestamp parameters

  private boolean timestamp;

  private TSAProperties tsaProperties;

  // Policy document identifier
  private String sigPolicyId;

  // Content of the policy document
  private byte[] policyDocumentStream;

  // Description the policy document
  private String policyDescription;

  private String role;

  private TYPE_XML typeXML;

  private TYPE_XADES typeXADES;

  private CustomizableAlgorithmsProvider algorithmsProvider;

  private String xpath;

  private String refURI;

  private boolean ltvValidation;

  private String ltvTsaCertificates;

  private TSAProperties ltvTsaProperties;

  private RevocationVerify ltvRevocationVerify;

  private Document doc;

  /**
   * Defaults to true, so the full chain is included unless a caller turns it off.
   */
  private boolean includeWholeCertChain = true;

  private X509Certificate signerCertificate;

  /**
   * Contructor utilizado para inicializar los parametros para firmar un
   * documento
   * 
   * @param bytesToSign
   *          Documento a firmar
   * @param revocationVerify
   *          - Configuración de la verificación de revocación
   * @param certificateConf
   *          - Configuración del certificado digital
   */
  public XmlParameters(byte[] bytesToSign,
      RevocationVerify revocationVerify, CertificateConfiguration certificateConf)
      throws VerifyCertificateException, VerifyCertificatesInitException {
    // Passes no CertiToken configuration, so tagToSign, xpath and typeXML stay null until their
    // setters are called.
    super(bytesToSign,revocationVerify, certificateConf, null);
  }

  /**
   * Contructor utilizado para inicializar los parametros para firmar un
   * documento
   * 
   * @param bytesToSign
   *          Documento a firmar
   * @param revocationVerify
   *          - Configuración de la verificación de revocación
   * @param certificateConf
   *          - Configuración del certificado digital
   * @param tagToSign
   *          - Etiqueta del nodo que será firmado
   * @param xpath
   *          - Es la ruta básica para obtener su texto o sub nodos
   * @throws VerifyCertificatesInitException
   */
  public XmlParameters(byte[] bytesToSign,
      RevocationVerify revocationVerify, CertificateConfiguration certificateConf,
      String tagToSign, String xpath)
      throws VerifyCertificateException, VerifyCertificatesInitException {
    super(bytesToSign, revocationVerify, certificateConf, null);
    this.tagToSign = tagToSign;
    this.xpath = xpath;
  }

  /**
   * 
   * @param bytesToSign
   * @param revocationVerify
   * @param certificateConf
   * @param certiTokenConf
   * @param typeXML
   * @param tagToSign
   * @param xpath
   * @throws VerifyCertificatesInitException
   */
  public XmlParameters(byte[] bytesToSign,
      RevocationVerify revocationVerify, CertificateConfiguration certificateConf,
      CertiTokenConfiguration certiTokenConf, TYPE_XML typeXML, String tagToSign, String xpath)
      throws VerifyCertificateException, VerifyCertificatesInitException {
    // Only constructor that sets typeXML, which validate needs when CertiToken is in use.
    super(bytesToSign,revocationVerify, certificateConf, certiTokenConf);
    this.typeXML = typeXML;
    this.tagToSign = tagToSign;
    this.xpath = xpath;
  }

  /**
   * Constructor utilizado inicializar los parametros para firmar un bloque de
   * bytes
   * 
   * @param bytesToSign
   *          - documento a firmar
   * @param revocationVerify
   *          - Configuración de la verificación de revocación
   * @param certificateConf
   *          - Configuración del certificado digital
   * @param certiTokenConf
   *          - Configuración de CertiToken
   * @param xpath
   *          - Es la ruta básica para obtener su texto o sub nodos
   * @param tagToSign
   *          - Etiqueta del nodo que será firmado
   * @throws VerifyCertificatesInitException
   */
  public XmlParameters(byte[] bytesToSign,
      RevocationVerify revocationVerify, CertificateConfiguration certificateConf,
      CertiTokenConfiguration certiTokenConf, String xpath, String tagToSign)
      throws VerifyCertificateException, VerifyCertificatesInitException {
    // Same types as the five-argument constructor but with xpath before tagToSign; keep the
    // argument order straight when calling.
    super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
    this.xpath = xpath;
    this.tagToSign = tagToSign;
  }

  public XmlParameters(byte[] bytesToSign, RevocationVerify revocationVerify,
      CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf)
      throws VerifyCertificateException, VerifyCertificatesInitException {
    super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
  }

  /**
   * @return the signerCertificate
   */
  public X509Certificate getSignerCertificate() {
    return signerCertificate;
  }

  /**
   * @param signerCertificate
   *          the signerCertificate to set
   */
  public void setSignerCertificate(X509Certificate signerCertificate) {
    this.signerCertificate = signerCertificate;
  }

  /**
   * @return the includeWholeCertChain
   */
  public boolean isIncludeWholeCertChain() {
    return includeWholeCertChain;
  }

  /**
   * @param includeWholeCertChain the includeWholeCertChain to set
   */
  public void setIncludeWholeCertChain(boolean includeWholeCertChain) {
    this.includeWholeCertChain = includeWholeCertChain;
  }

  public ArrayList<byte[]> getMetadata() {
    return metadata;
  }

  public void setMetadata(ArrayList<byte[]> metadata) {
    this.metadata = metadata;
  }

  public ArrayList<byte[]> getBiometricData() {
    return biometricData;
  }

  public void setBiometricData(ArrayList<byte[]> biometricData) {
    this.biometricData = biometricData;
  }

  /**
   * Metodo se validan los parametros requeridos para firmar documentos
   * 
   * @throws SignatureParametersException
   */
  @Override
  public void validate() throws SignatureParametersException {

    super.validateData("S0103");

    // An EPES signature needs at least one of policy identifier, policy document or role; all
    // three null fails with code S0103.
    if (this.typeXADES == TYPE_XADES.XADES_EPES) {
      if ((this.sigPolicyId == null) && (this.policyDocumentStream == null)
          && (this.role == null))
        throw new SignatureParametersException(
            SignatureParametersException.getMessage("S0103"));
    }

    // Stays null unless the type is XL and a directory path was given, so the next check also
    // fails when no path is set.
    File dir = null;

    if ((this.typeXADES == TYPE_XADES.XADES_XL) && (ltvTsaCertificates != null)) {
      dir = new File(ltvTsaCertificates);
    }

    // XL requires the LTV TSA certificates directory to exist on disk; a missing path and a
    // nonexistent one give the same error.
    if ((this.typeXADES == TYPE_XADES.XADES_XL) && (dir == null || !dir.exists())) {
      throw new SignatureParametersException(
          SignatureParametersException.getMessage("S0103")
              + " El directorio " + ltvTsaCertificates + " no existe");
    }

    // Both T and XL need the LTV TSA properties, not the ones from setTimeStampSettings; setLtv is
    // the only setter that fills them.
    if (((this.typeXADES == TYPE_XADES.XADES_XL)
        || (this.typeXADES == TYPE_XADES.XADES_T))
        && (this.ltvTsaProperties == null))
      throw new SignatureParametersException(
          SignatureParametersException.getMessage("S0103")
              + " No se han configurado las propiedades de la TSA");

    // Parsing here also fills doc as a side effect, so getDoc returns null until validate has
    // reached this step.
    if (!this.isAGoodXml(this.bytesToSign)) {
      throw new SignatureParametersException(
          SignatureParametersException.getMessage("S0103")
              + " Los bytes ingresados no corresponden a un archivo xml.");
    }

    // The XML type and RefURI are only required on the CertiToken path; otherwise a null typeXML
    // passes validation.
    if (this.certiToken) {
      if (typeXML == null) {
        throw new SignatureParametersException(
            SignatureParametersException.getMessage("S0103")
                + " El tipo de XML no puede ser nulo");
      }

      // A detached signature needs a reference URI; both null and the empty string are rejected.
      if (typeXML.equals(TYPE_XML.XML_DETACHED)
          && ((this.refURI == null) || "".equals(this.refURI))) {
        throw new SignatureParametersException(
            SignatureParametersException.getMessage("S0103")
                + " El atributo RefURI no puede ser nulo o estar vac\u00c3\u00ado");
      }
    }

  }

  /**
   * Valida si documento es un archivo xml
   * 
   * @param bytesXml
   * @return true si los bytes se pueden leer como documento xml
   */
  public boolean isAGoodXml(byte[] bytesXml) {
    // Any exception from parsing counts as "not XML"; the cause is dropped and doc keeps its
    // previous value.
    try {
      doc = XMLUtils.getDocumentFromBytes(bytesXml);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public String getTagToSign() {
    return this.tagToSign;
  }

  public void setTagToSign(String tagToSign) {
    this.tagToSign = tagToSign;
  }

  /**
   * Calling this always turns timestamping on, even when tsaProperties is null; nothing turns it
   * back off.
   */
  public void setTimeStampSettings(TSAProperties tsaProperties) throws KronosException {
    this.timestamp = true;
    this.tsaProperties = tsaProperties;
  }

  public boolean isTimestamp() {
    return this.timestamp;
  }

  public TSAProperties getTsaProperties() {
    return tsaProperties;
  }

  public String getSigPolicyId() {
    return sigPolicyId;
  }

  public void setSigPolicyId(String sigPolicyId) {
    this.sigPolicyId = sigPolicyId;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public byte[] getPolicyDocumentStream() {
    return policyDocumentStream;
  }

  public void setPolicyDocumentStream(byte[] policyDocumentStream) {
    this.policyDocumentStream = policyDocumentStream;
  }

  public TYPE_XML getTypeXML() {
    return typeXML;
  }

  public void setTypeXML(TYPE_XML typeXML) {
    this.typeXML = typeXML;
  }

  public TYPE_XADES getTypeXADES() {
    return typeXADES;
  }

  public void setTypeXADES(TYPE_XADES typeXADES) {
    this.typeXADES = typeXADES;
  }

  public String getXpath() {
    return xpath;
  }

  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  public String getRefURI() {
    return refURI;
  }

  public void setRefURI(String refURI) {
    this.refURI = refURI;
  }

  /**
   * Metodo que configura los parametros de un ltv
   * 
   * @param ltvTsaCertificates
   * @param ltvTsaProperties
   * @param ltvRevocationVerify
   */
  public void setLtv(String ltvTsaCertificates, TSAProperties ltvTsaProperties,
      RevocationVerify ltvRevocationVerify) {
    // Sets the flag even if every argument is null; validate checks the directory and the TSA
    // properties separately.
    this.ltvValidation = true;
    this.ltvTsaCertificates = ltvTsaCertificates;
    this.ltvTsaProperties = ltvTsaProperties;
    this.ltvRevocationVerify = ltvRevocationVerify;
  }

  public boolean isLtvValidation() {
    return ltvValidation;
  }

  public TSAProperties getLtvTsaProperties() {
    return ltvTsaProperties;
  }

  public RevocationVerify getLtvRevocationVerify() {
    return ltvRevocationVerify;
  }

  public String getLtvTsaCertificates() {
    return ltvTsaCertificates;
  }

  public String getPolicyDescription() {
    return policyDescription;
  }

  /**
   * @param policyDescription
   */
  public void setPolicyDescription(String policyDescription) {
    this.policyDescription = policyDescription;
  }

  public CustomizableAlgorithmsProvider getAlgorithmsProvider() {
    return algorithmsProvider;
  }

  public void setAlgorithmsProvider(CustomizableAlgorithmsProvider algorithmsProvider) {
    this.algorithmsProvider = algorithmsProvider;
  }

  public Document getDoc() {
    return doc;
  }

}
