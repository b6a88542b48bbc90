/*
 * Builds and runs a certificate verifier for a demo PKCS#12 file under the test resources, with
 * OCSP_ONLY revocation. Unlike the CRL-only variant, it passes a responder address as the fourth
 * constructor argument and sets no keystore path. Construction and verification each have their
 * own try block, and each block catches only its own exception type. Both handlers only print, so
 * neither exception makes the test fail.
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
 * The Class VerifyCertificatesTestDemo.
 */
public class VerifyCertificatesTestDemo {

	/**
	 * Test certificados path1.
	 */

	@Test
	public void testCertificadosPath1() {

		// Resolved against the working directory, so the test must run from the folder that
		// contains src/test/resources.
		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();

		CertificateParameters cerParams = new CertificateParameters();
		cerParams.setPathCertificatePKCS12(pathResources+"/certificados/CertDemoEstampa_PASSWORD.p12");
		cerParams.setPasswordCertificatePKCS12("PASSWORD");
		
		String pathCRL = "C:/CRL";
		
		// In OCSP_ONLY mode the CRL folder is still passed, and the responder address goes in the
		// last argument.
		RevocationVerify revocationVerify = new RevocationVerify("OCSP_ONLY",
				new GregorianCalendar(), pathCRL,"http://ocsp.ca.example");
		cerParams.setRevocationVerify(revocationVerify);
		
		VerifyCertificates v = null;
		
		try {
			v = VerifyCertificatesFactory
					.getVerifier(
							VerifyCertificatesFactory.certificateFromFilePath,
							cerParams);
		}catch(VerifyCertificatesInitException e1){
			System.out.println("ERROR AL INICIALIZAR:: "+e1.getMessage());
		}
		
		// This try runs whether or not the construction try above caught an exception.
		try {
			v.verify();
		} catch (VerifyCertificateException e) {
			System.out.println("ERROR:: "+e.getDescripcion());
		}

	}

}
