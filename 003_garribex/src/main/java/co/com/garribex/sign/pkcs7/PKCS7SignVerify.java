package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifies attached or detached PKCS7 signatures and keeps the signers of the last run in a shared
 * static field, so concurrent calls overwrite each other's signers.
 */
public class PKCS7SignVerify {

	/**
	 * Signers found in the last verification.
	 */
	protected static LinkedHashMap<String, Certificate> signers = null;
	
	/**
	 * Verify the PKCS7 signatures of the content.
	 * 
	 * @param signedContent
	 *            the signed document to verify.
	 * @param clearContent
	 *            the original content, used for detached signatures.
	 * @param revocation
	 *            type to validate revocation, enabled to verify the
	 *            certificate. See {@link RevocationVerify}.
	 * @param attached
	 *            true if the signature is attached, false if detached.
	 * @return list of error messages, empty if the verification succeeded.
	 * @throws OperatorCreationException
	 * @throws CertificateException
	 */
	public static List<MessageResponse> verifyPKCS7(byte[] signedContent, byte[] clearContent, RevocationVerify revocation, boolean attached) 
			throws CertificateException, OperatorCreationException
	{
		// Cleared first so a failed verifier creation leaves no signers from an earlier call.
		signers = null;
		List<MessageResponse> messages = new ArrayList<>();
		
		SignParameters signParameters = new SignParameters();
		signParameters.setDocumentSigned(signedContent);
		signParameters.setSignedContentDetached(clearContent);
		signParameters.setRevocationValidation(revocation);
		
		String typeVerify = "";
		// The attached flag chooses the verifier type; with a detached signature, clearContent is
		// the content the signature is checked against.
		if(attached){
			typeVerify=VerifySignFactory.PKCS7AttachedFile;
		}else{
			typeVerify = VerifySignFactory.PKCS7detachedFile;
		}		
		
		VerifySign v = null;
		try {
			v = VerifySignFactory.getVerifier(typeVerify, signParameters);
		} catch (VerifyCertificatesInitException e) {
			// A verifier that cannot be created is reported as message S0108 with the cause and
			// stack trace, and signers stay null.
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0108");
			message.setMensaje(SignException.getMessage("S0108") + " " + e.getMessage());
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			return messages;
		}
		ProcessResponseVerify processResponseVerify = v.verifyDocument(true);
		// Signers are read even when verification fails, so they are available with the error
		// messages.
		signers = v.getSigners();

		//se adicionan las excepciones al mensaje de salida
		if (!processResponseVerify.isExito()){		
			messages.addAll(processResponseVerify.getMessageResponse());
		}
		
		return messages;
	}
	
	
}
