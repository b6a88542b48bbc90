/*
 * Checks the certificate verifier factory with three ways of handing it a PKCS#12 signer: as
 * bytes, as a file path, or as a loaded KeyStore. It also checks the error code each rejection
 * carries. A revoked certificate gives 7 under both CRL and OCSP checking, and an expired one
 * gives 6. A signer from another PKI gives 14, and 11 is returned when that issuer is trusted but
 * its CRL is absent.
 */
package co.com.garribex.verify.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import co.com.garribex.StandIns;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.Test;

public class VerifyCertificatesFactoryTest {

	private static CertificateParameters fromBytes(String p12, RevocationVerify rv) throws Exception {
		CertificateParameters cp = new CertificateParameters();
		cp.setBytesCertificatePKCS12(StandIns.read(p12));
		cp.setPasswordCertificatePKCS12(StandIns.password());
		cp.setRevocationVerify(rv);
		return cp;
	}

	/**
	 * Runs verify and returns the code of the VerifyCertificateException it throws. If verify
	 * returns normally the test fails, and the trailing return only satisfies the compiler.
	 */
	private static int code(String type, CertificateParameters cp) throws Exception {
		try {
			VerifyCertificatesFactory.getVerifier(type, cp).verify();
		} catch (VerifyCertificateException e) {
			return e.getCodigo();
		}
		fail("el certificado debia ser rechazado");
		return 0;
	}

	@Test
	public void crlOnlyAcceptsTheGoodSignerAndRejectsTheRevokedOne() throws Exception {
		assertNotNull(VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileBytes,
				fromBytes("signer.p12", StandIns.revocation("CRL_ONLY"))).verify());

		CertificateParameters cp = new CertificateParameters();
		cp.setPathCertificatePKCS12(StandIns.path("revoked.p12"));
		cp.setPasswordCertificatePKCS12(StandIns.password());
		cp.setRevocationVerify(StandIns.revocation("CRL_ONLY"));
		assertEquals(7, code(VerifyCertificatesFactory.certificateFromFilePath, cp));
	}

	@Test
	public void ocspOnlyAcceptsTheGoodSignerAndRejectsTheRevokedOne() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(StandIns.path("signer.p12")), StandIns.password().toCharArray());
		CertificateParameters cp = new CertificateParameters();
		cp.setKeystoreCertificatePKCS12(ks);
		cp.setRevocationVerify(StandIns.revocation("OCSP_ONLY"));
		assertNotNull(VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileKeyStore, cp).verify());

		// Revocation found by OCSP gives the same code 7 as revocation found in the CRL folder.
		assertEquals(7, code(VerifyCertificatesFactory.certificateFromFileBytes, fromBytes("revoked.p12", StandIns.revocation("OCSP_ONLY"))));
	}

	@Test
	public void errorPathsGiveTheirCodes() throws Exception {
		assertEquals(6, code(VerifyCertificatesFactory.certificateFromFileBytes, fromBytes("expired.p12", StandIns.revocation("CRL_ONLY"))));

		File other = StandIns.otherPki();
		CertificateParameters untrusted = new CertificateParameters();
		untrusted.setBytesCertificatePKCS12(java.nio.file.Files.readAllBytes(new File(other, "signer.p12").toPath()));
		untrusted.setPasswordCertificatePKCS12(StandIns.password());
		untrusted.setRevocationVerify(StandIns.revocation("CRL_ONLY"));
		// The other PKI's signer is checked against this PKI's CRL and trust settings from the
		// test settings, which gives code 14.
		assertEquals(14, code(VerifyCertificatesFactory.certificateFromFileBytes, untrusted));

		// trusted issuer, but the CRL folder holds only another CA's CRL
		RevocationVerify noCrl = new RevocationVerify("CRL_ONLY", null, StandIns.path("crl"), null);
		// Only the trust store changes on the same certificate bytes, and the code moves from 14
		// to 11.
		noCrl.setKeyStorePath(new File(other, "truststore.jks").getPath());
		untrusted.setRevocationVerify(noCrl);
		assertEquals(11, code(VerifyCertificatesFactory.certificateFromFileBytes, untrusted));
	}

}
