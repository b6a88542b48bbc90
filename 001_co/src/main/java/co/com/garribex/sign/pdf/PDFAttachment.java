/*
 * JUnit test that attaches four copies of the same signed PDF, each under its own file name, to a
 * base PDF through AttachmentPDF and writes the result to the dataOut folder. Paths are resolved
 * against src/test/resources, so the working directory must be the module root.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.attachment.Adjuntos;
import co.com.garribex.attachment.AttachmentPDF;
import co.com.garribex.sign.utils.UtilsSign;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Prueba de adjuntar archivos a un documento PDF
 *
 */
public class PDFAttachment {
	@Test
	public void testAttachment() {
		try {
			File fileAux = new File("src/test/resources");
			String pathResources = fileAux.getAbsolutePath();

			List<Adjuntos> archivosAdjuntos = new ArrayList<Adjuntos>();

			// The array has five slots, but only the first four are filled and added;
			// AttachmentPDF receives the list, not the array.
			Adjuntos[] adjuntos = new Adjuntos[5];

			adjuntos[0] = new Adjuntos();
			adjuntos[0].setNombreArchivo("adjunto1.pdf");
			adjuntos[0].setArchivo(UtilsSign.getBytesFromFile(pathResources+"/dataIn/cartaSign.pdf"));
			archivosAdjuntos.add(adjuntos[0]);
			
			adjuntos[1] = new Adjuntos();
			adjuntos[1].setNombreArchivo("adjunto2.pdf");
			adjuntos[1].setArchivo(UtilsSign.getBytesFromFile(pathResources+"/dataIn/cartaSign.pdf"));
			archivosAdjuntos.add(adjuntos[1]);
			
			adjuntos[2] = new Adjuntos();
			adjuntos[2].setNombreArchivo("adjunto3.pdf");
			adjuntos[2].setArchivo(UtilsSign.getBytesFromFile(pathResources+ "/dataIn/cartaSign.pdf"));
			archivosAdjuntos.add(adjuntos[2]);
			
			adjuntos[3] = new Adjuntos();
			adjuntos[3].setNombreArchivo("adjunto4.pdf");
			adjuntos[3].setArchivo(UtilsSign.getBytesFromFile(pathResources+"/dataIn/cartaSign.pdf"));
			archivosAdjuntos.add(adjuntos[3]);
			
			
			AttachmentPDF attachmentPDF = new AttachmentPDF(UtilsSign.getBytesFromFile(pathResources+"/dataIn/Sign4J.pdf"), archivosAdjuntos);

			byte[] bytes = attachmentPDF.attachmentFiles();

			UtilsSign.saveSignedFile(pathResources+"/dataOut/controles.pdf", bytes);

		} catch (Exception e) {

			// Any exception, including a missing input file, fails the test with its message; no
			// assertion inspects the produced bytes.
			System.out.println("e" + e.getMessage());
			Assert.fail(e.getMessage());
		}

	}

}
