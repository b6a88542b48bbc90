package co.com.garribex.sign.model;

import java.io.Serializable;

/**
 * Respuesta del servicio de firma de CertiToken: codigo, titulo y datos (Base64).
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;
	private int code;
	private String title;
	/**
	 * Holds Base64 text, not raw bytes. title has no setter.
	 */
	private String data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
