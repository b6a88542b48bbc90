/*
 * Signs one document with the PKCS7 and PKCS7Hash signers from SignFactory and checks the CMS with
 * the detached verifier. sign wraps a single PKCS7Parameters (signer.p12, CRL-only revocation) in
 * a one-item list. The detached test shows the signature verifies only against the content it was
 * made for. The hash test feeds the signer a digest instead of the document and still verifies the
 * result against the full document.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.verify.signatures.VerifySignFactory;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PKCS7DetachedTest {

	private static final byte[] DOCUMENT = "Factura 001".getBytes();

	/**
	 * signer picks the factory implementation; attached false keeps the content out of the CMS, so
	 * verification needs DOCUMENT passed separately.
	 */
	private static List<ProcessResponseSign> sign(String signer, byte[] data, boolean attached) throws Exception {
		PKCS7Parameters p = new PKCS7Parameters(data, StandIns.revocation("CRL_ONLY"),
				new CertificateFromBytes(StandIns.read("signer.p12"), StandIns.password()), null, attached);
		ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
		list.add(p);
		return SignFactory.getSigner(signer, list).signData();
	}

	@Test
	public void detachedSignatureVerifiesOnlyAgainstItsContent() throws Exception {
		ProcessResponseSign signed = sign(SignFactory.PKCS7, DOCUMENT, false).get(0);
		assertTrue(signed.isExito());

		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7detachedFile, signed.getResultado(), DOCUMENT).verifyDocument(true).isExito());
		// "Factura 002" differs from the signed content, so the same CMS must fail.
		assertFalse(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7detachedFile, signed.getResultado(), "Factura 002".getBytes())
				.verifyDocument(true).isExito());
	}

	@Test
	public void hashSignerSignsTheDigestOfTheDocument() throws Exception {
		// Only the SHA-256 digest of DOCUMENT is given; the result must be one response that
		// verifies against the full DOCUMENT.
		List<ProcessResponseSign> signed = sign(SignFactory.PKCS7Hash, MessageDigest.getInstance("SHA-256").digest(DOCUMENT), false);
		assertEquals(1, signed.size());
		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7detachedFile, signed.get(0).getResultado(), DOCUMENT).verifyDocument(true).isExito());

		// another algorithm and a file name: the given digest is signed under the file name attribute
		PKCS7Parameters p = new PKCS7Parameters(MessageDigest.getInstance("SHA-512").digest(DOCUMENT), StandIns.revocation("CRL_ONLY"),
				new CertificateFromBytes(StandIns.read("signer.p12"), StandIns.password()), null, false);
		// The algorithm name is set to SHA-512 to match the digest passed in, and the file name is
		// set only for this second signature.
		p.setHashAlgorithm("SHA-512");
		p.setFileNameAndExtension("factura.txt");
		ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
		list.add(p);
		byte[] cms = SignFactory.getSigner(SignFactory.PKCS7Hash, list).signData().get(0).getResultado();
		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7detachedFile, cms, DOCUMENT).verifyDocument(true).isExito());
	}

}
