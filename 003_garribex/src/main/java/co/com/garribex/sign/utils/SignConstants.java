/*
 * Shared constants for the signing code: digest algorithm names with the prefixes placed before
 * encoded passwords, validation messages for missing credentials, HTTP method names and status
 * codes.
 */
package co.com.garribex.sign.utils;

/**
 * Constants used by the sign module.
 */
public class SignConstants {

	/**
	 * UtilsSign.generatePasswordSha256 writes this prefix followed by the Base64 SHA-256 digest,
	 * and XSHA prefixes the upper-case hex SHA-1 digest from generatePasswordSha1.
	 */
	public static final String XSHA256="{x-sha256}";	
	public static final String SHA256="SHA-256";
	public static final String XSHA="{sha}";
	public static final String SHA1="SHA-1";
	public static final String NULL_EMPTY_USERNAME = "El usuario no puede estar nulo o vac\u00c3\u00ado \n";
	public static final String NULL_EMPTY_PASSWORD = "La contrase\u00c3\u00b1a no puede estar nula o vac\u00c3\u00ada \n";
	public static final String NULL_EMPTY_ISSUER = "El emisor no puede estar nulo o vac\u00c3\u00ado \n";
	public static final String NULL_EMPTY_SERIAL_CERTIFICATE = "El serial del certificado no puede estar nulo o vac\u00c3\u00ado \n";
	public static final String GET = "GET";
	public static final String POST = "POST";
	/**
	 * These match HTTP status codes: 200 OK, 500 Internal Server Error and 409 Conflict.
	 */
	public static final int SUCCESS_CODE=200;
	public static final int ERROR=500;
	public static final int CONFLICT=409;

}
