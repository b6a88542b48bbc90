/*
 * Exercises PADES signing through ExecFirma. pdf builds plain test PDFs with iText, and pades runs
 * the signer with options for visible or invisible signatures, time-stamped LTV output or
 * certification. The tests reopen each output with PdfReader to check the pages that show a stamp,
 * the signature fields present, the DSS dictionary and the certification level. They also check
 * that LocTextExtractionStrategy returns page text in reading order and places each keyword match.
 * pdf, image, pades and verify are reused by the CertiToken and token-virtual tests.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.signatures.VerifySignFactory;

import co.com.garribex.sign.pdf.LocTextExtractionStrategy;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ExecFirmaPadesTest {

	/**
	 * newPage is skipped for the first page, so the file has exactly pages pages; every page
	 * contains "Fin de la pagina.", which the keyword-placed visible signature searches for.
	 */
	public static File pdf(int pages) throws Exception {
		File f = File.createTempFile("doc", ".pdf");
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		for (int i = 1; i <= pages; i++) {
			if (i > 1)
				doc.newPage();
			doc.add(new Paragraph("Pagina " + i + ". Firma del cliente:"));
			doc.add(new Paragraph("Fin de la pagina."));
		}
		doc.close();
		return f;
	}

	@Test
	public void textStrategyReadsInOrderAndPlacesEachMatch() throws Exception {
		File f = File.createTempFile("doc", ".pdf");
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		PdfContentByte cb = writer.getDirectContent();
		cb.beginText();
		cb.setFontAndSize(BaseFont.createFont(), 12);
		// The lower line (y 600) is written before the upper one (y 700), so content-stream order
		// is the reverse of reading order; the extracted text can start with "primera" only if the
		// strategy orders text by position.
		cb.showTextAligned(Element.ALIGN_LEFT, "segunda linea", 72, 600, 0);
		cb.showTextAligned(Element.ALIGN_LEFT, "primera firma y firma", 72, 700, 0);
		cb.endText();
		doc.close();
		PdfReader reader = new PdfReader(f.getPath());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1, new LocTextExtractionStrategy()).startsWith("primera"));
		// A fresh strategy is run for the location query instead of reusing the one from the text
		// check.
		LocTextExtractionStrategy location = new LocTextExtractionStrategy();
		PdfTextExtractor.getTextFromPage(reader, 1, location);
		// "firma" occurs twice in "primera firma y firma" ("primera" does not contain it), so two
		// rectangles are expected, the first to the left of the second.
		java.util.List<Rectangle> found = location.GetTextLocations("firma");
		assertEquals(2, found.size());
		assertTrue(found.get(0).getLeft() < found.get(1).getLeft());
	}

	static String image() throws Exception {
		File f = File.createTempFile("firma", ".png");
		// A blank 40x20 RGB PNG is enough as the signature image; only its path is passed on.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/**
	 * The visible argument is the comma-separated spec the tests build: page, four coordinates,
	 * image path, field name, text, a flag and a keyword or "null".
	 */
	static String pades(File in, File out, String timeStamp, String tsaUser, String tsaPassword, String visible, String ltv,
			String stampType, String certification) throws Exception {
		return StandIns.output(ExecFirma::main, "PADES", StandIns.path("conf.xml"), in.getPath(), out.getPath(),
				StandIns.path("signer.p12"), StandIns.password(), timeStamp, tsaUser, tsaPassword, "Aprobado", "Bogota", visible,
				ltv, "null", stampType, "FALSE", "null", "null", certification);
	}

	/**
	 * Runs the library's PDF verifier on the signed file's bytes with CRL-only revocation.
	 */
	static ProcessResponseVerify verify(File out) throws Exception {
		return ExecFirmaCadesTest.verifier(VerifySignFactory.PDFFile, Files.readAllBytes(out.toPath()), null).verifyDocument(true);
	}

	/** Pages (1-based) that carry the signature widget or its stamp. */
	static java.util.List<Integer> stampedPages(File out) throws Exception {
		// Each page is scanned from 1 upward, so the list comes out ascending.
		java.util.List<Integer> pages = new java.util.ArrayList<Integer>();
		PdfReader reader = new PdfReader(out.getPath());
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
			for (int i = 0; annots != null && i < annots.size(); i++) {
				PdfDictionary a = annots.getAsDict(i);
				// An annotation counts when it is a widget or stamp, has an appearance dictionary,
				// and its RECT entry at index 2 (the right x) is above zero; a zero-size rectangle
				// such as an invisible field's does not count.
				if ((PdfName.WIDGET.equals(a.getAsName(PdfName.SUBTYPE)) || PdfName.STAMP.equals(a.getAsName(PdfName.SUBTYPE)))
						&& a.getAsDict(PdfName.AP) != null && a.getAsArray(PdfName.RECT).getAsNumber(2).floatValue() > 0) {
					pages.add(p);
					// Stopping at the first match keeps each page in the list at most once.
					break;
				}
			}
		}
		return pages;
	}

	/**
	 * expected must be given in ascending page order to equal the scanned list.
	 */
	private static void signsVisible(String visible, int pages, Integer... expected) throws Exception {
		File out = File.createTempFile("out", ".pdf");
		assertTrue(pades(pdf(pages), out, "FALSE", "null", "null", visible, "FALSE", "CERT", "NOT_CERTIFIED").trim().endsWith("success"));
		assertTrue(verify(out).isExito());
		assertEquals(java.util.Arrays.asList(expected), stampedPages(out));
	}

	@Test
	public void visibleSignatureShowsOnEveryPageAsked() throws Exception {
		String img = image();
		// On three pages, "1-2" gives pages 1 and 2, "0" gives all three and "-1" only the last;
		// the fourth spec on two pages uses page 2, negative y values, flag true and the keyword
		// "Fin de la pagina", and expects only page 2.
		signsVisible("1-2,36,36,236,96," + img + ",Firma1,Firmado digitalmente,false,null", 3, 1, 2);
		signsVisible("0,36,36,236,96," + img + ",Firma1,Firmado digitalmente,false,null", 3, 1, 2, 3);
		signsVisible("-1,36,36,236,96," + img + ",Firma1,Firmado digitalmente,false,null", 3, 3);
		signsVisible("2,0,-60,100,-10," + img + ",Firma1,Firmado digitalmente,true,Fin de la pagina", 2, 2);
	}

	@Test
	public void visibleSignatureErrorsArePrinted() throws Exception {
		String img = image();
		File out = File.createTempFile("out", ".pdf");
		// Page 3 on a two-page file must print the page-count error; the keyword "No existe" is
		// absent from the PDF and must print the not-found error.
		assertTrue(pades(pdf(2), out, "FALSE", "null", "null", "3,36,36,236,96," + img + ",Firma1,Firmado,false,null", "FALSE", "CERT",
				"NOT_CERTIFIED").contains("supera el numero total de páginas del PDF"));
		assertTrue(pades(pdf(2), out, "FALSE", "null", "null", "1,36,36,236,96," + img + ",Firma1,Firmado,false,No existe", "FALSE", "CERT",
				"NOT_CERTIFIED").contains("la palabra a buscar en el PDF no se encontro"));
	}

	@Test
	public void timeStampedWithLtvCarriesDssAndDocumentTimeStamp() throws Exception {
		// The first row authenticates to the TSA with the configured user and password and stamp
		// type USER; the second passes null credentials with type CERT.
		String[][] tsa = { { StandIns.SETTINGS.getProperty("tsa.user"), StandIns.SETTINGS.getProperty("tsa.password"), "USER" },
				{ "null", "null", "CERT" } };
		for (String[] auth : tsa) {
			File out = File.createTempFile("out", ".pdf");
			assertTrue(pades(pdf(1), out, "TRUE", auth[0], auth[1], "null", "TRUE", auth[2], "NOT_CERTIFIED").trim().endsWith("success"));
			assertTrue(verify(out).isExito());
			PdfReader reader = new PdfReader(out.getPath());
			// LTV output must carry a DSS dictionary in the catalog and exactly two signatures:
			// the first holding a time-stamp date, the second a document time stamp (isTsp).
			assertTrue(reader.getCatalog().getAsDict(PdfName.DSS) != null);
			AcroFields af = reader.getAcroFields();
			assertEquals(2, af.getSignatureNames().size());
			assertTrue(af.verifySignature(af.getSignatureNames().get(0)).getTimeStampDate() != null);
			assertTrue(af.verifySignature(af.getSignatureNames().get(1)).isTsp());
		}
	}

	@Test
	public void certifiedSignatureVerifies() throws Exception {
		File out = File.createTempFile("out", ".pdf");
		assertTrue(pades(pdf(1), out, "FALSE", "null", "null", "null", "FALSE", "CERT", "CERTIFIED_NO_CHANGES_ALLOWED").trim().endsWith("success"));
		assertTrue(verify(out).isExito());
		// The certification level read back must equal the constant named by the last argument.
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, new PdfReader(out.getPath()).getCertificationLevel());
	}

	@Test
	public void invisibleSignatureVerifies() throws Exception {
		File out = File.createTempFile("out", ".pdf");
		assertTrue(pades(pdf(1), out, "FALSE", "null", "null", "null", "FALSE", "CERT", "NOT_CERTIFIED").trim().endsWith("success"));
		ProcessResponseVerify r = verify(out);
		// The first verifier message becomes the assertion message, guarded by isEmpty, so a
		// failure shows why.
		assertTrue(String.valueOf(r.getMessageResponse().isEmpty() ? "" : r.getMessageResponse().get(0).getMensaje()), r.isExito());
		assertEquals(1, r.getFirmantes().size());
	}

}
