/*
 * Holds a subscriber identifier and password for a request body; setting the password stores the
 * result of UtilsSign.generatePasswordSha256 rather than the given text.
 */
package co.com.garribex.listCertificate.model;

import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.utils.UtilsSign;

public class EntityRequest {
	
	public String nuip;
	public String password;

	public String getNuip() {
		return nuip;
	}
	
	public void setNuip(String nuip) {
		this.nuip = nuip;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) throws SignException {
		this.password = UtilsSign.generatePasswordSha256(password);
	}
	
}
