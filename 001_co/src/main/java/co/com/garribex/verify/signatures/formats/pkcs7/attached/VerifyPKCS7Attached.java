/*
 * Verifies a PKCS7 signature whose signed content travels inside the signature itself, as one step
 * of the VerifySign flow. extractSigners parses signParameters.getDocumentSigned() into a
 * PKCS7SignedObject and caches the embedded content and original file name. verifyIntegrity then
 * reuses that parsed object, so extractSigners has to run first. Both steps report through a
 * ProcessResponse whose exito flag gives pass or fail. Its messages carry a code and a text read
 * from the "verify" message resource, and most exceptions also put their message in trace.
 */
package co.com.garribex.verify.signatures.formats.pkcs7.attached;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pkcs7.PKCS7SignedObject;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Vector;

import org.bouncycastle.cms.CMSException;

/**
 * The VerifyPKCS7Attached class extends "VerifySign.java" and is the signature verifier for attached PKCS7 signatures.
 */

public class VerifyPKCS7Attached extends VerifySign {

	/**
	 * The {@link PKCS7SignedObject} object.
	 */
	private PKCS7SignedObject pkcs7Signed;

	/***
	 * Signed document content.
	 */
	private byte[] signedContent;

	/**
	 * Original Filename of PKCS7
	 */
	private String originalFileName;

	/**
	 * This constructor adds no parsing of its own; the signed bytes are first read in
	 * extractSigners.
	 */
	public VerifyPKCS7Attached(SignParameters signParameters) throws VerifySingException {

		super(signParameters);

	}

	@Override
	protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		try {
			// The inherited signers collection is handed to the parsed object here and again in
			// verifyIntegrity, so both steps work on the same collection.
			pkcs7Signed = new PKCS7SignedObject(signParameters.getDocumentSigned(), signers);
			// Content and file name are stored only after parsing succeeds; on any exception they
			// keep their previous values, null on a fresh instance, and that is what the two
			// getters return.
			signedContent = pkcs7Signed.getClearText();
			originalFileName = pkcs7Signed.getOriginalFileName();
		} catch (CMSException e) {
			// Error al procesar mensaje firmado, mal formateado.
			MessageResponse messageResponse = new MessageResponse();
			// Each catch builds a failure response holding one message with its own code. The
			// codes are V101 for CMSException, V102 for IOException, V103 for
			// NoSuchAlgorithmException, V104 for NoSuchProviderException and V105 for
			// CertStoreException. The exception text goes to trace, not to the message text.
			messageResponse.setCodigo("V101");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V101", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (IOException e) {
			// Ocurrió un error al leer el mensaje firmado, probablemente corrupto.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V102");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V102", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (NoSuchAlgorithmException e) {
			// Ocurrio un error al tratar de procesar la firma, algoritmo no soportado.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V103");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V103", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (NoSuchProviderException e) {
			// Ocurrió un error al tratar de procesar la firma, provider no encontrado.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V104");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V104", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (CertStoreException e) {
			// Ocurrió un error al tratar de procesar la firma, almacén de certificados no
			// encontrado.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V105");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V105", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			// This catch-all has to stay after the specific catches, because Java rejects a catch
			// already covered by an earlier broader one; any other exception maps to V106.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V106", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
		// No message list is set on success, so only exito carries the outcome.
		processResponse.setExito(true);
		return processResponse;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ProcessResponse verifyIntegrity() {

		ProcessResponse processResponse = new ProcessResponse();

		try {

			// The check runs only once extractSigners has stored the parsed object.
			if (pkcs7Signed != null) {

				// Se verifica la integridad de la firma.
				// Returns the certificates whose signature hash did not match; an empty vector
				// means every signer passed.
				Vector<Certificate> badSignHash = pkcs7Signed.verifyIntegrity(signers);

				// Si se encontro una o más firmas que no tiene el hash de
				// integridad correcto, se genera un error.
				if (badSignHash.size() != 0) {

					// One V201 message is added per failing certificate, so two bad signers yield
					// two messages in the same response.
					ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();

					for (int i = 0; i < badSignHash.size(); i++) {
						DistinguishedName signerDistinguishedName = new DistinguishedName(
								badSignHash.get(i).getSubjectDN());
						DistinguishedName issuerDistinguishedName = new DistinguishedName(
								badSignHash.get(i).getIssuerDN());

						// Only the CN attribute of each distinguished name goes into the message;
						// other attributes are dropped.
						String signerName = signerDistinguishedName.getElement("CN");
						String issuerName = issuerDistinguishedName.getElement("CN");

						MessageResponse messageResponse = new MessageResponse();
						messageResponse.setCodigo("V201");
						// The loop index follows the resource text directly, so it is the
						// zero-based position in the failing list. For two failures the messages
						// carry 0 and 1, each followed by the signer and issuer CN and a CRLF, and
						// no trace is set.
						messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V201", "verify")
								+ i + ", Certificado digital emitido a " + signerName + " emitido por " + issuerName
								+ "\r\n");
						messageResponses.add(messageResponse);
					}
					processResponse.setMessageResponse(messageResponses);
					processResponse.setExito(false);

					return processResponse;
				}

			}
		} catch (VerifySingException e) {
			// Error al verificar la firma.
			MessageResponse messageResponse = new MessageResponse();
			// Unlike the other catches, this one appends the exception text to the message itself
			// rather than to trace.
			messageResponse.setCodigo("V201");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V201", "verify")
					+ e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			// Error al verificar la firma.
			MessageResponse messageResponse = new MessageResponse();
			// Any other exception during the check is reported as V106 with its text in trace, the
			// same code extractSigners uses for unlisted exceptions.
			messageResponse.setCodigo("V106");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V106", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
		processResponse.setExito(true);
		return processResponse;
	}

	@Override
	public byte[] getClearDocument() {

		// Returns the content cached by extractSigners, which is null until that call has
		// succeeded.
		return signedContent;

	}

	@Override
	public String getOriginalFileName() {
		return originalFileName;
	}

}
