package co.com.garribex.verify.certificates.ocsp.model;

import java.util.Date;

/**
 * Estado de un certificado segun la respuesta OCSP: bueno, revocado (con su fecha) o desconocido.
 */
public class OcspResponse {

	/**
	 * All false and null until set; a good certificate leaves revoke and unknow false.
	 */
	private boolean revoke;
	private Date revokeDate;
	private boolean unknow;
	private String message;

	public boolean isRevoke() {
		return revoke;
	}

	public void setRevoke(boolean revoke) {
		this.revoke = revoke;
	}

	public Date getRevokeDate() {
		return revokeDate;
	}

	public void setRevokeDate(Date revokeDate) {
		this.revokeDate = revokeDate;
	}

	public boolean isUnknow() {
		return unknow;
	}

	public void setUnknow(boolean unknow) {
		this.unknow = unknow;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
