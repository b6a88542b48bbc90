package co.com.garribex.test.pkcs7.attached;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.utils.Util;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import org.junit.Test;

/**
 * Test de verificación de documentos PKCS7 attached.
 */
public class VerifyPKCS7AttachedTest {
	
	
	/**
	 * Test de verificación de un documento PKCS7 attached.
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
		String path = pathResources + "/pkcs7Attached/pkcs7Clientes.p7z";
		
		// The signed document carries its own content, so no detached content is set.
		SignParameters signParameters = new SignParameters();
		
		//Se asigna el documento en bytes
		signParameters.setDocumentSigned(Util.getBytesFromFile(path));
		
		//Si se requiere validar el estado del certificado
		RevocationVerify revocationVerify = new RevocationVerify("OCSP_ONLY", new GregorianCalendar(),"c:/crl/crl" , null);

		//Si se requiere bloquear por el KeyStore se envía la ruta 
		revocationVerify.setKeyStorePath(pathResources+"/Keystore/Keystore");
		
		// The keystore path must be set on revocationVerify before it is handed over, since the
		// parameters hold this same object.
		signParameters.setRevocationValidation(revocationVerify);

		//Se genera el verificador 
		VerifySign verifySign = VerifySignFactory.getVerifier(VerifySignFactory.PKCS7AttachedFile, signParameters);

		// Se realiza la verificación
		ProcessResponseVerify processResponseVerify = verifySign
				.verifyDocument(true);

		// Se muestra los datos de la verificación
		System.out.println(processResponseVerify.isExito());
		
		// The test only prints results and never asserts, so a failed verification still passes.
		if (!processResponseVerify.isExito()) {

			for (MessageResponse messageResponse : processResponseVerify
					.getMessageResponse()) {
				System.out.println("Código: " + messageResponse.getCodigo());
				System.out.println("Mensaje: " + messageResponse.getMensaje());
			}

		} else {
			for (String firmante : processResponseVerify.getFirmantes()) {
				System.out.println(firmante);
			}
		}

		// Obtiene la lista total de certificados inspeccionados y muestra sus datos
		LinkedHashMap<String, Certificate> signers = verifySign.getSigners();
		// getSigners is read after verifyDocument, which fills it; keySet order follows
		// LinkedHashMap insertion order.
		for (String key : signers.keySet()) {

			System.out.println("--------------------------------");
			System.out.println("*" + signers.get(key).getSignerInfo().getSignerDN());
			System.out.println("-" + signers.get(key).getSignerInfo().getSignDate());
			System.out.println("´´" + key);
			System.out.println("*Certfificado desde:" + signers.get(key).getNotBefore());
			System.out.println("*Certfificado hasta:" + signers.get(key).getNotAfter());
			// getTimeStamp is printed only when the signature is time-stamped.
			if (signers.get(key).isTimeStamped()) {
				System.out.println("*timeStamp: "+signers.get(key).getTimeStamp());
			}
		}
	}
}
