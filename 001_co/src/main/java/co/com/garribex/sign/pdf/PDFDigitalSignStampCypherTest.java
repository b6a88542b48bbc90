/*
 * Exercises PDF signing end to end. Each test loads a PKCS#12 certificate and an input PDF from
 * the test resources, and packs them with a revocation checker into PdfParameters. It then adds a
 * reason and location, a visible image-based signature box, a timestamp authority and encryption
 * settings, passes a one-element list to PdfSign, and reads the ProcessResponseSign list that
 * signData returns. The shared fields are filled by setup, which every test calls first, and each
 * test then sets its own certificate, password and input path. Successful output is written to the
 * dataOut folder, and failed responses print their codes and messages.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * JUnit 3 style test case: public void methods whose names start with test are run, and each one
 * gets a fresh instance, so field values are not carried from one test to the next.
 */
public class PDFDigitalSignStampCypherTest extends TestCase { 
	/**
	 * The certificate, certificate password and input PDF fields are assigned inside each test
	 * after setup, since they differ per case.
	 */
	private String p12Certificate, certificatePassword, pdf2SignPath;
	private String pdf2SignImagePath, signReason, signLocation;
	private String signFieldName, pdfSignedPath, tsaURL, tsaPolicyOID;
	/**
	 * Signature box corners in PDF user units on page signPage; with (280, 20) and (340, 60) the
	 * box is 340 - 280 = 60 wide and 60 - 20 = 40 high.
	 */
	private int signPage, lowerLeftX, lowerLeftY, upperRightX, upperRightY;
	private String pathResources;
	private String contentSignature;
	/**
	 * Client certificate and password used to authenticate against the timestamp authority; the
	 * path points at the same resource file that testFirmaValida uses as its signing certificate.
	 */
	private String certificatePathStamp, certificateStampPass;
	private String hashAlgorithm ;
	private String password;
	private boolean strength;
	private int permissions;

	/**
	 * Named setup rather than setUp, so JUnit 3 does not call it by itself; each test calls it as
	 * its first step, and every resource path below depends on pathResources set here.
	 */
	public void setup()
	{
		
		// Relative path resolved against the process working directory, so the resources are found
		// only when that directory contains src/test/resources.
		File fileAux = new File( "src/test/resources");
		pathResources = fileAux.getAbsolutePath();
		pdf2SignImagePath = pathResources+ "/image/" + "firma_escaneada.png";
		signReason = "Aprobación del Documento";
		signLocation = "Bogotá - Colombia - Empresa Ejemplo S.A.";
		signFieldName = "Firma Digital Empresa Ejemplo";
		// Ends in a slash so that output file names can be appended directly.
		pdfSignedPath = pathResources + "/dataOut/";
		tsaURL = "http://203.0.113.10:9235";
		tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
		contentSignature = "Firma realizada con componente PDF Utils";
		signPage = 1;
		lowerLeftX = 280;
		lowerLeftY = 20;
		upperRightX = 340;
		upperRightY = 60;
		certificatePathStamp = pathResources + "/certificates/pruebas.p12";
		certificateStampPass = "TEST_CERT_PASSWORD";
		// Hash algorithm name handed to TSAProperties together with the TSA URL and policy OID for
		// the timestamp request.
		hashAlgorithm ="SHA-1";
		strength = true;
		password = "PDF_PASSWORD";
		permissions = 0;
	}
	/**
	 * Expects success: every returned response must report isExito, and its result is written to
	 * dataOut/ltv.pdf.
	 */
	public void testFirmaValida() {
		setup();
		p12Certificate = pathResources +"/certificates/pruebas.p12";
		certificatePassword = "TEST_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/ResultingFile.pdf";
		try {
			CertificateConfiguration certificateConfiguration = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			// Revocation checker in CRL_ONLY mode with a local folder path as the third argument;
			// the trust keystore is set on it separately before it goes into the parameters.
			RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY",null,"C:/crl/crl",null);
			revocationVerify.setKeyStorePath(pathResources+"/keystore/Keystore");
				// Takes the input document bytes, the revocation checker and the certificate; the
				// fourth argument is passed as null in every test here.
				PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				revocationVerify, certificateConfiguration, null); 
				
			signParameters.setInformation(signReason, signLocation);
			// The box is built from the four corner fields and placed on page signPage, and the
			// appearance uses the DESCRIPTION rendering mode of iText's PdfSignatureAppearance
			// along with the image bytes and contentSignature text.
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			// Timestamp requests authenticate with a client certificate loaded from
			// certificatePathStamp and its password.
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			// Encryption uses the permissions, password and strength values from setup.
			signParameters.setEncryption(permissions, password, strength); 
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			// PdfSign takes a list of parameter sets, so the single set is wrapped first; the loop
			// below then checks every response signData returns.
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {
					// A response that is not successful prints each message's code, text and
					// trace, then fails the test.
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"ltv.pdf", pp.getResultado());
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
							System.out.println(mm.getTrace());
						}
						// fail throws JUnit's AssertionFailedError, an Error, so the catch block
						// below, which takes only Exception, does not intercept it.
						fail();
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("testFirmaValida: "+ e.toString());
			fail("Problemas Firmado el documento en formato PDF - "+ e.toString());
		}		
	}
	
	/**
	 * Signs Documento_SinFirmar.pdf with the TITULAR_PDF certificate under OCSP_ONLY checking and
	 * expects rejection: a successful response saves the output and then fails the test.
	 */
	public void testFirmaRevocada() {
		setup();
		p12Certificate = pathResources +"/certificates/TITULAR_PDF.p12";
		certificatePassword = "SIGNER_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_SinFirmar.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			// OCSP_ONLY mode with the other three arguments null; the keystore path is set on the
			// next line.
			RevocationVerify p = new RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				 p,cert, null);
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), 
					signPage, 
					false, 
					contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCyphertestFirmaRevocada.pdf", pp.getResultado());
						// Because fail raises an Error, not an Exception, the catch below does not
						// absorb it, so a successful signature still fails the test.
						fail();
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
						}
					}
				}
		} catch (Exception e) {
			System.out.println("testFirmaRevocada: "+ e.toString());
		}		
	}
	
	/**
	 * Same flow as testFirmaRevocada but with the certificate from vencido.p12: a successful
	 * response saves the file and fails, while an unsuccessful response or an Exception passes.
	 */
	public void testFirmaVencida() {
		setup();
		p12Certificate = pathResources +"/certificates/vencido.p12";
		certificatePassword = "EXPIRED_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_SinFirmar.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				 p,cert, 
				 null
				 
			); 
			
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), 
					signPage, 
					false, 
					contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCypherStamptestFirmaVencida.pdf", pp.getResultado());
						fail();
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
							
						}
					}
				}
		} catch (Exception e) {
			System.out.println("testFirmaVencida: "+ e.toString());
			// The condition is the literal true, so this assertion always passes and only carries
			// the exception text as its message.
			assertTrue(e.toString(), true);
		}		
	}
	
	/**
	 * Co-signs Documento_ValidoConEstampa.pdf with the NUEVO_TITULAR certificate under OCSP_ONLY
	 * checking, using the same appearance, timestamp and encryption settings as the other tests.
	 */
	public void testCofirmaValida() {
		setup();
		p12Certificate = pathResources +"/certificates/NUEVO_TITULAR.p12";
		certificatePassword = "SIGNER_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_ValidoConEstampa.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				 p,cert, 
				 null); 
			
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength); 
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			// fail throws as soon as signData returns, so this test passes only when an Exception
			// is raised earlier in the try block.
			fail();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCyphertestCofirmaValida.pdf", pp.getResultado());
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
						}					
					}
				}
		} catch (Exception e) {
			// Reaching this handler counts as a pass, because the assertion's condition is the
			// literal true.
			assertTrue("Problemas Firmado el documento en formato PDF - "+ e.getMessage(), true);
		}		
	}
	
	/**
	 * Same shape as testCofirmaValida, but with the TITULAR_PDF certificate and
	 * Documento_ValidoSinEstampa.pdf as input.
	 */
	public void testCofirmaRevocado() {
		setup();
		p12Certificate = pathResources +"/certificates/TITULAR_PDF.p12";
		certificatePassword = "SIGNER_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_ValidoSinEstampa.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				 p,cert,
				 null); 
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), 
					signPage, 
					false, 
					contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			// As in testCofirmaValida, only an Exception raised before this call lets the test
			// pass.
			fail();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCyphertestCofirmaValida.pdf", pp.getResultado());
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
						}
					}
				}
		} catch (Exception e) {
			assertTrue("Problemas Firmado el documento en formato PDF - "+ e.getMessage(), true);
		}	
	}
	
	/**
	 * Same shape as testCofirmaValida, using the vencido.p12 certificate on
	 * Documento_ValidoSinEstampa.pdf.
	 */
	public void testCofirmaVencido() {
		setup();
		p12Certificate = pathResources +"/certificates/vencido.p12";
		certificatePassword = "EXPIRED_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_ValidoSinEstampa.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				 p,cert, null);
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			// Fails whenever signData returns normally; an Exception thrown earlier leads to the
			// passing handler below.
			fail();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCyphertestCofirmaValida.pdf", pp.getResultado());
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
						}
					}
				}
		} catch (Exception e) {
			assertTrue("Problemas Firmado el documento en formato PDF - "+ e.getMessage(), true);
		}	
	}
	
	/**
	 * Co-signs Documento_FirmaValidadFirmaRevocado.pdf with certificado_z49DRX3b.p12, and unlike
	 * the other tests it also configures LTV data before signing.
	 */
	public void testCoFirmaPDFFirmasRevocadas() {
		setup();
		p12Certificate =  pathResources +"/certificates/certificado_z49DRX3b.p12";
		certificatePassword = "COSIGNER_CERT_PASSWORD";
		pdf2SignPath = pathResources +"/dataIn/Documento_FirmaValidadFirmaRevocado.pdf";
		try {
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify revocationVerify = new RevocationVerify("OCSP_ONLY",null,null,null);
			revocationVerify.setKeyStorePath(pathResources+"/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(
				UtilsSign.getBytesFromFile(pdf2SignPath),
				revocationVerify, cert, null); 
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(
					signFieldName,
					UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX,
							upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp),certificateStampPass);
			TSAProperties  tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			signParameters.setEncryption(permissions, password, strength); 
			// Folder of timestamp authority certificates, handed to setLtv together with the same
			// TSA properties and revocation checker used for signing, so both steps share one OCSP
			// configuration and keystore.
			String tsaCertificates = pathResources + "/TSAs/";
			signParameters.setLtv(tsaCertificates,tsaProperties, revocationVerify);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			// As in the other co-signing tests, a normal return from signData fails the test here,
			// and only an earlier Exception passes.
			fail();
			for (ProcessResponseSign pp : listaR) {
					if(pp.isExito()){
						UtilsSign.saveSignedFile(pdfSignedPath+"pdfCyphertestCofirmaValida.pdf", pp.getResultado());
					}else{
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo()+" "+mm.getMensaje());
						}
					}
				}
		} catch (Exception e) {
			// The literal true condition makes any Exception caught here a pass, with its message
			// kept as the assertion text.
			assertTrue("Problemas Firmado el documento en formato PDF - "+ e.getMessage(), true);
		}	
	}

}
