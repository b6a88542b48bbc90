package co.com.garribex.sign;

import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.Serializable;

/**
 * The Class SignatureParameters.
 */
public abstract class SignatureParameters implements Serializable{

	private static final long serialVersionUID = -698603508261830486L;
	
	/**
	 * This is the only byte array that validateData requires; bytesToSign1 is never checked in
	 * this class.
	 */
	protected byte[] bytesToSign;
	
	protected byte[] bytesToSign1;
	
	protected RevocationVerify revocationVerify;
	
	protected CertificateConfiguration certificateConf;
	
	/**
	 * The constructor stores its arguments without checking them; the null checks happen later, in
	 * validateData.
	 */
	public SignatureParameters(byte[] bytesToSign,
			RevocationVerify revocationVerify,
			CertificateConfiguration certificateConf) {
		super();
		this.bytesToSign = bytesToSign;
		this.revocationVerify = revocationVerify;
		this.certificateConf = certificateConf;
	}


	/** Determina si se verifica el certificado, si es true se verifica*/
	protected boolean verifyDocument = true;

	/**
	 * In order to validate the parameters in a right way this abstract method
	 * must be implemented.
	 *
	 * @throws SignatureParametersException A exception is throw if and invalid value
	 * is present in any of the sing parameters
	 */
	public abstract void validate() throws SignatureParametersException;

	/**
	 * Validate SignData parameters.
	 *
	 * @param exception the exception
	 * @throws SignatureParametersException the signature parameters exception
	 */
	protected void validateData(String exception) throws SignatureParametersException {
		// The exception argument is a message key; its text is placed before each specific reason.
		if (this.bytesToSign == null)
			throw new SignatureParametersException(SignatureParametersException.getMessage(exception) + " Los bytes del documento a firmar no pueden ser nulos.");

		if (this.certificateConf == null)
			throw new SignatureParametersException(SignatureParametersException.getMessage(exception) + " La configuración del certificado no puede ser nula.");

		// revocationVerify may be null only when verifyDocument is false.
		if (this.verifyDocument && this.revocationVerify == null)
			throw new SignatureParametersException(SignatureParametersException.getMessage(exception) + " La configuración para validar revocación no puede ser nula");
	}

	
	/**
	 * Gets the bytes to sign.
	 *
	 * @return the bytes to sign
	 */
	public byte[] getBytesToSign() {
		return bytesToSign;
	}

	/**
	 * Sets the bytes to sign.
	 *
	 * @param bytesToSign the new bytes to sign
	 */
	public void setBytesToSign(byte[] bytesToSign) {
		this.bytesToSign = bytesToSign;
	}

	
	/**
	 * @return the bytesToSign1
	 */
	public byte[] getBytesToSign1() {
		return bytesToSign1;
	}


	/**
	 * @param bytesToSign1 the bytesToSign1 to set
	 */
	public void setBytesToSign1(byte[] bytesToSign1) {
		this.bytesToSign1 = bytesToSign1;
	}


	/**
	 * @return the revocationVerify
	 */
	public RevocationVerify getRevocationVerify() {
		return revocationVerify;
	}


	/**
	 * @param revocationVerify the revocationVerify to set
	 */
	public void setRevocationVerify(RevocationVerify revocationVerify) {
		this.revocationVerify = revocationVerify;
	}


	/**
	 * Is verify signing stage.
	 *
	 * @return the verifyDocument
	 */
	public boolean isVerifyDocument() {
		return verifyDocument;
	}

	/**
	 * Sets the verify signing stage correspondiente a la etapa de firma para
	 * verificar el certificado o no si el valor esta en true se verifica el
	 * certificado de los contrario no se verifica.
	 *
	 * @param verifyDocument the verifyDocument to set
	 */
	public void setVerifyDocument(boolean verifyDocument) {
		this.verifyDocument = verifyDocument;
	}


	/**
	 * @return the certificateConf
	 */
	public CertificateConfiguration getCertificateConf() {
		return certificateConf;
	}


	/**
	 * @param certificateConf the certificateConf to set
	 */
	public void setCertificateConf(CertificateConfiguration certificateConf) {
		this.certificateConf = certificateConf;
	}
	
	

}
