/*
 * Verifies another PKCS#12 file from the test resources using CRL_ONLY revocation against an
 * absolute local CRL folder. Unlike the first CRL-only test, it sets no keystore path on the
 * revocation object. Building the verifier and calling verify are separated into two try blocks.
 * Each block prints its caught exception instead of failing the test.
 */
package co.com.garribex.test.certificates;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.VerifyCertificatesFactory;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The Class VerifyCertificatesTestRevocado2.
 */
public class VerifyCertificatesTestRevocado2 {
		
	@Test
	public void testCertificadosPath1() {

		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();

		CertificateParameters cerParams = new CertificateParameters();
		cerParams.setPathCertificatePKCS12(pathResources+"/certificados/certificado_PASSWORD.p12");
		cerParams.setPasswordCertificatePKCS12("PASSWORD");
		
		String pathCRL = "C:/CRL";
		
		// The arguments are the mode string, the current time as the reference date, the CRL
		// folder and a null fourth argument.
		RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY",
				new GregorianCalendar(), pathCRL,null);
		cerParams.setRevocationVerify(revocationVerify);
		
		// Declared outside both try blocks so that the verify step can reach the instance the
		// factory returns.
		VerifyCertificates v = null;
		
		try {
			v = VerifyCertificatesFactory
					.getVerifier(
							VerifyCertificatesFactory.certificateFromFilePath,
							cerParams);
		}catch(VerifyCertificatesInitException e1){
			System.out.println("ERROR AL INICIALIZAR:: "+e1.getMessage());
		}
		
		// This try runs on its own, after the factory try has finished, whatever that try's
		// outcome was.
		try {
			v.verify();
		} catch (VerifyCertificateException e) {
			System.out.println("ERROR:: "+e.getDescripcion());
		}

	}

}
