package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.utils.UtilsSign;

/**
 * Describes a remote token account; no certificate or key is loaded locally.
 */
public class CertificateFromCertiToken extends CertificateConfiguration {
	
	/** Parametro para el usuario de la cuenta Certi-Token*/
	private String user;
	
	/** Contrasena para el usuario de la cuenta Certi-Token*/
	private String password;
		
	/** Serial del certificado utilizado*/
	private String serialCertificate;
	
	/** Nombre del emisor */
	private String issuer;
	
	/**
	 * Leaves every field null, so validate() would fail until the setters are used.
	 */
	public CertificateFromCertiToken(){		
	}

	public CertificateFromCertiToken(String user, 
			String password, 
			String serialCertificate, 
			String issuer)
			throws CertificateInitException, 
			SignException {
		this.user = user;
		// The password is stored already hashed; setPassword() below stores whatever it is given
		// without hashing.
		this.password = UtilsSign.generatePasswordSha256(password);
		this.serialCertificate = serialCertificate;
		this.issuer = issuer;
		validate();
	}
	
	@Override
	public void validate() throws CertificateInitException {
		if(this.user == null || 
				this.password == null ||				
				this.serialCertificate == null ||
				this.issuer == null ){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the serialCertificate
	 */
	public String getSerialCertificate() {
		return serialCertificate;
	}

	/**
	 * @param serialCertificate the serialCertificate to set
	 */
	public void setSerialCertificate(String serialCertificate) {
		this.serialCertificate = serialCertificate;
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}	
}
