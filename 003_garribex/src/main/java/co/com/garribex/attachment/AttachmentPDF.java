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

/**
 * Holds a PDF and the files to embed in it; attachmentFiles replaces the stored PDF with the
 * stamped result, so a second call embeds the same files again.
 */
public class AttachmentPDF  {

	private byte[] pdf;

	private List<Adjuntos> adjuntos;

	private static final long serialVersionUID = 1L;

	public AttachmentPDF(byte[] pdf, List<Adjuntos> adjuntos) {
		this.pdf = pdf;
		this.adjuntos = adjuntos;
	}

	/**
	 * Adjunta los archivos al pdf y retorna el pdf resultante
	 * 
	 * @throws Exception
	 * @return the pdf
	 */
	public byte[] attachmentFiles() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PdfReader reader = new PdfReader(pdf);
			// The stamper writes the modified PDF into out; nothing is in out until
			// stamper.close() runs.
			PdfStamper stamper = new PdfStamper(reader, out);
			// A null adjuntos list throws here and is reported as A101; an empty list yields a
			// re-saved copy of the PDF with no attachments.
			for (Adjuntos adjunto : adjuntos) {
				addAttachment(stamper.getWriter(), adjunto.getNombreArchivo(),
						adjunto.getArchivo());
			}
			// Close must come before toByteArray, otherwise the output is incomplete.
			stamper.close();
			pdf = out.toByteArray();
		} catch (InvalidPdfException e) {
			throw new Exception(
					AttachmentPDFException.getMessage("A100"), e);
		} catch (Exception e) {
			throw new Exception(
					AttachmentPDFException.getMessage("A101"), e);
		}
		return pdf;
	}
	

	/**
	 * @param writer
	 * @param nombreArchivo
	 * @param archivo
	 * @throws Exception
	 */
	protected void addAttachment(PdfWriter writer, String nombreArchivo,
			byte[] archivo) throws Exception {
		try {
			// Create a PDF file specification from the bytes
			PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(writer,
					null, nombreArchivo, archivo);
			// La descripcion del adjunto es el nombre sin extension
			int indiceExtension = nombreArchivo.lastIndexOf('.');
			// The description is cut at the last dot, so "acta.final.pdf" becomes "acta.final"; a
			// name with no dot is used whole.
			String descripcion = indiceExtension >= 0
					? nombreArchivo.substring(0, indiceExtension) : nombreArchivo;
			// Add it into the PDF document
			writer.addFileAttachment(descripcion, fs);
		} catch (IOException ex) {
			throw new Exception(
					AttachmentPDFException.getMessage("A102")
							+ ": " + ex.getMessage(), ex);
		} catch (Exception e) {
			throw new Exception(
					AttachmentPDFException.getMessage("A103")
							+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the pdf
	 */
	public byte[] getPdf() {
		return pdf;
	}

	/**
	 * @param pdf
	 *            the pdf to set
	 */
	public void setPdf(byte[] pdf) {
		this.pdf = pdf;
	}

	/**
	 * @return the adjuntos
	 */
	public List<Adjuntos> getAdjuntos() {
		return adjuntos;
	}

	/**
	 * @param adjuntos
	 *            the adjuntos to set
	 */
	public void setAdjuntos(List<Adjuntos> adjuntos) {
		this.adjuntos = adjuntos;
	}
}
