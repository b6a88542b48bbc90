/*
 * Runs ExecFirmaTokenVirtual, which takes sixteen positional arguments ending with a by-parts
 * flag, a virtual-token flag and the certification level. With the virtual-token flag TRUE the
 * user argument is an identifier and signing goes through the TOKEN_URL set in conf.xml. With
 * FALSE it is a local .p12 path. The tests cover a successful token signature, an unreachable
 * token service, PADES, CADES and XADES-T with a local keystore, filling an existing signature
 * field, and an empty password.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.verify.signatures.VerifySignFactory;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ExecFirmaTokenVirtualTest {

	/**
	 * reasonOrId lands in the reason slot; for XADES-T the same slot carries the Id of the element
	 * to sign.
	 */
	static String run(String type, File in, File out, String user, String password, String reasonOrId, String visible,
			String byParts, String virtualToken) throws Exception {
		return StandIns.output(ExecFirmaTokenVirtual::main, type, StandIns.path("conf.xml"), in.getPath(), out.getPath(), user, password,
				"FALSE", "null", "null", reasonOrId, "Bogota", visible, "FALSE", byParts, virtualToken, "NOT_CERTIFIED");
	}

	@Test
	public void padesThroughTheVirtualTokenVerifies() throws Exception {
		File out = File.createTempFile("out", ".pdf");
		assertTrue(run("PADES", ExecFirmaPadesTest.pdf(1), out, "1234567890", StandIns.password(), "Aprobado", "null", "FALSE", "TRUE")
				.trim().endsWith("success"));
		assertTrue(ExecFirmaPadesTest.verify(out).isExito());
	}

	@Test
	public void unreachableTokenServiceKeepsTheCause() throws Exception {
		// Binding port 0 picks a free port, and closing the socket right away leaves nothing
		// listening there, so a connection to it is refused.
		int closed;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// The regex swaps only the TOKEN_URL element's text ([^<]* stops at the closing tag) and
		// leaves the rest of conf.xml as it is.
		String conf = new String(Files.readAllBytes(new File(StandIns.path("conf.xml")).toPath()), "UTF-8")
				.replaceAll("<TOKEN_URL>[^<]*</TOKEN_URL>", "<TOKEN_URL>http://127.0.0.1:" + closed + "/token/sign</TOKEN_URL>");
		File confFile = ExecFirmaXadesTest.file(".xml", conf);
		File out = File.createTempFile("out", ".pdf");
		String printed = StandIns.output(ExecFirmaTokenVirtual::main, "PADES", confFile.getPath(), ExecFirmaPadesTest.pdf(1).getPath(),
				out.getPath(), "1234567890", StandIns.password(), "FALSE", "null", "null", "Aprobado", "Bogota", "null", "FALSE", "FALSE",
				"TRUE", "NOT_CERTIFIED");
		// The output must keep both the Spanish signing-error message and the underlying
		// java.net.ConnectException name.
		assertTrue(printed.contains("Error obteniendo en la firma") && printed.contains("java.net.ConnectException"));
	}

	@Test
	public void padesCadesAndXadesTWithALocalPkcs12() throws Exception {
		File pdf = File.createTempFile("out", ".pdf");
		assertTrue(run("PADES", ExecFirmaPadesTest.pdf(1), pdf, StandIns.path("signer.p12"), StandIns.password(), "Aprobado", "null", "FALSE",
				"FALSE").trim().endsWith("success"));
		assertTrue(ExecFirmaPadesTest.verify(pdf).isExito());

		File p7z = File.createTempFile("out", ".p7z");
		// CADES takes no reason, so "null" goes in that slot.
		assertTrue(run("CADES", ExecFirmaXadesTest.file(".txt", "Contrato"), p7z, StandIns.path("signer.p12"), StandIns.password(), "null",
				"null", "FALSE", "FALSE").trim().endsWith("success"));
		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7AttachedFile, Files.readAllBytes(p7z.toPath()), null)
				.verifyDocument(true).isExito());

		File xml = File.createTempFile("out", ".xml");
		assertTrue(run("XADES-T", ExecFirmaXadesTest.file(".xml", "<factura><comprobante Id=\"c1\">1</comprobante></factura>"), xml,
				StandIns.path("signer.p12"), StandIns.password(), "c1", "null", "FALSE", "FALSE").trim().endsWith("success"));
		// The written XML is parsed and checked with xades4j, which must report form T.
		assertEquals(xades4j.verification.XAdESForm.T, ExecFirmaXadesTest.xadesVerify(ExecFirmaXadesTest.parse(xml)).getSignatureForm());
	}

	@Test
	public void signByPartsFillsTheExistingEmptyField() throws Exception {
		File in = File.createTempFile("campo", ".pdf");
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(in));
		doc.open();
		doc.add(new Paragraph("Documento con campo de firma"));
		PdfFormField field = PdfFormField.createSignature(writer);
		// Builds an empty signature field named Firma1 on page 1 at (36,700)-(236,760), which the
		// signer must fill.
		field.setWidget(new Rectangle(36, 700, 236, 760), PdfAnnotation.HIGHLIGHT_INVERT);
		field.setFieldName("Firma1");
		field.setPage(1);
		writer.addAnnotation(field);
		doc.close();

		File out = File.createTempFile("out", ".pdf");
		// In by-parts mode the visible spec has four parts (image, field name, text, flag) and no
		// coordinates.
		assertTrue(run("PADES", in, out, StandIns.path("signer.p12"), StandIns.password(), "Aprobado",
				ExecFirmaPadesTest.image() + ",Firma1,Firmado digitalmente,true", "TRUE", "FALSE").trim().endsWith("success"));
		assertTrue(ExecFirmaPadesTest.verify(out).isExito());
		// Firma1 must be the only signature name, so the signer filled the existing field instead
		// of adding a new one.
		assertEquals(Arrays.asList("Firma1"), new PdfReader(out.getPath()).getAcroFields().getSignatureNames());
	}

	@Test
	public void emptyRequiredArgumentPrintsItsMessage() throws Exception {
		// The ".none" suffix gives a path that does not exist yet; with an empty password the
		// output must hold the password message, no success, and no file.
		File out = new File(File.createTempFile("out", ".pdf").getPath() + ".none");
		String printed = run("PADES", ExecFirmaPadesTest.pdf(1), out, StandIns.path("signer.p12"), "", "Aprobado", "null", "FALSE", "FALSE");
		assertTrue(printed.contains("Debe indicar la contraseña."));
		assertFalse(printed.contains("success"));
		assertFalse(out.exists());
	}

}
