/*
 * Embeds two small files into a sample PDF through AttachmentPDF, then reads the catalog's
 * EmbeddedFiles name tree back and checks each file's bytes and the name-tree key used as its
 * description.
 */
package co.com.garribex.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import co.com.garribex.exec.ExecFirmaPadesTest;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AttachmentPDFTest {

	private static Adjuntos adjunto(String nombre, String contenido) {
		Adjuntos a = new Adjuntos();
		a.setNombreArchivo(nombre);
		// Both sides use the default charset, and the contents are plain ASCII.
		a.setArchivo(contenido.getBytes());
		return a;
	}

	@Test
	public void embedsTheFilesAndTheyReadBack() throws Exception {
		List<Adjuntos> adjuntos = new ArrayList<Adjuntos>();
		adjuntos.add(adjunto("acta.final.txt", "Acta de la reunion"));
		adjuntos.add(adjunto("anexo.csv", "a;b;c"));
		byte[] pdf = new AttachmentPDF(Files.readAllBytes(ExecFirmaPadesTest.pdf(1).toPath()), adjuntos).attachmentFiles();

		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> descriptions = new HashMap<String, String>();
		PdfReader reader = new PdfReader(pdf);
		// Assumes a flat name tree with a Names array and no Kids nodes.
		PdfArray names = reader.getCatalog().getAsDict(PdfName.NAMES).getAsDict(PdfName.EMBEDDEDFILES).getAsArray(PdfName.NAMES);
		// Names alternates key and file spec, so i starts at 1 and steps by 2 with the key at i-1;
		// for two files the specs sit at indices 1 and 3.
		for (int i = 1; i < names.size(); i += 2) {
			PdfDictionary spec = names.getAsDict(i);
			String name = spec.getAsString(PdfName.F).toUnicodeString();
			// The spec's EF/F stream holds the embedded bytes; getStreamBytes returns them
			// decoded.
			files.put(name, PdfReader.getStreamBytes((PRStream) spec.getAsDict(PdfName.EF).getAsStream(PdfName.F)));
			descriptions.put(name, names.getAsString(i - 1).toUnicodeString());
		}
		assertEquals(2, files.size());
		assertArrayEquals("Acta de la reunion".getBytes(), files.get("acta.final.txt"));
		assertArrayEquals("a;b;c".getBytes(), files.get("anexo.csv"));
		// The key is the file name without its last extension, so "acta.final.txt" becomes
		// "acta.final" and the inner dot stays.
		assertEquals("acta.final", descriptions.get("acta.final.txt"));
	}

}
