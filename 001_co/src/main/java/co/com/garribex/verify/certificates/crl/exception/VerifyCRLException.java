package co.com.garribex.verify.certificates.crl.exception;

/**
 * Excepcion generada por fallas en el manejo de las CRL.
 * 
 */
public class VerifyCRLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor de la clase.
	 * 
	 * @param messange
	 *            message.
	 */
	public VerifyCRLException(String messange) {

		super(messange);
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param messange
	 * 
	 * @param inner
	 *            causa.
	 */
	public VerifyCRLException(String messange, Exception inner) {

		// Keeps the original exception as the cause. The CRL code shown here uses only the message
		// constructor.
		super(messange, inner);
	}

}
