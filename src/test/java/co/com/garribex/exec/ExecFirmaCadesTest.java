/*
 * Runs ExecFirma in CADES mode on a small text file, checks the attached CMS it writes with the
 * library verifier, and covers two failure cases. cades fixes every argument except the keystore
 * and the time-stamp flag. verifier builds SignParameters with CRL-only revocation, and the PADES,
 * XAdES, token and PKCS7 tests use it too. One test calls PKCS7Sign directly to show that
 * time-stamping input that is not CMS fails.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.pkcs7.PKCS7Sign;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExecFirmaCadesTest {

	private static final byte[] DOCUMENT = "Contrato de prueba".getBytes();

	/**
	 * The keystore path goes in the sixth argument and the time-stamp flag in the eighth; reason,
	 * location, visibility and policy stay "null", and the last argument is "NOT_CERTIFIED".
	 */
	static String cades(String p12, String timeStamp, File in, File out) throws Exception {
		return StandIns.output(ExecFirma::main, "CADES", StandIns.path("conf.xml"), in.getPath(), out.getPath(), StandIns.path(p12),
				StandIns.password(), timeStamp, "null", "null", "null", "null", "null", "FALSE", "null", "CERT", "FALSE", "null",
				"null", "NOT_CERTIFIED");
	}

	/**
	 * content is the detached signed data; attached CMS and XML callers pass null because the
	 * content is inside signed.
	 */
	static VerifySign verifier(String type, byte[] signed, byte[] content) throws Exception {
		SignParameters sp = new SignParameters();
		sp.setDocumentSigned(signed);
		sp.setSignedContentDetached(content);
		sp.setRevocationValidation(StandIns.revocation("CRL_ONLY"));
		return VerifySignFactory.getVerifier(type, sp);
	}

	/**
	 * Each call writes DOCUMENT to a new temp file, so tests never share an input.
	 */
	private static File input() throws Exception {
		File in = File.createTempFile("doc", ".txt");
		Files.write(in.toPath(), DOCUMENT);
		return in;
	}

	@Test
	public void cadesWritesAnAttachedCmsThatVerifies() throws Exception {
		File out = File.createTempFile("doc", ".p7z");
		assertTrue(cades("signer.p12", "FALSE", input(), out).trim().endsWith("success"));

		ProcessResponseVerify result = verifier(VerifySignFactory.PKCS7AttachedFile, Files.readAllBytes(out.toPath()), null).verifyDocument(true);
		assertTrue(result.isExito());
		// The attached CMS must give back exactly the original bytes, and the first signer string
		// must name the test subject.
		assertArrayEquals(DOCUMENT, result.getDocumentClear());
		assertTrue(result.getFirmantes().get(0).contains("CN=Juan Perez"));
	}

	@Test
	public void cadesWithTimeStampCarriesTheToken() throws Exception {
		File out = File.createTempFile("doc", ".p7z");
		assertTrue(cades("signer.p12", "TRUE", input(), out).trim().endsWith("success"));

		VerifySign v = verifier(VerifySignFactory.PKCS7AttachedFile, Files.readAllBytes(out.toPath()), null);
		assertTrue(v.verifyDocument(true).isExito());
		// getSigners is read after verifyDocument, and every signer it holds must be time-stamped.
		for (Certificate signer : v.getSigners().values()) {
			assertTrue(signer.isTimeStamped());
		}
	}

	@Test
	public void timeStampingBytesThatAreNoCmsGivesAnError() throws Exception {
		// DOCUMENT is plain text, not a CMS, so extending it with a time stamp (true flag) must
		// give a failed first response.
		PKCS7Parameters p = new PKCS7Parameters(DOCUMENT, StandIns.revocation("CRL_ONLY"),
				new CertificateFromBytes(StandIns.read("signer.p12"), StandIns.password()), null, true);
		assertFalse(PKCS7Sign.extedsSignature(p, null, true).get(0).isExito());
	}

	@Test
	public void revokedSignerPrintsTheErrorAndWritesNothing() throws Exception {
		// Appending ".out" to a fresh temp name gives a path that does not yet exist, so
		// out.exists() afterwards shows whether anything was written.
		File out = new File(File.createTempFile("doc", ".p7z").getPath() + ".out");
		String printed = cades("revoked.p12", "FALSE", input(), out);
		assertTrue(printed.contains("El o los documentos NO han sido firmados correctamente"));
		// Besides the Spanish not-signed message, the output must contain the V7 code for the
		// revoked signer.
		assertTrue(printed.contains("V7"));
		assertFalse(out.exists());
	}

}
