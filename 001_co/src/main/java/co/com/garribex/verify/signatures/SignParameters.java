/*
 * Carries the inputs for verifying one signature: the signed document, optional detached content,
 * revocation settings, a PDF password and an id. VerifyFabric passes an instance to the chosen
 * verifier's constructor. The fields are plain holders with no validation.
 */
package co.com.garribex.verify.signatures;

import co.com.garribex.verify.certificates.revocation.RevocationVerify;

public class SignParameters 
{
	/**
	 * Both byte arrays are stored and returned by reference, so changes a caller makes after
	 * setting them are seen through the getters.
	 */
	private byte[] documentSigned;
	private byte[] signedContentDetached;
	private RevocationVerify revocationValidation;
	private String pdfPasswordCypher;
	private String id;

	public byte[] getDocumentSigned() {
		return documentSigned;
	}
	
	public void setDocumentSigned(byte[] documentSigned) {
		this.documentSigned = documentSigned;
	}
	
	public RevocationVerify getRevocationValidation() {
		return revocationValidation;
	}
	
	public void setRevocationValidation(RevocationVerify revocationValidation) {
		this.revocationValidation = revocationValidation;
	}

	public byte[] getSignedContentDetached() {
		return signedContentDetached;
	}

	public void setSignedContentDetached(byte[] signedContentDetached) {
		this.signedContentDetached = signedContentDetached;
	}

	public String getPdfPasswordCypher() {
		return pdfPasswordCypher;
	}

	public void setPdfPasswordCypher(String pdfPasswordCypher) {
		this.pdfPasswordCypher = pdfPasswordCypher;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
