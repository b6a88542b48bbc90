package co.com.garribex.verify.certificates.exception;

/**
 * Excepcion generada por falla de inicializacion.
 * 
 */
public class VerifyCertificatesInitException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor de la clase.
	 * 
	 * @param messange
	 *            message.
	 */
	public VerifyCertificatesInitException(String messange) {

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
	public VerifyCertificatesInitException(String messange, Exception inner) {

		// Keeps the cause so the stack trace of the failed initialization step is not lost.
		super(messange, inner);
	}

}
