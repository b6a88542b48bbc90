/*
 * Verifies a PKCS7 signature kept apart from the document it signs, as one step of the VerifySign
 * flow. The constructor requires separate bytes from signParameters.getSignedContentDetached().
 * extractSigners then parses getDocumentSigned() with those bytes and the inherited signers into a
 * PKCS7SignedObject. verifyIntegrity reuses that object, so the calls must come in that order.
 * Results go back as a ProcessResponse with an exito flag and coded messages whose text comes from
 * the "verify" message resource.
 */
package co.com.garribex.verify.signatures.formats.pkcs7.detached;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pkcs7.PKCS7SignedObject;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Vector;

import org.bouncycastle.cms.CMSException;

/**
 * The VerifyPKCS7Detached class extends "VerifySign.java" and is the signature verifier for detached PKCS7 signatures.
 */
public class VerifyPKCS7Detached extends VerifySign {

	/**
	 * The {@link PKCS7SignedObject} object.
	 */
	private PKCS7SignedObject pkcs7Signed;

	/**
	 * Signed document content.
	 */
	private byte[] signedContent;

	public VerifyPKCS7Detached(SignParameters signParameters) throws VerifySingException {

		super(signParameters);

		// Failing here lets extractSigners pass signedContent without a null check. The field is
		// assigned only in this constructor, so after construction it is never null.
		if (signParameters.getSignedContentDetached() != null) {
			this.signedContent = signParameters.getSignedContentDetached();
		} else {
			throw new VerifySingException("Error al inicializar el verificador de firma PKCS7 Detached. Debe ingresar los bytes de la firma del documento.");
		}

	}

	@Override
	protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		try {
			// Both byte arrays and the signers go to one parsing step; nothing is read back from
			// the parsed object here, since the content was supplied up front.
			pkcs7Signed = new PKCS7SignedObject(signParameters.getDocumentSigned(), signedContent, signers);
		} catch (CMSException e) {
			// Error al procesar mensaje firmado, mal formateado.
			MessageResponse messageResponse = new MessageResponse();
			// Each catch builds a failure response with one message, with the exception text in
			// trace. The codes follow the attached verifier, but there is no IOException catch, so
			// no V102: such a failure, like any other unlisted exception, reaches the V106
			// catch-all below.
			messageResponse.setCodigo("V101");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V101", "verify"));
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
			// Ocurrió un error al tratar de procesar la firma, almacén de
			// certificados no encontrado.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V105");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V105", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			// This catch has to stay last, because Java rejects a catch already covered by an
			// earlier broader one.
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
				// Returns the certificates whose signature hash did not match the supplied
				// content; an empty vector means every signer passed.
				Vector<Certificate> badSignHash = pkcs7Signed.verifyIntegrity(signers);

				// Si se encontro una o más firmas que no tiene el hash de
				// integridad correcto, se genera un error.
				if (badSignHash.size() != 0) {

					ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();

					// Each failing certificate adds its own V201 message, numbered by its
					// zero-based index i and naming the subject and issuer CN. For three failures
					// the response holds messages 0, 1 and 2, each ending in CRLF and none with a
					// trace.
					for (int i = 0; i < badSignHash.size(); i++) {

						DistinguishedName signerDistinguishedName = new DistinguishedName(
								badSignHash.get(i).getSubjectDN());
						DistinguishedName issuerDistinguishedName = new DistinguishedName(
								badSignHash.get(i).getIssuerDN());

						// Only the CN attribute is taken from each distinguished name.
						String signerName = signerDistinguishedName.getElement("CN");
						String issuerName = issuerDistinguishedName.getElement("CN");

						MessageResponse messageResponse = new MessageResponse();
						messageResponse.setCodigo("V201");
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
			// Error al verificar la firma
			MessageResponse messageResponse = new MessageResponse();
			// This catch appends the exception text to the message itself, while the V106 catch
			// below puts it in trace.
			messageResponse.setCodigo("V201");
			messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V201", "verify")
					+ e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			// Error al verificar la firma
			MessageResponse messageResponse = new MessageResponse();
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

	public byte[] getSignedContent() {

		// Returns the array supplied at construction, which is never null.
		return signedContent;

	}

}
