package co.com.garribex.sign.pdf;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

/**
 * Evento de la firma PDF: no modifica el diccionario de la firma.
 */
public class MySignatureEvent implements PdfSignatureAppearance.SignatureEvent {

	/**
	 * Leaves the dictionary exactly as iText built it.
	 */
	@Override
	public void getSignatureDictionary(PdfDictionary sig) {
	}

}
