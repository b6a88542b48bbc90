package co.com.garribex.test.xml.enveloping;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.utils.Util;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Test de verificación de documentos XML Enveloping.
 */
public class VerifyXMLEnvelopingTest {
	
	
	/**
	 * Test de verificación de un documento XML Enveloping.
	 */
	@Test
	public void testCertificados() {
		
		// The relative path resolves against the JVM working directory, so the test must run from
		// the project root.
		File fileAux = new File("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();
		
		//Se define la ruta del documento firmado
		String path =  pathResources+"/xmlEnveloped/2.xml";
		
		// Every exception is caught and printed, so the test passes even when reading or
		// verification fails.
		try {
	
			SignParameters signParameters = new SignParameters();
			
			//Se asigna el documento firmado en bytes
			signParameters.setDocumentSigned(Util.getBytesFromFile(path));
			
			//Si se requiere validar el estado del certificado
			RevocationVerify revocationVerify = new RevocationVerify("OCSP_ONLY", new GregorianCalendar(),"C:/CRL/" , "http://ocsp.signing-authority.example");
			
			//Si se requiere bloquear por el KeyStore se envia la ruta 
			revocationVerify.setKeyStorePath(pathResources+"/keystore/Keystore");
			
			signParameters.setRevocationValidation(revocationVerify);
				
			//Se crea el verificador
			VerifySign verifySign = VerifySignFactory.getVerifier(VerifySignFactory.XMLenvelopingFile, signParameters);
			
			//Se realiza la verificación
			ProcessResponseVerify procceResponseVerify = verifySign.verifyDocument(true);
				
			//Se muestra los datos de la verificacion
			if(procceResponseVerify.isExito()){  
				  
				System.out.println("Verificación exitosa");
				System.out.println("Firmantes");
				for(String subject: procceResponseVerify.getFirmantes()){
					System.out.println(subject);
				}
				System.out.println("Texto claro");
				// new String uses the platform default charset, so non-ASCII text may print
				// differently from machine to machine.
				System.out.println(new String(procceResponseVerify.getDocumentClear()));
			
			}else{
				 
				System.out.println("Verificación no exitosa");
				 
				for(MessageResponse messageResponse: procceResponseVerify.getMessageResponse()){
					System.out.println("Código: "+messageResponse.getCodigo()+"\n"+"Mensaje: "+messageResponse.getMensaje());
				}
			
				System.out.println();
			
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
}
