/*
 * Signs each XML entry of a batch with a XAdES-EPES signature carrying the configured policy id,
 * and returns one ProcessResponseSign per entry in input order. For each entry, signData reads the
 * PKCS#12 bytes and password and requires a non-blank policy id. It may check the certificate
 * through validateCertificate, then parses the bytes into a DOM Document, signs it with
 * XadesEPESSignature and serializes the result. A failure while checking, signing or serializing
 * becomes a failed response for that entry, and the loop goes on to the next one. A missing policy
 * id throws instead and ends the whole call.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.firmadigital.xml.FirmaXadesEPES;
import co.com.garribex.firmadigital.xml.XadesEPESSignature;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;
import xades4j.production.SigningCertValidityException;
import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.VerifyCertificatesFactory;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Firmador XAdES_EPES a partir de un documento XML, .xml
 * Recibe la politica de la firma.
 *
 */
public class XmlXadesEPES extends Sign {

	/**
	 * The parent stores the list first, and only then are the entries checked against
	 * XmlParameters, the type signData casts every entry to.
	 */
	public XmlXadesEPES(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		super(signatureParameters);
		validateClassAndParameters(XmlParameters.class);
	}

	/**
	 * Permite firmar un Documento
	 * XML File
	 * ByteData
	 */
	@Override
	public List<ProcessResponseSign> signData() throws SignException {

		// Filled in input order; each entry that does not throw adds exactly one response, either
		// a success or a failure.
		List<ProcessResponseSign> respuesta = new ArrayList<>();

        for (SignatureParameters signatureParameters : signatureParameters) {

            // Both casts sit outside any try, so an entry of another type, or a certificate
            // configuration that is not CertificateFromBytes, ends the call with a
            // ClassCastException instead of a failed response.
            XmlParameters xmlParameters = (XmlParameters) signatureParameters;

    		CertificateFromBytes cc = (CertificateFromBytes) xmlParameters.getCertificateConf();
    		byte[] keyStoreSign = cc.getCertificateBytes();

    		String keyStorePwdSign = cc.getPassword();

    		String sigPolicyId = xmlParameters.getSigPolicyId();

    		// A null, empty or whitespace-only policy id throws rather than adding a failed
    		// response, so the batch stops and the caller gets none of the responses built for
    		// earlier entries.
    		if (sigPolicyId == null || sigPolicyId.trim().isEmpty()) {
    			throw new SignException(" La politica de la firma debe ser configurada.");
    		}


    		try {

  			// The check runs only when the entry asks for it, and before parsing, so a rejected
  			// certificate never reaches parsing or signing.
  			if (signatureParameters.isVerifyDocument()) {
  					validateCertificate(xmlParameters.getRevocationVerify(), keyStoreSign, keyStorePwdSign);
  			}

          } catch (VerifyCertificatesInitException e) {
              // A verifier that fails to start is reported with the fixed code "6" and the
              // exception message, while a failed verification below keeps the verifier's own code
              // and description.
              ProcessResponseSign processResponse = new ProcessResponseSign();
              MessageResponse messageResponse = new MessageResponse();
              processResponse.setExito(false);
              messageResponse.setCodigo("6");
              messageResponse.setMensaje(e.getMessage());
              messageResponse.setTrace(SignException.getStackTrace(e));
              processResponse.addMessage(messageResponse);
              respuesta.add(processResponse);
              continue;
          } catch (VerifyCertificateException e) {
              ProcessResponseSign processResponse = new ProcessResponseSign();
              MessageResponse messageResponse = new MessageResponse();
              processResponse.setExito(false);
              messageResponse.setCodigo(String.valueOf(e.getCodigo()));
              messageResponse.setMensaje(e.getDescripcion());
              messageResponse.setTrace(SignException.getStackTrace(e));
              processResponse.addMessage(messageResponse);
              respuesta.add(processResponse);
              continue;
          } catch (Exception e) {
              // Any other error raised during the check becomes a generic "S0400" response for
              // this entry.
              respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
              continue;
  		}


    		Document xml = null;
    		try {
    			// A parse error reported as GarribexXades4jException skips the entry with
    			// "S0400".
    			xml = FirmaXadesEPES.getDocument(xmlParameters.getBytesToSign());
    		} catch (GarribexXades4jException e) {
    			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
      		continue;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}


    		// The signer receives the raw PKCS#12 bytes, its password, the parsed document and the
    		// policy id checked above.
    		XadesEPESSignature xadesEPESSignature = new XadesEPESSignature(keyStoreSign, keyStorePwdSign, xml, sigPolicyId);
    		Document doc = null;
    		try {
    			doc = xadesEPESSignature.signXmlFromDocument();
      		} catch (GarribexXades4jException e) {
        			// A cause of SigningCertValidityException is reported as "S0205"; every other
        			// signing failure keeps the code carried by the exception.
        			if (e.getCause() instanceof SigningCertValidityException) {
        				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0205", e));
        				continue;
        			}
        			ProcessResponseSign processResponse = new ProcessResponseSign();
                    MessageResponse messageResponse = new MessageResponse();
                    processResponse.setExito(false);
                    messageResponse.setCodigo(String.valueOf(e.getCodigo()));
                    // With no description set, the message falls back to the cause's message, so
                    // the response still explains the failure.
                    if (e.getDescripcion() == null) {
                		messageResponse.setMensaje(e.getCause().getMessage());
                	} else  {
                		messageResponse.setMensaje(e.getDescripcion());
                	}
                    messageResponse.setTrace(SignException.getStackTrace(e));
                    processResponse.addMessage(messageResponse);
                    respuesta.add(processResponse);
                    continue;
        	  	} catch (Exception e) {
      			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
      			continue;
      		}

      		try {
      			// The serialized bytes of the signed document form the success response, and a
      			// serialization error still gives one "S0400" response for the entry.
      			respuesta.add(new ProcessResponseSign(OS.outputDocumentByte(doc)));
      		} catch (Exception e) {
              respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
      		}

        }

		return respuesta;

	}


	 /**
     *
     * @param revocationVerify
     * @param bytesCertificatePKCS12
     * @param password
     * @throws VerifyCertificatesInitException
     * @throws VerifyCertificateException
     */
    public static void validateCertificate(RevocationVerify revocationVerify, byte[] bytesCertificatePKCS12, String password) throws VerifyCertificatesInitException, VerifyCertificateException {

        // verify reports problems only by throwing, so a normal return means the certificate
        // passed; the factory is asked for its byte-based verifier, which matches the PKCS#12
        // bytes placed here.
        CertificateParameters certParams = new CertificateParameters();
        certParams.setBytesCertificatePKCS12(bytesCertificatePKCS12);
        certParams.setPasswordCertificatePKCS12(password);
        certParams.setRevocationVerify(revocationVerify);


        VerifyCertificates v = VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes, certParams);
        v.verify();

    }



}
