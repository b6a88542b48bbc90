/*
 * Exception for PKCS#7 signature verification failures, carrying a message and optionally the
 * underlying cause through VerifySingException.
 */
package co.com.garribex.verify.signatures.formats.pkcs7.exceptions;

import co.com.garribex.verify.signatures.exceptions.VerifySingException;

public class VerifyPKCS7Exception extends VerifySingException {
	
	private static final long serialVersionUID = 1L;

	public VerifyPKCS7Exception(String message) {
		super(message);
	}

	public VerifyPKCS7Exception(String message, Exception inner) {
		super(message, inner);
	}
}
