package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;

/**
 * Usuario y clave de la TSA, enviados con autenticacion HTTP Basic.
 */
public class TSAUserPassAuthentication extends TSAAuthentication {

	private static final long serialVersionUID = 1L;
	private String username;
	private String password;

	/**
	 * TimeStampObject.send joins these as username:password and Base64-encodes them into the
	 * Authorization header.
	 */
	public TSAUserPassAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
