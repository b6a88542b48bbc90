package co.com.garribex.verify.signatures.formats.pdf;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <b>VerifyPDF</b>
 * <p>
 * <b>Descripci&oacute;n:</b> Implementaci&oacute;n de VerifySign para firmas digitales aplicadas a un documento en formato PDF.<br
 *         </br>
 *         </p>
 * @see    VerifySign
 */
public class VerifyPDF extends VerifySign {

    /**
     * An array with all the signatures contained within the PDF.
     */
    private ArrayList<PdfPKCS7> signs = new ArrayList<PdfPKCS7>();
    /**
     * A reader for the PDF
     */
    private PdfReader reader;

    /**
     * Constructor of <code>VerifyPDF</code>
     */
    public VerifyPDF(SignParameters signParameters)
            throws VerifySingException {
        super(signParameters);
    }

    /**
     * <b>extractSigners</b>
     * <p>
     * <b>Descripci&oacute;n:</b> A method to extract all the signers and their data in a PDF.<br/>
     * <b>Postcondiciones:</b>
     *      <ul>
     *          <li>Opens the PDF, using the configured password when there is one.</li>
     *          <li>Reads every signature field and stores its certificate, metadata,
     *              time stamp and sign date in the signers map.</li>
     *      </ul>
     * </p>
     * @return A <code>ProcessResponse</code> with the status of the method
     *          <ul>
     *              <li>
     *                  <i><b>V108</b> the document to be verified has no Signatures.</i>
     *              </li>
     *              <li>
     *                  <i><b>V107</b> the document could not be read.</i>
     *              </li>
     *              <li>
     *                  <i><b>V106</b> any other error while extracting the signers.</i>
     *              </li>
     *          </ul>
     * @see     SignParameters
     */
    @Override
    protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		try {

			// Se crea objeto para leer archivo
			if (signParameters.getPdfPasswordCypher() != null) {
				reader = new PdfReader(signParameters.getDocumentSigned(),
						signParameters.getPdfPasswordCypher().getBytes());
			} else {
				reader = new PdfReader(signParameters.getDocumentSigned());
			}

			AcroFields ac = reader.getAcroFields();

			ArrayList<String> signaturenames = ac.getSignatureNames();

			// A PDF with no signature fields fails with V108 before any provider is registered or
			// any signer is stored.
			if (signaturenames == null || signaturenames.size() <= 0) {
				// Conversi?n de errores
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V108");
				messageResponse.setMensaje(GetMessageFromResource
						.consultarMensajeRespuesta("V108", "verify"));
				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse().add(messageResponse);
				processResponse.setExito(false);
				return processResponse;

			}

			// Registers Bouncy Castle so the provider name "BC" below resolves; adding it again
			// when already installed leaves the provider list unchanged.
			Security.addProvider(new BouncyCastleProvider());

			// signs keeps the document's field order, and signers is keyed by the same field name,
			// so verifyIntegrity can pair each signature with its certificate.
			for (String signaturename : signaturenames) {
				PdfPKCS7 pdfPKCS7 = ac
						.verifySignature(signaturename, "BC");
				pdfPKCS7.setSignName(signaturename);
				signs.add(pdfPKCS7);
				Certificate cert = new Certificate(
						pdfPKCS7.getSigningCertificate());

				// Optional custom dictionary; when absent the certificate simply carries no
				// metadata.
				PdfDictionary dict = ac.getSignatureDictionary(signaturename);
				PdfDictionary dict1 = (PdfDictionary) PdfReader
						.getPdfObject(dict.get(new PdfName(
								"ElectronicSignatureGarribex")));
				if (dict1 != null) {
					HashMap<String, byte[]> listMetadata = new HashMap<String, byte[]>();

					// Each entry must be a string, otherwise a ClassCastException ends the whole
					// extraction with V106. Keys lose their leading slash, e.g. /Name is stored as
					// Name.
					for (PdfName key : dict1.getKeys()) {
						PdfString contents = (PdfString) PdfReader
								.getPdfObject(dict1.get(key));
						listMetadata.put(key.toString().substring(1),
								contents.getOriginalBytes());
					}
					cert.getSignerInfo().setMetadata(listMetadata);
				}
				// Only a signature with a time stamp is flagged as time stamped; the sign date is
				// stored separately on the signer info.
				if (pdfPKCS7.getTimeStampDate() != null) {
					cert.setTimeStamp(pdfPKCS7.getTimeStampDate().getTime());
					cert.setTimeStamped(true);
				}
				if (pdfPKCS7.getSignDate() != null) {
					cert.getSignerInfo().setSignDate(
							pdfPKCS7.getSignDate().getTime());
				}
				signers.put(pdfPKCS7.getSignName(), cert);

			}

		} catch (IOException e) {

			// Conversi?n de errores
			MessageResponse messageResponse = new MessageResponse();
			// Read and parse failures arrive as IOException and map to V107; this catch has to
			// stay ahead of the general one to keep that split.
			messageResponse.setCodigo("V107");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta("V107", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			// Conversi?n de errores
			MessageResponse messageResponse = new MessageResponse();
			// Anything else, including a missing signature dictionary or malformed metadata, maps
			// to V106.
			messageResponse.setCodigo("V106");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta("V106", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
    		processResponse.setExito(true);
    		return processResponse;
	}

    /**
     * <b>verifyIntegrity</b>
     * <p>
     * <b>Descripci&oacute;n:</b> Verifies the whole integrity of the PDF with all its singers.<br/>
     * <b>Postcondiciones:</b>
     *      <ul>
     *          <li>Verifies each extracted signature.</li>
     *          <li>Collects a message for every signature that fails or cannot be checked.</li>
     *      </ul>
     * </p>
     * @return  A <code>ProcessResponse</code> marked as successful when every signature
     *          was verified, otherwise marked as failed with the collected messages.
     */
    @Override
    protected ProcessResponse verifyIntegrity() {
		// No early exit: every signature is checked so the response lists all failures. An empty
		// signs list yields success with no messages.
		ProcessResponse processResponse = new ProcessResponse();
        boolean bien = true;
        ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
        for (int i = 0; i < signs.size(); i++) {
            try {
        			signers.get(signs.get(i).getSignName())
        					.getCertificate();
                // A false result means the signature does not match the signed content; the
                // message names the signer by common name.
                if (!signs.get(i).verify()) {
                    bien = false;
                    Certificate cert = signers.get(signs.get(i).getSignName());
                  //obtiene el nombre del firmante
			DistinguishedName signerDistinguishedName = new DistinguishedName(
					cert.getSubjectDN());
			String signerName = signerDistinguishedName.getElement("CN");

				// Conversi?n de errores
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V204");
				messageResponse.setMensaje(GetMessageFromResource
						.consultarMensajeRespuesta("V204", "verify")
						+ signerName);
			messageResponses.add(messageResponse);
                }
            } catch (SignatureException e) {
		// SignatureException and CertificateParsingException must stay ahead of
		// GeneralSecurityException, their superclass, or the later catches become unreachable and
		// the class does not compile.
		bien = false;
		// Conversi?n de errores
		MessageResponse messageResponse = new MessageResponse();
		messageResponse.setCodigo("V205");
		String aux = GetMessageFromResource.consultarMensajeRespuesta("V205",
				"verify");
			aux = aux.replace("#", i + "");
			aux = aux.replace("%", String.valueOf(e.getMessage()));
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta("V205", "verify")
					+ e.getMessage());
			messageResponses.add(messageResponse);

            } catch (CertificateParsingException e) {
                bien = false;
                MessageResponse messageResponse = new MessageResponse();
                messageResponse.setCodigo("V000");
                messageResponse.setMensaje(e.getMessage());
                messageResponses.add(messageResponse);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                bien = false;
                MessageResponse messageResponse = new MessageResponse();
                messageResponse.setCodigo("V000");
                messageResponse.setMensaje(e.getMessage());
                messageResponses.add(messageResponse);
            }
        }
		// Messages are attached only on failure; a successful response carries none.
		if (!bien) {
			processResponse.setMessageResponse(messageResponses);
			processResponse.setExito(false);
		} else {
			processResponse.setExito(true);
		}
        return processResponse;
    }
}
