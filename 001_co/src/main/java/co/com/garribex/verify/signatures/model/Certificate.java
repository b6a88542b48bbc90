/*
 * Wraps one signer's X.509 certificate together with the signer data built from it at construction
 * and a time-stamp flag and date that callers set afterwards. The DN getters read the certificate
 * again on every call. Only signerInfo is derived from the certificate; the time-stamp fields stay
 * false and null until their setters run.
 */
package co.com.garribex.verify.signatures.model;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Certificado de un firmante, con su informacion de firma y su estampa de tiempo.
 */
public class Certificate {

	private X509Certificate certificate;
	private SignerInfo signerInfo;
	/**
	 * Not tied to timeStamp; setting one leaves the other unchanged.
	 */
	private boolean timeStamped;
	private Date timeStamp;

	public Certificate(X509Certificate certificate) {
		this.certificate = certificate;
		// Derived once, here, from the subject and issuer DNs, so certificate must be non-null;
		// its sign date stays null until set.
		this.signerInfo = new SignerInfo(getSubjectDN(), getIssuerDN());
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSubjectDN() {
		// Re-parses the principal's DER encoding with BouncyCastle, so the string follows X500Name
		// formatting rather than X500Principal.getName().
		return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).toString();
	}

	public String getIssuerDN() {
		return X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()).toString();
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	public SignerInfo getSignerInfo() {
		return signerInfo;
	}

	public void setSignerInfo(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	public boolean isTimeStamped() {
		return timeStamped;
	}

	public void setTimeStamped(boolean timeStamped) {
		this.timeStamped = timeStamped;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

}
