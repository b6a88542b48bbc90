package co.com.garribex.verify.certificates.ocsp.exceptions;

/**
 * Excepcion generada por fallas en la consulta OCSP.
 */
public class OcspException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * No cause is kept; OcspClient copies the underlying message into the text.
	 */
	public OcspException(String message) {
		super(message);
	}

}
