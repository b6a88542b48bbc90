/*
 * String constants naming the revocation-check modes, matched with equals by the RevocationVerify
 * constructor.
 */
package co.com.garribex.verify.certificates.revocation;

public class VerifyType 
{
	
	public static final String CRL_ONLY = "CRL_ONLY";
	public static final String OCSP_ONLY = "OCSP_ONLY";
	public static final String CRL_OCSP = "CRL_OCSP";
	public static final String OCSP_CRL = "OCSP_CRL";
	
}
