/*
 * Holds the revocation-checking settings for one verification: whether CRL and/or OCSP checks are
 * on, where CRLs are read from, the OCSP server, OCSP proxy details, the reference date and any
 * CRL bytes supplied directly. The constructor derives the crl, ocsp and crlAccess values from the
 * verify type. The getters then expose them, and a few setters let callers override them.
 */
package co.com.garribex.verify.certificates.revocation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RevocationVerify implements Serializable 
{

	private static final long serialVersionUID = 592246164493181490L;

	/**
	 * Possible values of crlAccess; the constructor only ever assigns the local one.
	 */
	public static final String CRL_DOWNLOAD_TYPE_LOCAL = "localCRL";
	public static final String CRL_DOWNLOAD_TYPE_REMOTE = "remoteCRL";
	
	private String keyStorePath ;
	private String verifyType = "";
	private String crlAccess = "";
	private String crlPathDirectory = "";
	private boolean crl ;
	private boolean ocsp ;
	private String oscpServer= "";
	private boolean ocspProxy;
	private String proxyOscp="";
	private String proxyOscpPort= "";
	private String proxyOscpUser= "";
	private String proxyOscpPassword = "";
	private java.util.Calendar calendar;
	private java.util.List<byte[]> crlBytes;
	


	/**
	 * verifyType must be non-null because equals is called on it. A value matching none of the
	 * four VerifyType constants leaves crl and ocsp false and crlAccess empty. crlDirectory is
	 * stored in every case.
	 */
	public RevocationVerify(String verifyType, Calendar calendar, String crlDirectory, String serverOCSP)  
	{
		super();
		this.verifyType = verifyType;
		crlPathDirectory = crlDirectory;
		// CRL_ONLY reads CRLs locally and turns OCSP and its proxy off; serverOCSP is ignored.
		if (verifyType.equals(VerifyType.CRL_ONLY)) 
		{
			crlAccess = CRL_DOWNLOAD_TYPE_LOCAL;
			this.crl = true;
			this.ocsp = false;	
			this.ocspProxy = false;
			this.crlPathDirectory = crlDirectory;
		}
		// OCSP_ONLY leaves crlAccess at its empty default and keeps ocspProxy at its default
		// false.
		if (verifyType.equals(VerifyType.OCSP_ONLY)) 
		{
			this.crl = false;
			this.ocsp = true;
			this.oscpServer = serverOCSP;
			this.crlPathDirectory = crlDirectory;
		}
		// CRL_OCSP and OCSP_CRL set identical fields here; only the stored verifyType tells them
		// apart.
		if (verifyType.equals(VerifyType.CRL_OCSP)) 
		{
			crlAccess = CRL_DOWNLOAD_TYPE_LOCAL;
			this.crl = true;
			this.ocsp = true;
			this.oscpServer = serverOCSP;
			this.crlPathDirectory = crlDirectory;
		}
		if (verifyType.equals(VerifyType.OCSP_CRL)) 
		{
			crlAccess = CRL_DOWNLOAD_TYPE_LOCAL;
			this.crl = true;
			this.ocsp = true;
			this.oscpServer = serverOCSP;
			this.crlPathDirectory = crlDirectory;
		}
		// A null calendar means the current date and time at construction; otherwise the caller's
		// own object is kept, not copied.
		if (calendar == null)
		{
			this.calendar = new GregorianCalendar();
		}
		else
			this.calendar =calendar;
	}

	public boolean isCrl() {
		return crl;
	}

	public void setCrl(boolean crl) {
		this.crl = crl;
	}

	public String getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getOscpServer() {
		return oscpServer;
	}

	public boolean isOcspProxy() {
		return ocspProxy;
	}

	
	public String getProxyOscp() {
		return proxyOscp;
	}

	public String getProxyOscpPort() {
		return proxyOscpPort;
	}

	public String getProxyOscpUser() {
		return proxyOscpUser;
	}

	public String getProxyOscpPassword() {
		return proxyOscpPassword;
	}

	public String getCrlAccess() {
		return crlAccess;
	}

	public String getCrlPathDirectory() {
		return crlPathDirectory;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Copies the instant into a fresh Calendar in the default time zone, so later changes to the
	 * argument do not reach this field, unlike the constructor. The argument's zone is not carried
	 * over. A null argument throws NullPointerException.
	 */
	public void setCalendar(Calendar calendar) 
	{
		Calendar cal = Calendar.getInstance(); //get the current date and time 
		cal.setTime(calendar.getTime());
		
		this.calendar = cal;
	}

	public boolean isOcsp() {
		return ocsp;
	}

	public java.util.List<byte[]> getCrlBytes() {
		return crlBytes;
	}

	public void setCrlBytes(java.util.List<byte[]> crlBytes) {
		this.crlBytes = crlBytes;
	}
}
