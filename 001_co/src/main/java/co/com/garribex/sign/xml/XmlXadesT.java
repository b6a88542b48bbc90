/*
 * Signs a batch of XML documents with XAdES-T and returns one ProcessResponseSign per parameter
 * set, in input order. For each item, signData first checks the signing certificate if the item
 * asks for it. It then takes the TSA certificate when the TSA authenticates by certificate, parses
 * the XML bytes into a DOM and signs it through XadesTSignature. Finally it serializes the result
 * together with the stamp date. A failure at any step records a failed response with a code and
 * moves on to the next item, so every item adds exactly one entry.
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

public class XmlXadesT extends Sign {

    public XmlXadesT(final ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
        super(signatureParameters);
		// Every parameter is checked against XmlParameters here, and the casts in signData depend
		// on that check.
		validateClassAndParameters(XmlParameters.class);
	}

    @Override
    public List<ProcessResponseSign> signData() {
		List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
		Document doc = null;
        XadesTSignature xadesTSignature;
		byte[] keyStoreStamp = null;
		String keyStorePwdStamp = null;
		boolean signTsq;
        
		for (SignatureParameters signatureParameters : this.signatureParameters) {
			// Reset for each item, and set to true only when this item's TSA uses certificate
			// authentication.
			signTsq = false;
			XmlParameters xmlParameters = (XmlParameters)signatureParameters;
			// The signing keystore must come as raw PKCS12 bytes, which only CertificateFromBytes
			// supplies here.
			CertificateFromBytes cc = (CertificateFromBytes)xmlParameters.getCertificateConf();
			TSAAuthentication tsa = xmlParameters.getTsaProperties().getAuthentication();
			byte[] keyStoreSign = cc.getCertificateBytes();
			String keyStorePwdSign = cc.getPassword();
			try {
				// Revocation and certificate checks run only when the item requests verification;
				// otherwise signing proceeds directly.
				if (signatureParameters.isVerifyDocument()) {
					validateCertificate(xmlParameters.getRevocationVerify(), keyStoreSign, keyStorePwdSign);
				}
			} catch (VerifyCertificatesInitException e) {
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
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
				continue;
			}
			// With certificate authentication, the TSA certificate bytes and password become the
			// stamping keystore passed to XadesTSignature.
			if(tsa instanceof TSACertAuthentication){
				keyStoreStamp = ((TSACertAuthentication)tsa).getCertificateBytes();
				keyStorePwdStamp = ((TSACertAuthentication)tsa).getPasswordCertificate();
				signTsq = true;
			}			
			
			// Cleared so that a failed parse leaves nothing from the previous item in doc.
			doc = null;
			try {
				doc = FirmaXadesT.getDocument(xmlParameters.getBytesToSign());
			} catch (GarribexXades4jException e) {
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
				continue;
			} catch (Exception e) {
				e.printStackTrace();
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
				continue;
			}
			String tagToSign = xmlParameters.getTagToSign();
			String urlTsa = xmlParameters.getTsaProperties().getURL();
			xadesTSignature = new XadesTSignature(keyStoreSign, keyStorePwdSign, keyStoreStamp, 
					keyStorePwdStamp, doc, tagToSign, urlTsa, signTsq);
			 // doc is reused for the signed result, so it is cleared before signing.
			 doc = null; 
			try {
				doc = xadesTSignature.signXmlFromDocument();
			} catch (GarribexXades4jException e) {
				// A signing certificate that is outside its validity period is reported as S0205.
				if(e.getCause() instanceof SigningCertValidityException){
					respuesta.add(ProcessResponseSign.getBadProcessResponse("S0205", e));
					continue;
				}else{
					ProcessResponseSign processResponse = new ProcessResponseSign();
					MessageResponse messageResponse = new MessageResponse();
					processResponse.setExito(false);
					messageResponse.setCodigo(String.valueOf(e.getCodigo()));
					
					// When the library exception has no description, the message of its cause is
					// used instead.
					if(e.getDescripcion()==null){
						messageResponse.setMensaje(e.getCause().getMessage());
					}else{
						messageResponse.setMensaje(e.getDescripcion());
					}
					messageResponse.setTrace(SignException.getStackTrace(e));
					processResponse.addMessage(messageResponse);
					respuesta.add(processResponse);
					continue;
				}
			}catch (Exception e){
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
				continue;
			}
			// The signed DOM is serialized to bytes and returned with the stamp date; a
			// serialization failure still yields one failed entry for the item.
			try {
				respuesta.add(
						new ProcessResponseSign(
								OS.outputDocumentByte(doc), xadesTSignature.getStampDate(), true
								)
				);
			} catch (Exception e) {
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));				
			}
		}
		return respuesta;
	}
	
    /**
	 * Valida un certificado en formato PKCS12
	 * @param revocationVerify objeto que indica validación realizada en el proceso de verificación de la revocación del certificado
	 * @param bytesCertificatePKCS12 bytes[] contenido de un certificado en formato PKCS12
	 * @param password password del certificado
	 * @throws VerifyCertificatesInitException
	 * @throws VerifyCertificateException
	 */
	public static void validateCertificate(RevocationVerify revocationVerify, byte[] bytesCertificatePKCS12, String password)
			throws VerifyCertificatesInitException, VerifyCertificateException{
		// The PKCS12 bytes, their password and the revocation policy together form the input for
		// the verifier.
		CertificateParameters certParams = new CertificateParameters();
		certParams.setBytesCertificatePKCS12(bytesCertificatePKCS12);
		certParams.setPasswordCertificatePKCS12(password);
		certParams.setRevocationVerify(revocationVerify);
		// The factory selects the verifier for certificates given as file bytes; verify returns
		// normally on success and throws either declared exception on failure.
		VerifyCertificates v = VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes, certParams);
		v.verify();
	}
}
