/*
 * Checks signed XML documents against the signatures they carry, with one static entry point for
 * enveloped signatures and one for enveloping ones. Both put the signed bytes and the revocation
 * settings into a SignParameters, ask VerifySignFactory for a verifier of the matching kind and
 * run it. Problems come back as a list of MessageResponse entries rather than as exceptions, so an
 * empty list means the verifier reported success. The two methods differ only in the factory type
 * constant they pass.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.operator.OperatorCreationException;

public class XmlVerify {
	
	
	/**
	 * Verifica una firma XML enveloped
	 * 
	 * @param signedContent
	 * @param revocation
	 * @return mensajes de error; vacía si la verificación fue exitosa
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	public static List<MessageResponse> verifyEnveloped(byte [] signedContent, RevocationVerify revocation) throws CertificateException, OperatorCreationException{
		// Stays empty on success; otherwise it holds either a single S0108 entry when no verifier
		// could be built, or the verifier's own messages when verification fails.
		List<MessageResponse> messages = new ArrayList<MessageResponse>();
		
		SignParameters signParameters = new SignParameters();
		signParameters.setDocumentSigned(signedContent);
		signParameters.setRevocationValidation(revocation);
		
		String typeVerify = VerifySignFactory.XMLenvelopedFile;
		VerifySign v = null;
		try {
			v = VerifySignFactory.getVerifier(typeVerify, signParameters);
		} catch (VerifyCertificatesInitException e) {
			
			// A failed verifier setup becomes an S0108 message carrying the exception text and
			// stack trace, and is returned at once, so verifyDocument is never reached with a null
			// verifier.
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0108");
			message.setMensaje(SignException.getMessage("S0108")+" " + e.getMessage());
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			
			return messages;
		}
		
		ProcessResponseVerify processResponseVerify = v.verifyDocument(true);
		
		// Messages are copied only when isExito is false, so any messages attached to a successful
		// result are dropped.
		if(!processResponseVerify.isExito())
			messages.addAll(processResponseVerify.getMessageResponse());
		
		return messages;
	}
	
	/**
	 * Verifica una firma XML enveloping
	 * 
	 * @param signedContent
	 * @param revocation
	 * @return mensajes de error; vacía si la verificación fue exitosa
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	public static List<MessageResponse> verifyEnveloping(byte [] signedContent, RevocationVerify revocation) throws CertificateException, OperatorCreationException{
		List<MessageResponse> messages = new ArrayList<MessageResponse>();
		
		SignParameters signParameters = new SignParameters();
		signParameters.setDocumentSigned(signedContent);
		signParameters.setRevocationValidation(revocation);
		
		// Same flow as verifyEnveloped; only this constant selects the enveloping verifier.
		String typeVerify = VerifySignFactory.XMLenvelopingFile;
		VerifySign v = null;
		try {
			v = VerifySignFactory.getVerifier(typeVerify, signParameters);
		} catch (VerifyCertificatesInitException e) {
			
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0108");
			message.setMensaje(SignException.getMessage("S0108")+" " + e.getMessage());
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			
			return messages;
		}
		
		ProcessResponseVerify processResponseVerify = v.verifyDocument(true);
		
		if(!processResponseVerify.isExito())
			messages.addAll(processResponseVerify.getMessageResponse());
		
		return messages;
	}
	
}
