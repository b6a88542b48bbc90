/*
 * Checks a PKCS#12 certificate from the test resources using the OCSP_CRL revocation mode, the
 * current time and an absolute local CRL folder. The fourth constructor argument is null, and no
 * keystore path is set. The verifier is built through the file-path factory source, and then
 * verify runs in a second, separate try. Each of the two caught exceptions is only printed to the
 * console.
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
 * The Class VerifyCertificatesTestRevocado1.
 */
public class VerifyCertificatesTestRevocado1 {
		
	@Test
	public void testCertificadosPath1() {

		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();
		
		CertificateParameters cerParams = new CertificateParameters();
		cerParams.setPathCertificatePKCS12(pathResources+"/certificados/TOMASPDF_PASSWORD.p12");
		cerParams.setPasswordCertificatePKCS12("PASSWORD");
		
		String pathCRL = "C:/CRL";
		
		// OCSP_CRL is the only mode string in these certificate tests that names both revocation
		// sources.
		RevocationVerify revocationVerify = new RevocationVerify("OCSP_CRL",
				new GregorianCalendar(), pathCRL,null);
		cerParams.setRevocationVerify(revocationVerify);
		
		VerifyCertificates v = null;
		
		// Only VerifyCertificatesInitException is caught here; any other exception from the
		// factory escapes and fails the test.
		try {
			v = VerifyCertificatesFactory
					.getVerifier(
							VerifyCertificatesFactory.certificateFromFilePath,
							cerParams);
		}catch(VerifyCertificatesInitException e1){
			System.out.println("ERROR AL INICIALIZAR:: "+e1.getMessage());
		}
		
		// This try catches only VerifyCertificateException and prints its description.
		try {
			v.verify();
		} catch (VerifyCertificateException e) {
			System.out.println("ERROR:: "+e.getDescripcion());
		}

	}

}
