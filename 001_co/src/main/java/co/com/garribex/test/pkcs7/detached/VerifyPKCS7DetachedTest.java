package co.com.garribex.test.pkcs7.detached;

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
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test de verificación de documentos PKCS7 detached.
 */
public class VerifyPKCS7DetachedTest {
	
	
	
	/**
	 * Test de verificación de un documento PKCS7 Detached.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCertificados() throws Exception {

		// The relative path resolves against the JVM working directory, so the test must run from
		// the project root.
		File fileAux = new File("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();
		
		//Se define la ruta del documento firmado
		String path = pathResources + "/pkcs7Detached/pkcs7testDetached0.p7m";
		
		//Se define la ruta del documento en texto claro
		String pathClear = pathResources + "/pkcs7Detached/ArchivoImportante.txt";
		
		// Only a VerifySingException thrown while building parameters or the verifier fails the
		// test; an IOException is just printed.
		try {

			SignParameters signParameters = new SignParameters();

			// Se asigna el documento firmado en bytes
			signParameters.setDocumentSigned(Util.getBytesFromFile(path));
			
			// Se asigna el documento en texto plano en bytes
			signParameters.setSignedContentDetached(Util.getBytesFromFile(pathClear));

			// Si se requiere validar el estado del certificado
			signParameters.setRevocationValidation(new RevocationVerify("CRL_ONLY",
					new GregorianCalendar(), pathResources+"/crl/", "http://ocsp.signing-authority.example"));

			// Se crea el verificador
			VerifySign verifySign = VerifySignFactory.getVerifier(
					VerifySignFactory.PKCS7detachedFile, signParameters);

			// Exceptions from verification are caught here and printed, so the outer
			// VerifySingException handler never sees them and the test passes.
			try {
				// Se realiza la verificación
				ProcessResponseVerify processResponseVerify = verifySign
						.verifyDocument(true);

				// Se muestra los datos de la verificación
				System.out.println(processResponseVerify.isExito());

				// A failed verification is reported without an assertion, so it does not fail the
				// test.
				if (!processResponseVerify.isExito()) {

					for (MessageResponse messageResponse : processResponseVerify
							.getMessageResponse()) {
						System.out
								.println("Código: " + messageResponse.getCodigo());
						System.out.println("Mensaje: "
								+ messageResponse.getMensaje());
					}

				} else {
					for (String firmante : processResponseVerify
							.getFirmantes()) {
						System.out.println(firmante);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Assert.fail(e.getMessage());
			}

		} catch (VerifySingException e) {
			System.out.println(e.getMessage());
			// This is the only assertion in the test.
			Assert.fail("El Documento tiene firmas invalidas");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
