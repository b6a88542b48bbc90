/*
 * Checks a stamp against data in three steps. It parses the bytes as a full response or else as a
 * bare token. It checks the token's signature with the signing certificate embedded in it. It
 * compares the message imprint with the digest of the data. Parse, signature and mismatch failures
 * come back as a ResponseTimeStamp with exito false and one coded message, while an unknown digest
 * algorithm throws KronosException instead.
 */
package co.com.garribex.kronos.verify;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTSR;
import co.com.garribex.kronos.response.ResponseTimeStamp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Verifica una estampa de tiempo: la firma de la TSA con el certificado que trae el token y que su
 * resumen corresponda a los datos.
 */
public class TimeStampVerify {

	private TSAVerificationParameters parameters;

	public TimeStampVerify(TSAVerificationParameters parameters) {
		this.parameters = parameters;
	}

	public ResponseTimeStamp verifyStamp() throws KronosException {
		Security.addProvider(new BouncyCastleProvider());
		TimeStampResponse response = null;
		TimeStampToken token;
		try {
			try {
				response = new TimeStampResponse(parameters.stamp);
				token = response.getTimeStampToken();
			} catch (Exception e) {
				response = null;
				token = new TimeStampToken(new CMSSignedData(parameters.stamp));
			}
		} catch (Exception e) {
			return failed("T104", e.getMessage());
		}
		try {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certs.iterator().next()));
		} catch (Exception e) {
			return failed("T122", e.getMessage());
		}
		byte[] digest = parameters.data;
		if (!parameters.isHashed) {
			try {
				// The algorithm comes from the token's imprint OID, looked up by its dotted
				// string, so the caller never names it.
				digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId()).digest(parameters.data);
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112") + " " + e.getMessage());
			}
		}
		// Byte-for-byte comparison. With isHashed the caller's bytes must already be exactly that
		// digest.
		if (!Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest())) {
			return failed("T121", "");
		}
		try {
			ResponseTimeStamp result = new ResponseTimeStamp();
			result.setResponseTSR(new ResponseTSR(response, token));
			result.setExito(true);
			return result;
		} catch (Exception e) {
			return failed("T104", e.getMessage());
		}
	}

	/**
	 * The message text is the code's resource text followed by the detail, which is empty for
	 * T121.
	 */
	private static ResponseTimeStamp failed(String code, String detail) {
		ResponseTimeStamp result = new ResponseTimeStamp();
		MessageResponse message = new MessageResponse();
		message.setCodigo(code);
		message.setMensaje(KronosException.getMessage(code) + " " + detail);
		result.addMessage(message);
		result.setExito(false);
		return result;
	}

}
