/*
 * Runs one certificate check from end to end. It points a parameter object at a PKCS#12 file under
 * the test resources, with its password. It attaches a CRL_ONLY revocation setup that carries the
 * current time, a local CRL folder, no fourth argument and a keystore path. It then asks the
 * factory for a verifier that reads the certificate from a file path and calls verify. Both
 * library exceptions are only printed, so the test fails only if some other exception escapes.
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
 * The Class VerifyCertificatesTest.
 */
public class VerifyCertificatesTest {

	/**
	 * Test certificados path1.
	 */

	@Test
	public void testCertificadosPath1() {

		// A relative File resolves against the JVM working directory, so the resource paths work
		// only when the test runs from the folder that holds src/test.
		File fileAux = new File ("src/test/resources");
		String pathResources = fileAux.getAbsolutePath();

		CertificateParameters cerParams = new CertificateParameters();
		cerParams.setPathCertificatePKCS12(pathResources+"/certificados/certificadoLucas.p12");
		cerParams.setPasswordCertificatePKCS12("PASSWORD");
		
		// The CRL folder is an absolute path outside the test resources, so the check depends on
		// that folder on the host machine.
		String pathCRL = "C:/temp/crl/crl/";
		
		RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY",
				new GregorianCalendar(), pathCRL,null);
		cerParams.setRevocationVerify(revocationVerify);
		
		// The keystore path is set on the revocation object before the factory builds the
		// verifier.
		revocationVerify.setKeyStorePath(pathResources+"/keystore/Keystore");
		
		VerifyCertificates v = null;
		
		try {
			v = VerifyCertificatesFactory
					.getVerifier(
							VerifyCertificatesFactory.certificateFromFilePath,
							cerParams);
			// verify sits in the same try as construction, so it is skipped when getVerifier
			// throws.
			v.verify();
		}catch(VerifyCertificatesInitException e1){
			System.out.println("ERROR AL INICIALIZAR:: "+e1.getMessage());
		} catch (VerifyCertificateException e) {
			// This handler prints getDescripcion, while the init handler prints getMessage.
			System.out.println("ERROR:: "+e.getDescripcion());
		}

	}

}
