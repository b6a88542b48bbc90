/*
 * Checked exception for signature verification errors, built from a message alone or from a
 * message with its cause.
 */
package co.com.garribex.verify.signatures.exceptions;

public class VerifySingException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerifySingException(String message) {
        super(message);
    }

    public VerifySingException(String message, Exception inner) {
        super(message, inner);
    }
}
