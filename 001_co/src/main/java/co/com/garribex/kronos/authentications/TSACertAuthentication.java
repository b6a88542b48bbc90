/*
 * Carries a PKCS#12 keystore as raw bytes plus its password. TimeStampObject loads it and signs
 * the time-stamp query with the first alias that has a private key.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;

/**
 * Certificado cliente (PKCS#12) con el que se firma la solicitud de estampa.
 */
public class TSACertAuthentication extends TSAAuthentication {

	private static final long serialVersionUID = 1L;
	private byte[] certificateBytes;
	private String passwordCertificate;

	public TSACertAuthentication(byte[] certificateBytes, String passwordCertificate) {
		this.certificateBytes = certificateBytes;
		this.passwordCertificate = passwordCertificate;
	}

	public byte[] getCertificateBytes() {
		return certificateBytes;
	}

	public String getPasswordCertificate() {
		return passwordCertificate;
	}

}
