package co.com.garribex.sign.model;

import java.util.List;

/**
 * Solicitud de firma a CertiToken: credenciales del usuario, certificado, metadatos y el hash (o
 * documento) en Base64. Se envia como JSON.
 */
public class RequestMessage {

	private String user;
	private String password;
	private String serialCertificate;
	private String issuer;
	/**
	 * The field name metada is written as is, so renaming it changes the key that gets sent.
	 */
	private List<MetadataCertiToken> metada;
	/**
	 * Holds Base64 text: either the hash or the whole document.
	 */
	private String hash;

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSerialCertificate(String serialCertificate) {
		this.serialCertificate = serialCertificate;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setMetada(List<MetadataCertiToken> metada) {
		this.metada = metada;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
