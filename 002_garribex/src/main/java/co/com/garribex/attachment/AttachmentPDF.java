/*
 * Embeds a list of files into a PDF with iText. attachmentFiles parses the held PDF bytes, passes
 * the stamper's writer to addAttachment once per entry, and then replaces the held bytes with the
 * stamped result. Failures are rethrown as plain Exception whose message is looked up by code
 * through AttachmentPDFException.
 */
package co.com.garribex.attachment;

import co.com.garribex.attachment.exception.AttachmentPDFException;

import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class AttachmentPDF {

	private byte[] pdf;
	private List<Adjuntos> adjuntos;

	private static final long serialVersionUID = 1L;

	public AttachmentPDF(byte[] pdf, List<Adjuntos> adjuntos) {
		this.pdf = pdf;
		this.adjuntos = adjuntos;
	}

	/**
	 * The result overwrites pdf, so a second call stamps the same list again onto the already
	 * stamped document.
	 */
	public byte[] attachmentFiles() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PdfReader reader = new PdfReader(pdf);
			PdfStamper stamper = new PdfStamper(reader, out);

			for(Adjuntos adjunto : adjuntos){
				addAttachment(stamper.getWriter(), adjunto.getNombreArchivo(), adjunto.getArchivo());
			}
			// The stamper writes the finished document to out when it closes, so the bytes must be
			// read only after this call.
			stamper.close();
			this.pdf = out.toByteArray();
		} catch (InvalidPdfException e) {
			throw new Exception(AttachmentPDFException.getMessage("A100"), e);
		} catch (Exception e) {
			throw new Exception(AttachmentPDFException.getMessage("A101"), e);
		}
		return this.pdf;
	}

	protected void addAttachment(PdfWriter writer, String nombreArchivo, byte[] archivo) throws Exception {
		try {

			// A null file path makes iText embed the given bytes under the display name instead of
			// reading from disk.
			PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(writer, null, nombreArchivo, archivo);

			// La descripcion del adjunto es el nombre sin extension
			int punto = nombreArchivo.lastIndexOf('.');
			// For "factura.v2.xml" the last dot gives "factura.v2", and a name without a dot is
			// used whole.
			writer.addFileAttachment(punto >= 0 ? nombreArchivo.substring(0, punto) : nombreArchivo, fs);

		} catch (IOException ex) {
			throw new Exception(AttachmentPDFException.getMessage("A102") + ": " + ex.getMessage(), ex);
		} catch (Exception e) {
			throw new Exception(AttachmentPDFException.getMessage("A103") + ": " + e.getMessage(), e);
		}
	}

	public byte[] getPdf() {
		return pdf;
	}

	public void setPdf(byte[] pdf) {
		this.pdf = pdf;
	}

	public List<Adjuntos> getAdjuntos() {
		return adjuntos;
	}

	public void setAdjuntos(List<Adjuntos> adjuntos) {
		this.adjuntos = adjuntos;
	}

}
