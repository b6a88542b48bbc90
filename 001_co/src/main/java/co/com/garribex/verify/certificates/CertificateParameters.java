package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Clase POJO con parámetros comunes para la verificación de los
 * certificados y el keystore.
 *
 */
public class CertificateParameters {

	/**
	 * The PKCS12 path, bytes and keystore fields are independent, and no setter checks them
	 * against one another.
	 */
	private String pathCertificatePKCS12;
	/**
	 * The array is kept as given, so later changes by the caller are visible here.
	 */
	private byte[] bytesCertificatePKCS12;
	/**
	 * The password is kept as a plain String in memory.
	 */
	private String passwordCertificatePKCS12;
	private KeyStore keystoreCertificatePKCS12;
	private X509Certificate certificateX509;
	private RevocationVerify revocationVerify;
	/**
	 * This is a provider name, left null until set.
	 */
	private String securityProvider;

	/**
	 * @return String Ruta del Certificado PKCS12
	 */
	public String getPathCertificatePKCS12() {
		return pathCertificatePKCS12;
	}

	/**
	 * @param pathCertificatePKCS12
	 *            Ruta del Certificado PKCS12
	 */
	public void setPathCertificatePKCS12(String pathCertificatePKCS12) {
		this.pathCertificatePKCS12 = pathCertificatePKCS12;
	}

	/**
	 * @return byte [] bytes del certificado PKCS12
	 */
	public byte[] getBytesCertificatePKCS12() {
		return bytesCertificatePKCS12;
	}

	/**
	 * @param bytesCertificatePKCS12 bytes del certificado PKCS12
	 */
	public void setBytesCertificatePKCS12(byte[] bytesCertificatePKCS12) {
		this.bytesCertificatePKCS12 = bytesCertificatePKCS12;
	}

	/**
	 * 
	 * @return String contraseña del certificado
	 */
	public String getPasswordCertificatePKCS12() {
		return passwordCertificatePKCS12;
	}

	/**
	 * @param passwordCertificatePKCS12
	 *            Contraseña del certificado
	 */
	public void setPasswordCertificatePKCS12(String passwordCertificatePKCS12) {
		this.passwordCertificatePKCS12 = passwordCertificatePKCS12;
	}

	/**
	 * @return KeyStore con la información del certificado
	 */
	public KeyStore getKeystoreCertificatePKCS12() {
		return keystoreCertificatePKCS12;
	}

	/**
	 * 
	 * @param keystoreCertificatePKCS12
	 *            KeyStore con la información del certificado
	 */
	public void setKeystoreCertificatePKCS12(
			KeyStore keystoreCertificatePKCS12) {
		this.keystoreCertificatePKCS12 = keystoreCertificatePKCS12;
	}

	/**
	 * 
	 * @return X509Certificate que contiene el certificado del usuario.
	 */
	public X509Certificate getCertificateX509() {
		return certificateX509;
	}

	/**
	 * 
	 * @param certificateX509
	 *            certificado del usuario
	 */
	public void setCertificateX509(X509Certificate certificateX509) {
		this.certificateX509 = certificateX509;
	}

	/**
	 * Parámetros de verificación de estado del Certificado.
	 * 
	 * @return RevocationVerify.
	 */
	public RevocationVerify getRevocationVerify() {
		return revocationVerify;
	}

	/**
	 * Agrega la configuración de verificación de estado del Certificado.
	 * 
	 * @param revocationVerify
	 */
	public void setRevocationVerify(RevocationVerify revocationVerify) {
		this.revocationVerify = revocationVerify;
	}
	
	/**
	 * Contiene el proveedor de seguridad para la applicación.
	 * @return String proveedor de seguridad
	 */
	public String getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * Agrega el proveedor de seguridad de la application.
	 * @param securityProvider
	 *            proveedor de seguridad
	 */
	public void setSecurityProvider(String securityProvider) {
		this.securityProvider = securityProvider;
	}

}
