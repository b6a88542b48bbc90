/*
 * Bundles what PKCS7Sign needs for one PKCS#7 signature, on top of the data, revocation,
 * certificate and token settings kept by SignatureParameters. The attached flag decides whether
 * content is embedded and whether bytesToSign may be co-signed. A non-empty file name becomes a
 * signed attribute. The timestamp flag with tsaProperties asks for a time stamp after signing.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.Serializable;

public class PKCS7Parameters extends SignatureParameters  implements Serializable  {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = -8003569931562690195L;
	/**
	 * True embeds the content and lets PKCS7Sign try bytesToSign as an existing signed structure
	 * to add a signer to; false gives a detached signature.
	 */
	private boolean attached;
	private PKCS7ParametersSignature pkcs7ParametersSignature;
	private TSAProperties tsaProperties;
	private String fileNameAndExtension;
	private boolean timestamp;

	public PKCS7Parameters(byte[] bytesToSign, RevocationVerify revocationVerify, 
			CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf, boolean attached) throws VerifyCertificateException, VerifyCertificatesInitException {
		super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);

		this.attached = attached;
		this.pkcs7ParametersSignature = new PKCS7ParametersSignature();
	}

	/**
	 * Sets the flag and the settings together, so isTimestamp turns true only through this call,
	 * and nothing here turns it back off.
	 */
	public void setTimeStampSettings(TSAProperties tsaProperties) throws KronosException {

			this.timestamp = true;
			this.tsaProperties = tsaProperties;
	}

	public TSAProperties getTsaProperties() {
		return tsaProperties;
	}

	@Override
	public void validate() throws SignatureParametersException {

		super.validateData("S0102");

	}

	public boolean isAttached() {
		return attached;
	}

	public String getFileNameAndExtension() {
		return fileNameAndExtension;
	}	

	public void setFileNameAndExtension(String fileNameAndExtension) {
		this.fileNameAndExtension = fileNameAndExtension;
	}

	public PKCS7ParametersSignature getPkcs7ParametersSignature() {
		return pkcs7ParametersSignature;
	}

	public boolean isTimestamp() {
		return timestamp;
	}	



}
