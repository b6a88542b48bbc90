/*
 * Verifies the signatures in a PDF from the test resources, then lists every signer the verifier
 * reports. It sets the document bytes and a CRL_ONLY revocation setup with a null start date, a
 * local CRL folder and a resource keystore path. The PDF verifier comes from the factory.
 * verifyDocument runs in an inner try that only prints what it catches, so getSigners still runs
 * even when verification throws. For each signer it prints the signer DN, an optional timestamp
 * and the signing date. Exceptions outside the inner try fail the test.
 */
package co.com.garribex.test.pdf;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Class VerifyPDFTest.
 */
public class VerifyPDFTest {
	
	/**
	 * Test certificados.
	 *
	 * @throws Exception the exception
	 */


	@Test
	public void testCertificados() throws Exception {
		
		//Leer ruta de los recursos de prueba.
		File fileAux = new File ("src/test/resources");
		// Relative to the working directory; the test expects to start from the folder that holds
		// src/test/resources.
		String pathResources = fileAux.getAbsolutePath();
		
		String archivoFirmado = pathResources+"/pdf/Documento_SinFirmar.pdf";
		
		try {
			
			SignParameters signParameters = new SignParameters();
			signParameters.setDocumentSigned(Util.getBytesFromFile(archivoFirmado));
			
			// Unlike the other tests, this one passes null as the start date instead of a
			// GregorianCalendar.
			RevocationVerify revocation = new RevocationVerify("CRL_ONLY",
	                 null, "C:/crl/crl", null);
			
			// The keystore path points into the test resources, and it is set before the
			// revocation object is attached to the parameters.
			revocation.setKeyStorePath(pathResources+"/keystore/Keystore");
			
			signParameters.setRevocationValidation(revocation);		
			
//			Create instance to verify.
			VerifySign v = VerifySignFactory.getVerifier(VerifySignFactory.PDFFile,
					signParameters);
			
			//Call method to verify document.
			try{
				
				// A failure response does not end the test; it only prints each message's code and
				// text.
				ProcessResponse processResponse = v.verifyDocument(true);
				if (!processResponse.isExito()) {
					System.out.println("Verificaciï¿½n no exitosa");
					for (MessageResponse i : processResponse.getMessageResponse()) {
						System.out.println(i.getCodigo());
						System.out.println(i.getMensaje());
					}
				}
				else {
					System.out.println("Verificaciï¿½n exitosa");
				}
			}
			catch(Exception e){
				// Any exception from verifyDocument stops here, so the signer listing below still
				// runs.
				e.printStackTrace();
			}

			//Get signers of document.
			LinkedHashMap<String, Certificate> a = v.getSigners();
			
			System.out.println("-----------Firmas Validas-----------");
			// The keys are used only to look entries up again; a LinkedHashMap keeps insertion
			// order, so signers print in the order getSigners filled the map.
			for(String key:a.keySet()){
				System.out.println("--------------------------------");
				System.out.println("*"+a.get(key).getSignerInfo().getSignerDN());
				// The stamp line is printed only for entries that report isTimeStamped, while the
				// signing date line is printed for every entry.
				if(a.get(key).isTimeStamped()){
					System.out.println("*Estampa: "+a.get(key).getTimeStamp());
				}
				System.out.println(" *Firma: "+a.get(key).getSignerInfo().getSignDate());
			}

		} catch (VerifySingException e) {
			System.out.println(e.getMessage());
			// This handler and the IOException handler both use a fixed failure text.
			Assert.fail("El Documento tiene firmas invalidas");
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail("El Documento tiene firmas invalidas");
		} catch (Exception e) {
			// Any other exception fails the test as well.
			e.printStackTrace();
			// This handler takes its failure text from the exception's own message.
			Assert.fail(e.getMessage());
		}

	}
}
