/*
 * Signs each XML entry of a batch with a XAdES-EPES signature that carries a policy id, a policy
 * document and a signer role, and returns one ProcessResponseSign per entry in input order. For
 * each entry, signData reads the PKCS#12 bytes and password and demands all three policy inputs.
 * It may verify the certificate through validateCertificate, then parses the XML into a DOM
 * Document, signs it with XadesEPESFESignature and serializes the signed document. A failure in
 * checking, parsing, signing or serializing becomes a failed response for that entry, and the loop
 * continues. A missing policy input throws and ends the whole call.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.firmadigital.xml.FirmaXadesEPESFE;
import co.com.garribex.firmadigital.xml.XadesEPESFESignature;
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
 * Recibe la politica de la firma, el documento de politica y el rol.
 *
 */
public class XmlXadesEPESFE extends Sign {

	/**
	 * The parent keeps the list, and the entries are then checked against XmlParameters, the type
	 * every entry is cast to in signData.
	 */
	public XmlXadesEPESFE(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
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

		// Each entry that does not throw adds exactly one response here, in the order the entries
		// were given.
		List<ProcessResponseSign> respuesta = new ArrayList<>();

        for (SignatureParameters signatureParameters : signatureParameters) {

            // These casts are outside any try, so an entry of another type or a
            // non-CertificateFromBytes certificate configuration ends the call with a
            // ClassCastException rather than a failed response.
            XmlParameters xmlParameters = (XmlParameters) signatureParameters;

    		CertificateFromBytes cc = (CertificateFromBytes) xmlParameters.getCertificateConf();
    		byte[] keyStoreSign = cc.getCertificateBytes();

    		String keyStorePwdSign = cc.getPassword();

    		String sigPolicyId = xmlParameters.getSigPolicyId();
    		byte[] policyDocumentStream = xmlParameters.getPolicyDocumentStream();
    		String role = xmlParameters.getRole();

    		// Each missing policy input throws SignException, which stops the batch and drops the
    		// responses built for earlier entries.
    		if (sigPolicyId == null || sigPolicyId.trim().isEmpty()) {
    			throw new SignException(" La politica de la firma debe ser configurada.");
    		}

    		// Only null is rejected here; an empty array passes this check, unlike the id and
    		// role, which must also be non-blank.
    		if (policyDocumentStream == null) {
    			throw new SignException(" El documento de politica de firma debe ser configurado.");
    		}

    		if (role == null || role.trim().isEmpty()) {
    			throw new SignException(" El rol de la firma debe ser configurado.");
    		}



    		try {

    			// Runs only on request and before parsing, so an entry whose certificate is
    			// rejected is never parsed or signed.
    			if (signatureParameters.isVerifyDocument()) {
  					validateCertificate(xmlParameters.getRevocationVerify(), keyStoreSign, keyStorePwdSign);
    			}

          } catch (VerifyCertificatesInitException e) {
              // A verifier that cannot start gets the fixed code "6" with the exception message; a
              // failed verification below uses the verifier's own code and description.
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
              // Any other error during the check becomes a generic "S0400" response, and the loop
              // moves to the next entry.
              respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
              continue;
  		}


    		Document xml = null;
    		try {
    			// A parse error reported as GarribexXades4jException skips the entry with
    			// "S0400".
    			xml = FirmaXadesEPESFE.getDocument(xmlParameters.getBytesToSign());
    		} catch (GarribexXades4jException e) {
    			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
      			continue;
    		} catch (Exception e) {
    			// Any other parse error is also turned into an "S0400" response, so signing never
    			// starts without a parsed document.
    			e.printStackTrace();
    			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
    			continue;
    		}


    		// Key store, password, parsed document and all three policy inputs go to the signer
    		// together.
    		XadesEPESFESignature xadesEPESFESignature = new XadesEPESFESignature(keyStoreSign, keyStorePwdSign, xml, sigPolicyId, policyDocumentStream, role);
    		Document doc = null;
    		try {
    			doc = xadesEPESFESignature.signXmlFromDocument();
    		} catch (GarribexXades4jException e) {
    			// A cause of SigningCertValidityException is answered with "S0205"; other signing
    			// errors keep the code from the exception.
    			if (e.getCause() instanceof SigningCertValidityException) {
    				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0205", e));
    				continue;
    			}
    			ProcessResponseSign processResponse = new ProcessResponseSign();
                MessageResponse messageResponse = new MessageResponse();
                processResponse.setExito(false);
                messageResponse.setCodigo(String.valueOf(e.getCodigo()));
                // When the exception has no description, the cause's message is used so the
                // response still carries a readable reason.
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
      			// Serializing the signed document gives the success payload; an error here still
      			// yields one "S0400" response for this entry.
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

		// Packs the PKCS#12 bytes, password and revocation settings for the factory's byte-based
		// verifier; verify signals problems only by throwing, so returning normally means the
		// certificate passed.
		CertificateParameters certParams = new CertificateParameters();
       certParams.setBytesCertificatePKCS12(bytesCertificatePKCS12);
       certParams.setPasswordCertificatePKCS12(password);
       certParams.setRevocationVerify(revocationVerify);


       VerifyCertificates v = VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes, certParams);
       v.verify();

	}

}
