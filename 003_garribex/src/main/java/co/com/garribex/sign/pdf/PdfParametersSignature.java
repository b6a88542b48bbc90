package co.com.garribex.sign.pdf;

import co.com.garribex.commons.response.MessageResponse;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Estado de la firma de un documento PDF entre el calculo del hash y la union de la firma: la
 * apariencia preparada y su salida, el CMS a incrustar, o el error de un paso anterior.
 */
public class PdfParametersSignature implements Serializable {

	private static final long serialVersionUID = 1L;
	private transient PdfSignatureAppearance sap;
	private transient ByteArrayOutputStream out;
	private byte[] signature;
	private MessageResponse message;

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

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public MessageResponse getMessage() {
		return message;
	}

	public void setMessage(MessageResponse message) {
		this.message = message;
	}

}
