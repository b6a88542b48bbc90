package co.com.garribex.sign.pdf;

import co.com.garribex.sign.pkcs7.PKCS7ParametersSignature;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayOutputStream;

/**
 * Estado de la firma de un documento PDF entre el calculo del hash y la union de la firma: la
 * apariencia preparada y su salida, ademas del CMS a incrustar o el error de un paso anterior.
 */
public class PdfParametersSignature extends PKCS7ParametersSignature {

	private static final long serialVersionUID = 1L;
	/**
	 * transient: the appearance and its stream belong to the open PDF and are lost if this object
	 * is serialized. Hashing and embedding must therefore happen in the same JVM.
	 */
	private transient PdfSignatureAppearance sap;
	private transient ByteArrayOutputStream out;

	public PdfSignatureAppearance getSap() {
		return sap;
	}

	public void setSap(PdfSignatureAppearance sap) {
		this.sap = sap;
	}

	public ByteArrayOutputStream getOut() {
		return out;
	}

	public void setOut(ByteArrayOutputStream out) {
		this.out = out;
	}

}
