/*
 * Holds a time stamp token and, when there is one, the whole TSA response, with both DER encodings
 * computed once when the object is built. The readers for time, serial, policy and imprint go back
 * to the token's TSTInfo on every call.
 */
package co.com.garribex.kronos.response;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Datos de una estampa de tiempo (RFC 3161): la respuesta de la TSA, cuando la hay, y su token.
 */
public class ResponseTSR {

	private TimeStampResponse response;
	private TimeStampToken token;
	private byte[] stampResponse;
	private byte[] stampToken;
	private String hashAlgorithm;

	public ResponseTSR(TimeStampResponse response, TimeStampToken token) throws IOException {
		this.response = response;
		this.token = token;
		// The response may be null, as when TimeStampVerify receives only a bare token;
		// getTSRstampResponse then returns null. The token must not be null.
		this.stampResponse = response == null ? null : response.getEncoded();
		this.stampToken = token.getEncoded();
		String oid = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
		// Maps the imprint OID to a JCA name through the SUN provider, for example the SHA-256 OID
		// to "SHA-256". If SUN has no such service, the dotted OID itself is kept.
		Provider.Service digest = Security.getProvider("SUN").getService("MessageDigest", oid);
		this.hashAlgorithm = digest == null ? oid : digest.getAlgorithm();
	}

	private TimeStampTokenInfo info() {
		return token.getTimeStampInfo();
	}

	public String getTsaName() {
		// The TSA name is optional in TSTInfo, so this returns null when the TSA left it out.
		return info().getTsa() == null ? null : info().getTsa().getName().toString();
	}

	public Date getTimeStamp() {
		return info().getGenTime();
	}

	public BigInteger getSerialNumber() {
		return info().getSerialNumber();
	}

	public String getPolicyId() {
		return info().getPolicy().getId();
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getHashedMsg() {
		return info().getMessageImprintDigest();
	}

	/** TimeStampResp DER, como se guarda en un archivo .tsr. */
	public byte[] getTSRstampResponse() {
		return stampResponse;
	}

	/** TimeStampToken DER (ContentInfo). */
	public byte[] getTSRstampToken() {
		return stampToken;
	}

	public TimeStampResponse getTSRresponseBC() {
		return response;
	}

}
