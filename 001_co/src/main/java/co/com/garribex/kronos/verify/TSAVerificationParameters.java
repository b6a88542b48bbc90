package co.com.garribex.kronos.verify;

/**
 * Estampa a verificar (TimeStampResp o TimeStampToken DER) y los datos que estampa, ya resumidos
 * o en claro.
 */
public class TSAVerificationParameters {

	byte[] stamp;
	byte[] data;
	boolean isHashed;

	/**
	 * With isHashed, data must be the digest under the token's imprint algorithm.
	 */
	public TSAVerificationParameters(byte[] stamp, byte[] data, boolean isHashed) {
		this.stamp = stamp;
		this.data = data;
		this.isHashed = isHashed;
	}

}
