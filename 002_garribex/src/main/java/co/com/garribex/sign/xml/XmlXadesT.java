/*
 * Signs each XML entry of a batch with a XAdES-T signature, which adds a time stamp from a TSA,
 * and returns one ProcessResponseSign per entry in input order. For each entry, signData reads the
 * signing PKCS#12 bytes and password and the entry's TSA settings. It may verify the certificate
 * through validateCertificate, then parses the XML and hands both key stores, the tag to sign and
 * the TSA URL to XadesTSignature. Errors in checking, signing or serializing become a failed
 * response for that entry, and the loop continues. A successful response also carries the stamp
 * date. Unlike the EPES signers, no policy input is required.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.firmadigital.xml.FirmaXadesT;
import co.com.garribex.firmadigital.xml.XadesTSignature;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.xml.xades.xades4j.production.SigningCertValidityException;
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

public class XmlXadesT extends Sign {

	/**
	 * After the parent stores the list, the entries are checked against XmlParameters, the type
	 * signData casts every entry to.
	 */
	public XmlXadesT(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		super(signatureParameters);
		validateClassAndParameters(XmlParameters.class);
	}

	/**
	 * Permite firmar un Documento
	 * XML File
	 * ByteData, realiza a tribves de un timpStamp
	 */
	 @Override
	 public List<ProcessResponseSign> signData() {

			// Each entry that does not throw contributes exactly one response, kept in input
			// order.
			List<ProcessResponseSign> respuesta = new ArrayList<>();

			byte[] keyStoreStamp = null;
			String keyStorePwdStamp = null;

	        for (SignatureParameters signatureParameters : signatureParameters) {

	        	// Reset to false for every entry; it becomes true only when the entry's TSA
	        	// authentication is certificate-based.
	        	boolean signTsq = false; // No realiza el TSQ

	            XmlParameters xmlParameters = (XmlParameters) signatureParameters;

	    		CertificateFromBytes cc = (CertificateFromBytes) xmlParameters.getCertificateConf();
	    		// The TSA properties are read outside any try, so an entry without them, or of a
	    		// type other than XmlParameters, ends the call with an exception instead of a
	    		// failed response.
	    		TSAAuthentication tsa = xmlParameters.getTsaProperties().getAuthentication();

	    		byte[] keyStoreSign = cc.getCertificateBytes();
	    		String keyStorePwdSign = cc.getPassword();

	            try {

	    			// The certificate check happens only on request and before the stamp
	    			// credentials are read or the XML is parsed, so a rejected certificate never
	    			// reaches the TSA.
	    			if (signatureParameters.isVerifyDocument()) {
	  					validateCertificate(xmlParameters.getRevocationVerify(), keyStoreSign, keyStorePwdSign);
	    			}

	              } catch (VerifyCertificatesInitException e) {
	                  // A verifier that cannot start is reported with the fixed code "6" and the
	                  // exception message; verification failures below keep the verifier's code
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
	                  // Any other error while checking yields a generic "S0400" response for this
	                  // entry.
	                  respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
	                  continue;
	      		}


	    		// Certificate-based TSA authentication supplies a second key store and password
	    		// for the time-stamp request and sets signTsq; other authentication types leave
	    		// signTsq false.
	    		if (tsa instanceof TSACertAuthentication) {
	    			keyStoreStamp = ((TSACertAuthentication) tsa).getCertificateBytes();
	        		keyStorePwdStamp = ((TSACertAuthentication) tsa).getPasswordCertificate();
	        		signTsq = true; // realiza el TSQ
	    		}

	    		Document xml = null;
	    		try {
	    			// A parse error reported as GarribexXades4jException skips the entry with
	    			// "S0400".
	    			xml = FirmaXadesT.getDocument(xmlParameters.getBytesToSign());
	    		} catch (GarribexXades4jException e) {
	    			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
	    			continue;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}


	    		// The tag to sign and the TSA URL come from the entry and go unchanged to the
	    		// signer.
	    		String tagToSign = xmlParameters.getTagToSign();
	    		String urlTsa = xmlParameters.getTsaProperties().getURL();

	    		// The signer receives both key stores: the signing pair first, then the stamp
	    		// pair, followed by the document, tag, URL and flag.
	    		XadesTSignature xadesTSignature = new XadesTSignature(keyStoreSign, keyStorePwdSign, keyStoreStamp, keyStorePwdStamp, xml, tagToSign, urlTsa, signTsq);
	    		Document doc = null;
	    		try {
	    			doc = xadesTSignature.signXmlFromDocument();
	    		} catch (GarribexXades4jException e) {
	    			// A cause of SigningCertValidityException is reported as "S0205"; other
	    			// signing failures keep the exception's own code.
	    			if (e.getCause() instanceof SigningCertValidityException) {
	    				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0205", e));
	    				continue;
	    			}
	    			ProcessResponseSign processResponse = new ProcessResponseSign();
	                MessageResponse messageResponse = new MessageResponse();
	                processResponse.setExito(false);
	                messageResponse.setCodigo(String.valueOf(e.getCodigo()));
	                // With no description, the message comes from the cause, so the failed
	                // response still explains what went wrong.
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
	    			// The success response holds the serialized document, the stamp date read back
	    			// from the signer after signing, and the flag true; a serialization error
	    			// gives "S0400" instead.
	    			respuesta.add(new ProcessResponseSign(OS.outputDocumentByte(doc), xadesTSignature.getStampDate(), true));
	    		} catch (Exception e) {
	                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
	    		}

	        }

			return respuesta;

		}

	    /**
	     * Builds verifier parameters from the PKCS#12 bytes, password and revocation settings and
	     * asks the factory for its byte-based verifier; verify signals problems only by throwing,
	     * so a normal return means the certificate passed.
	     */
	    public static void validateCertificate(RevocationVerify revocationVerify, byte[] bytesCertificatePKCS12, String password) throws VerifyCertificatesInitException, VerifyCertificateException {

	        CertificateParameters certParams = new CertificateParameters();
	        certParams.setBytesCertificatePKCS12(bytesCertificatePKCS12);
	        certParams.setPasswordCertificatePKCS12(password);
	        certParams.setRevocationVerify(revocationVerify);

	        VerifyCertificates v = VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes, certParams);
	        v.verify();

	    }


}
