package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.response.MessageResponse;

import java.io.Serializable;

/**
 * Resultado de la firma remota de un documento: el CMS recibido o el error de un paso anterior.
 */
public class PKCS7ParametersSignature implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * On success this holds the CMS; otherwise message holds the error from an earlier step. The
	 * array is stored as given.
	 */
	private byte[] signature;
	private MessageResponse message;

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
