/*
 * Verifies the signatures in a PDF test file. First it configures a keystore folder with six CA
 * certificates, each read from disk as a byte array. It then builds SignParameters from the PDF
 * bytes and an OCSP_ONLY revocation setup with a responder address, a local CRL folder and a
 * keystore path. A PDF verifier from the factory runs verifyDocument. On success it prints each
 * signer subject, and otherwise it prints each message code and text. Any exception inside the try
 * fails the test with one fixed message.
 */
package co.com.garribex.test.pdf;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Class CopyOfVerifyPDFTest.
 */
public class CopyOfVerifyPDFTest {
	
	/**
	 * Test certificados.
	 *
	 * @throws Exception the exception
	 */

	@Test
	public void testCertificados() throws Exception {
		
		// The keystore folder path is passed together with the CA list to the static
		// configureKeyStore call below.
		String path = "C:/KeyStorePedro/";

		ArrayList<byte[]> certificadosCA = new ArrayList<>();
		
		String pathResources1 = "C:/Users/pedro.gomez/workspace/CrearKeyStore";
		
		// These reads happen before the try, so any exception they raise leaves through the
		// method's throws clause and not through the Assert.fail handlers.
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/CARoot.cer"));
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/CASubordinada.cer"));
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/ROOTDEMO.cer"));
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/INTDEMO.cer"));
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/CARootGSE.cer"));
		certificadosCA.add(Util.getBytesFromFile(pathResources1+"/CASubordinadaGSE.cer"));
		
		// configureKeyStore is a static call made before any verifier exists; it takes the folder
		// path and all six certificates in the order they were added.
		VerifySign.configureKeyStore(path, certificadosCA);
		
		//Leer ruta de los recursos de prueba.
		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();
		
		String archivoFirmado = pathResources+"/PDF/PruebaPDF-Revocado.pdf";
		
		try {
			
			// Start of date for revocation
	         GregorianCalendar startDate = new GregorianCalendar();
	         
	         // Path for folder with CRLs
	         String crlPath = "C:/Users/pedro.gomez/Documents/NetBeansProjects/VerifyWebService/CRL/";
	         
	         // Revocation validation type
	         RevocationVerify revocation = new RevocationVerify("OCSP_ONLY",
	                             startDate, crlPath, "http://ocsp.ca.example");
	         
	         // Keystore for CRL server OCSP
	         revocation.setKeyStorePath("C:/KeyStore/CAKeyStoreLUSI_ISP");

	         // The revocation setup is attached first, then the document bytes; both are set
	         // before the factory is called.
	         SignParameters signParameters = new SignParameters();
	         
	         // Asign revocation options
	         signParameters.setRevocationValidation(revocation);
	         // The PDF is read inside the try, so an IOException here fails the test with the
	         // shared message.
	         signParameters.setDocumentSigned(Util.getBytesFromFile(archivoFirmado));
			
//			Create instance to verify.
			VerifySign v = VerifySignFactory.getVerifier(VerifySignFactory.PDFFile,
					signParameters);
			
			//Call method to verify document.
			ProcessResponseVerify processResponseVerify = null;
			
			// true is the single flag passed to verifyDocument, and the response's isExito value
			// picks which branch prints.
			processResponseVerify = v.verifyDocument(true);
			if (processResponseVerify.isExito()) {
				System.out.println("Verificación exitosa");
				System.out.println("Firmantes");
				// getFirmantes is read only on the success branch, and each entry is printed as a
				// subject string.
				for (String subject : processResponseVerify.getFirmantes()) {
					System.out.println(subject);
				}
			}
			else {
				System.out.println("Verificación no exitosa");
				// Each MessageResponse prints its code and message on two lines, with a newline
				// inside the string.
				for (MessageResponse messageResponse : processResponseVerify.getMessageResponse()) {
					System.out.println("Código: " + messageResponse.getCodigo() + "\nMensaje: " + messageResponse.getMensaje());
				}
				
				// The blank line only ends the failure listing on the console.
				System.out.println();
			}

			//Get signers of document.
			v.getSigners();

		} catch (VerifySingException e) {
			System.out.println(e.getMessage());
			// All three handlers fail with this same text, so the cause can be told apart only by
			// the output printed just before it.
			Assert.fail("El Documento tiene firmas invalidas");
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail("El Documento tiene firmas invalidas");
		} catch (Exception e) {
			// This handler is last because Exception would otherwise catch the two narrower types
			// first.
			e.printStackTrace();
			Assert.fail("El Documento tiene firmas invalidas");
		}

	}
}
