/*
 * Common input for every signer: the document bytes, the certificate, revocation and CertiToken
 * configurations, and flags that decide which of these are required. Each subclass supplies
 * validate, and validateData holds the shared checks it can use. The constructor sets the bytes
 * and three configurations, while the flags, hash algorithm, id, reader and metadata are set
 * afterwards through setters, so flags changed after construction still affect a later validation.
 */
package co.com.garribex.sign;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.model.MetadataCertiToken;
import co.com.garribex.sign.model.Response;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.pdf.PdfReader;

import java.io.Serializable;
import java.util.List;

public abstract class SignatureParameters implements Serializable {

	private static final long serialVersionUID = -698603508261830486L;
	/**
	 * Document content to sign; validateData rejects null.
	 */
	protected byte[] bytesToSign;
	protected byte[] bytesToSign1;
	protected RevocationVerify revocationVerify;
	protected CertificateConfiguration certificateConf;
	protected CertiTokenConfiguration certiTokenConf;
	protected Response hahsSigned;
	protected String id;
	/**
	 * Hash algorithm name; SHA-256 unless a setter replaces it.
	 */
	protected String hashAlgorithm = "SHA-256";
	/**
	 * Transient, so it is not written on serialization and is null in a deserialized copy.
	 */
	protected transient PdfReader reader;
	
	public SignatureParameters(byte[] bytesToSign,RevocationVerify revocationVerify,CertificateConfiguration certificateConf,CertiTokenConfiguration certifTokenConf) {
		this.bytesToSign = bytesToSign;
		this.revocationVerify = revocationVerify;
		this.certificateConf = certificateConf;
		this.certiTokenConf = certifTokenConf;
	}

	public abstract void validate() throws SignatureParametersException;
	
	/**
	 * Defaults to true, which makes revocationVerify required in validateData; set it to false to
	 * allow a null revocation configuration.
	 */
	protected boolean verifyDocument = true;
	/**
	 * Defaults to false; when true, validateData also requires certiTokenConf.
	 */
	protected boolean certiToken = false;
	protected List<MetadataCertiToken> metadataCertiToken;
	 
	/**
	 * Checks run in a fixed order and the first failure throws, its message being the text for the
	 * given key followed by a fixed reason. For example, with default flags, non-null bytes and
	 * certificate configuration but a null revocationVerify, the revocation message is thrown and
	 * the CertiToken check is not reached.
	 */
	protected void validateData(String exception) throws SignatureParametersException{
		
		if(this.bytesToSign == null){
			throw new SignatureParametersException(SignatureParametersException.getMessage(exception)+" Los bytes del documento a firmar no pueden ser nulos.");
		}

		if(this.certificateConf == null){
			throw new SignatureParametersException(SignatureParametersException.getMessage(exception)+" La configuración del certificado no puede ser nula.");
		}

		if(this.verifyDocument){

			if(this.revocationVerify == null){
				throw new SignatureParametersException(SignatureParametersException.getMessage(exception)+" La configuración para validar revocación no puede ser nula");
			}
		}
		
		if(this.certiToken){
			if(this.certiTokenConf == null){
				throw new SignatureParametersException(SignatureParametersException.getMessage(exception)+" La configuración para CertiToken no puede ser nula");
			}
		}
		
	}

	public byte[] getBytesToSign() {
		return bytesToSign;
	}

	public void setBytesToSign(byte[] bytesToSign) {
		this.bytesToSign = bytesToSign;
	}

	public byte[] getBytesToSign1() {
		return bytesToSign1;
	}

	public void setBytesToSign1(byte[] bytesToSign1) {
		this.bytesToSign1 = bytesToSign1;
	}

	public RevocationVerify getRevocationVerify() {
		return revocationVerify;
	}

	public void setRevocationVerify(RevocationVerify revocationVerify) {
		this.revocationVerify = revocationVerify;
	}

	public boolean isVerifyDocument() {
		return verifyDocument;
	}

	public void setVerifyDocument(boolean verifyDocument) {
		this.verifyDocument = verifyDocument;
	}

	public CertificateConfiguration getCertificateConf() {
		return certificateConf;
	}

	public void setCertificateConf(CertificateConfiguration certificateConf) {
		this.certificateConf = certificateConf;
	}
	
	public List<MetadataCertiToken> getMetadataCertiToken() {
		return metadataCertiToken;
	}

	public void setMetadataCertiToken(List<MetadataCertiToken> metadataCertiToken) {
		this.metadataCertiToken = metadataCertiToken;
	}

	public CertiTokenConfiguration getCertiTokenConf() {
		return certiTokenConf;
	}

	public void setCertiTokenConf(CertiTokenConfiguration certiTokenConf) {
		this.certiTokenConf = certiTokenConf;
	}

	public Response getHahsSigned() {
		return hahsSigned;
	}

	public void setHahsSigned(Response hahsSigned) {
		this.hahsSigned = hahsSigned;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public PdfReader getReader() {
		return reader;
	}

	public void setReader(PdfReader reader) {
		this.reader = reader;
	}

	public boolean isCertiToken() {
		return certiToken;
	}

	public void setCertiToken(boolean certiToken) {
		this.certiToken = certiToken;
	}
	
}
