/*
 * Runs a certificate verifier on a PKCS#12 file from the test resources with OCSP_ONLY revocation,
 * passing null as the fourth constructor argument. It sets no keystore path on the revocation
 * object. The factory call and the verify call have separate try blocks, and each catches one
 * exception type and prints it. A failure in either one is therefore reported on the console, not
 * as a failed test.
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
 * The Class VerifyCertificatesTestOCSP_ONLY.
 */
public class VerifyCertificatesTestOCSP_ONLY {
		
	@Test
	public void testCertificadosPath1() {

		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();

		CertificateParameters cerParams = new CertificateParameters();
		cerParams.setPathCertificatePKCS12(pathResources+"/certificados/certificadoLucas.p12");
		cerParams.setPasswordCertificatePKCS12("PASSWORD");
		
		String pathCRL = "C:/CRL";
		
		// The fourth argument is null, so no responder address is given here, unlike the demo
		// variant that passes one.
		RevocationVerify revocationVerify = new RevocationVerify("OCSP_ONLY",
				new GregorianCalendar(), pathCRL,null);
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
		
		// This try is reached even after an init failure is caught and printed above.
		try {
			v.verify();
		} catch (VerifyCertificateException e) {
			System.out.println("ERROR:: "+e.getDescripcion());
		}

	}

}
