package co.com.garribex.kronos;

import java.io.Serializable;

/**
 * Datos de una solicitud de estampa: URL y politica de la TSA, algoritmo de resumen (nombre JCA),
 * autenticacion y los datos a estampar, ya resumidos o en claro.
 */
public class TSAProperties implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;
	/**
	 * Package-private so TimeStampObject reads these four fields directly.
	 */
	String policyOID;
	String hashAlgorithm;
	private TSAAuthentication authentication;
	byte[] data;
	boolean isHashed;

	/**
	 * Leaves data null; stamping then fails with T111 until setBytesToStamp is called.
	 */
	public TSAProperties(String url, String policyOID, String hashAlgorithm, TSAAuthentication authentication) {
		this.url = url;
		this.policyOID = policyOID;
		this.hashAlgorithm = hashAlgorithm;
		this.authentication = authentication;
	}

	public TSAProperties(String url, String policyOID, byte[] data, boolean isHashed, String hashAlgorithm,
			TSAAuthentication authentication) {
		this(url, policyOID, hashAlgorithm, authentication);
		setBytesToStamp(data, isHashed);
	}

	public String getURL() {
		return url;
	}

	public TSAAuthentication getAuthentication() {
		return authentication;
	}

	/**
	 * Datos para la siguiente estampa; isHashed indica que ya son el resumen con hashAlgorithm.
	 */
	public void setBytesToStamp(byte[] data, boolean isHashed) {
		// With SHA-256 and isHashed true, data must already be the 32-byte digest.
		this.data = data;
		this.isHashed = isHashed;
	}

}
