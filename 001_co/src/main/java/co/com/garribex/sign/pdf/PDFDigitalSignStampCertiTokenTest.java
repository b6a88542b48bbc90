/*
 * Signs one PDF from the test resources through a signer that the factory builds for remote-token
 * signing, then writes each successful result back into the resources folder. Each test calls
 * setup to fill the shared path, reason, location and timestamp fields, builds a certificate, a
 * revocation checker and a remote service configuration, and wraps them with the PDF bytes in a
 * parameter list. The three tests differ only in what they add: a plain signature, a signature
 * with a timestamp, and a timestamped signature with long-term validation data.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import junit.framework.TestCase;

/**
 * Only an exception thrown during preparation or signing fails a test; a response that reports
 * failure is printed and the test still passes.
 */
public class PDFDigitalSignStampCertiTokenTest  extends TestCase{

	/**
	 * Set by each test rather than by setup, since it is the only field that depends on the test.
	 */
	private String pdf2SignPath;
	private String signReason;
	private String signLocation;
	private String pdfSignedPath;
	private String tsaURL;
	private String tsaPolicyOID;
	private String pathResources;
	private String hashAlgorithm;
	
	
	/**
	 * The lowercase name means the JUnit 3 runner does not call it before each test, so every test
	 * calls it itself before reading any field.
	 */
	public void setup(){
		
		File fileAux = new File("src/test/resources");
		
		pathResources = fileAux.getAbsolutePath();
		
		signReason = "Aprobación del Documento";
		signLocation = "Bogotá - Colombia - Empresa Ejemplo";
		
		// Output is a folder, not a file: a result at index 0 is written as dataIn/0.pdf, and
		// every test writes its first result to that same name.
		pdfSignedPath = pathResources + "/dataIn/";
		
		
		// The TSA URL, policy OID and hash algorithm are used only by the two timestamp tests,
		// which pass them to TSAProperties.
		tsaURL = "http://203.0.113.10:9233";
		tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
        
        hashAlgorithm = "SHA-256";

	}
	
	
	
/**
 * Adds no timestamp, and the service configuration gets an empty second argument.
 */
public void testFirmaValida(){
		
		setup();
		System.gc();
		
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
		
		try {
			
				CertificateConfiguration cert = new CertificateFromCertiToken("0000000001", "CERTITOKEN_PASSWORD_1",
						"70518490848093584671962680351045746561",
						"CN=AC SUBORDINADA DEMO EJEMPLO CA, OU=EJEMPLO CA - NIT 000000000 0, "
						+ "O=EJEMPLO CA - ENTIDAD DE CERTIFICACION DE PRUEBA, C=CO, ST=DISTRITO EJEMPLO, L=CIUDAD EJEMPLO, STREET=CALLE EJEMPLO 1");
			
				  // Revocation is checked in CRL_ONLY mode, with the keystore path set on the next
				  // call rather than through the constructor.
				  RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY", null, "c:/crl/crl", null);
			
			
				revocationVerify.setKeyStorePath(pathResources+ "/keystore/Keystore");
			
			
		    CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("http://192.168.185.38:38090/sign","");
				
				
				// This sets how many parameter sets go into one signing call; each pass reads the
				// PDF from disk again, so every entry holds its own bytes.
				int cantidad = 1;
				
				ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
				
				for (int i = 0; i < cantidad; i++) {

					PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), revocationVerify, cert, certiTokenConf);
					signParameters.setInformation(signReason, signLocation);
					signParameters.setVerifyDocument(true);
					signParameters.setCertiToken(true);
					lista.add(signParameters);
					
				}
						
				// The factory picks the signer from its PDFCertiToken constant, and the whole list
				// is signed by the single signData call.
				Sign s = SignFactory.getSigner(SignFactory.PDFCertiToken, lista);
				
				List<ProcessResponseSign> listaR = s.signData();
				
				
				System.out.println("-- started " +Calendar.getInstance().getTime());
				
				// The index starts at -1 and is raised before use, so the first response is
				// numbered 0 and names the first output file.
				int i = -1;
				
				for (ProcessResponseSign pp : listaR) {
					i++;
					System.out.println(pp.isExito() + "");
					if (pp.isExito()) {

						// ========= Resultado =========//

						System.out.println(pdfSignedPath + i + ".pdf");
						// Guardando archivo firmado

						UtilsSign.saveSignedFile(pdfSignedPath + i + ".pdf", pp.getResultado());

					} else {

						// A failed response is reported only through its code and message pairs;
						// nothing is saved for it.
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo() + " " + mm.getMensaje());

						}

					}
					
				}
						
		} catch (Exception e) {
			
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			// Turns any exception into a JUnit failure that carries the exception text.
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		} 
		
	}
	
/**
 * Same flow as testFirmaValida, except that each parameter set also carries timestamp settings.
 */
public void testFirmaValidaStamp(){
	
	setup();
	System.gc();
	
	pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
	
	try {
		
			CertificateConfiguration cert = new CertificateFromCertiToken("0000000001", "CERTITOKEN_PASSWORD_1",
					"70518490848093584671962680351045746561",
					"CN=AC SUBORDINADA DEMO EJEMPLO CA, OU=EJEMPLO CA - NIT 000000000 0, "
					+ "O=EJEMPLO CA - ENTIDAD DE CERTIFICACION DE PRUEBA, C=CO, ST=DISTRITO EJEMPLO, L=CIUDAD EJEMPLO, STREET=CALLE EJEMPLO 1");
		
			 RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY", null, "c:/crl/crl", null);

			revocationVerify.setKeyStorePath(pathResources+ "/keystore/Keystore");
			
			// The TSA is reached with user and password authentication, combined with the URL,
			// policy and hash from setup.
			TSAAuthentication autenticacion = new TSAUserPassAuthentication("TSA_USER", "TSA_PASSWORD");
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("http://192.168.185.38:38090/sign","");
			
			
			int cantidad = 1;
			
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			
			for (int i = 0; i < cantidad; i++) {

				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), revocationVerify, cert, certiTokenConf);
				signParameters.setInformation(signReason, signLocation);
				// Timestamp settings are set after the reason and location and before verification
				// is switched on, the same order the other tests use.
				signParameters.setTimeStampSettings(tsaProperties);
				
				signParameters.setVerifyDocument(true);
				signParameters.setCertiToken(true);
				lista.add(signParameters);
				
			}
					
			Sign s = SignFactory.getSigner(SignFactory.PDFCertiToken, lista);
			
			List<ProcessResponseSign> listaR = s.signData();
			
			
			System.out.println("-- started " +Calendar.getInstance().getTime());
			
			int i = -1;
			
			for (ProcessResponseSign pp : listaR) {
				i++;
				System.out.println(pp.isExito() + "");
				if (pp.isExito()) {

					// ========= Resultado =========//

					System.out.println(pdfSignedPath + i + ".pdf");
					// Guardando archivo firmado

					UtilsSign.saveSignedFile(pdfSignedPath + i + ".pdf", pp.getResultado());

				} else {

					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());

					}

				}
				
			}
					
	} catch (Exception e) {
		
		e.printStackTrace();
		System.out.println("testFirmaValida: " + e.toString());
		fail("Problemas Firmado el documento en formato PDF - " + e.toString());
	} 
	
}

/**
 * Uses a second certificate and fills both arguments of the service configuration, and adds
 * long-term validation on top of the timestamp.
 */
public void testFirmaValidaStampLTV(){
	
	setup();
	System.gc();
	
	pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
	
	try {
		
			CertificateConfiguration cert = new CertificateFromCertiToken("0000000002", "CERTITOKEN_PASSWORD_2",
					"249170689101826916909790657316856950",
					"CN=AC SUBORDINADA DEMO EJEMPLO CA, OU=EJEMPLO CA - NIT 000000000 0, "
					+ "O=EJEMPLO CA - ENTIDAD DE CERTIFICACION DE PRUEBA, C=CO, ST=DISTRITO EJEMPLO, L=CIUDAD EJEMPLO, STREET=CALLE EJEMPLO 1");
		
			 RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY", null, "c:/crl/crl", null);

			revocationVerify.setKeyStorePath(pathResources+ "/keystore/Keystore");
			
			TSAAuthentication autenticacion = new TSAUserPassAuthentication("TSA_USER", "TSA_PASSWORD");
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("http://192.168.185.38:38090/sign","http://192.168.158.138:38080/certificate/list");
			
			
			int cantidad = 1;
			
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			
			for (int i = 0; i < cantidad; i++) {

				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), revocationVerify, cert, certiTokenConf);
				signParameters.setInformation(signReason, signLocation);
				signParameters.setTimeStampSettings(tsaProperties);
								
				String pathTimeStamps = pathResources+"/TSAs/"; 
				// Long-term validation is handed the timestamp folder, the same TSA properties and
				// the same revocation checker that the signature itself uses.
				signParameters.setLtv(pathTimeStamps, tsaProperties, revocationVerify);
				
				signParameters.setVerifyDocument(true);
				signParameters.setCertiToken(true);
				lista.add(signParameters);
				
			}
					
			Sign s = SignFactory.getSigner(SignFactory.PDFCertiToken, lista);
			
			List<ProcessResponseSign> listaR = s.signData();
			
			
			System.out.println("-- started " +Calendar.getInstance().getTime());
			
			int i = -1;
			
			// The results are handled just as in the other two tests, so a successful run replaces
			// the 0.pdf written by an earlier test.
			for (ProcessResponseSign pp : listaR) {
				i++;
				System.out.println(pp.isExito() + "");
				if (pp.isExito()) {

					// ========= Resultado =========//

					System.out.println(pdfSignedPath + i + ".pdf");
					// Guardando archivo firmado

					UtilsSign.saveSignedFile(pdfSignedPath + i + ".pdf", pp.getResultado());

				} else {

					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());

					}

				}
				
			}
					
	} catch (Exception e) {
		
		// The message here uses the first test's name, so check the stack trace above it to see
		// which test failed.
		e.printStackTrace();
		System.out.println("testFirmaValida: " + e.toString());
		fail("Problemas Firmado el documento en formato PDF - " + e.toString());
	} 
	
}

}
