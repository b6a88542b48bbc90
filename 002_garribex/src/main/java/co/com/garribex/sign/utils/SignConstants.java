/*
 * Constants for the signing code: digest prefixes and algorithm names for hashed passwords,
 * Spanish messages for missing credentials, HTTP method names and numeric status codes.
 */
package co.com.garribex.sign.utils;

public class SignConstants
{

	public static final String XSHA256 = "{x-sha256}";
	public static final String SHA256 = "SHA-256";
	public static final String XSHA = "{sha}";
	public static final String SHA1 = "SHA-1";
	public static final String NULL_EMPTY_USERNAME = "El usuario no puede estar nulo o vacío \n";
	public static final String NULL_EMPTY_PASSWORD = "La contraseña no puede estar nula o vacía \n";
	public static final String NULL_EMPTY_ISSUER = "El emisor no puede estar nulo o vacío \n";
	public static final String NULL_EMPTY_SERIAL_CERTIFICATE = "El serial del certificado no puede estar nulo o vacío \n";
	public static final String GET = "GET";
	public static final String POST = "POST";
	/**
	 * Compared with the code field of a signing service reply; only this value counts as success.
	 */
	public static final int SUCCESS_CODE = 200;
	public static final int ERROR = 500;
	public static final int CONFLICT = 409;
	
}
