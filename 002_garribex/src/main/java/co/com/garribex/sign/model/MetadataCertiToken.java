package co.com.garribex.sign.model;

import java.io.Serializable;

/**
 * Par clave/valor que acompana una solicitud de firma a CertiToken.
 */
public class MetadataCertiToken implements Serializable {

	private static final long serialVersionUID = 1L;
	private String key;
	private String value;

	/**
	 * A serializer can build the pair through the no-argument constructor and setters. There are
	 * no getters.
	 */
	public MetadataCertiToken() {
	}

	public MetadataCertiToken(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
