/*
 * Holds the connection settings for a remote signing service (endpoint, client, password, policy
 * name and server type), each with a getter and setter. No certificate, key or chain is loaded, so
 * the inherited fields stay null. The constructors do not call validate, so null arguments are
 * only reported when validate is called, and it checks four of the five settings.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.WSSignServer;
import co.com.garribex.sign.exception.CertificateInitException;

public class CertificateFromWSSign extends CertificateConfiguration {
	
	/**
	 * Declares its own serialVersionUID, separate from the one in CertificateConfiguration.
	 */
	private static final long serialVersionUID = 1L;
	
	private String endPointWssign;
	
	private String clientWssign;
	
	private String passwordWssign;
	
	private String politicaWssign;
	
	private String typeServer;
	
	/**
	 * All settings start null and must be filled through the setters before validate can pass.
	 */
	public CertificateFromWSSign(){
	}

	public CertificateFromWSSign(String endPointWssign, String clientWssign, String passwordWssign, String politicaWssign){
		this.endPointWssign = endPointWssign;
		this.clientWssign = clientWssign;
		this.passwordWssign = passwordWssign;
		this.politicaWssign = politicaWssign;
		// When no server type is given, it defaults to WSSignServer.WAS.
		this.typeServer = WSSignServer.WAS;
	}
	
	public CertificateFromWSSign(String endPointWssign, String clientWssign, String passwordWssign, String politicaWssign, String typeServer){
		this.endPointWssign = endPointWssign;
		this.clientWssign = clientWssign;
		this.passwordWssign = passwordWssign;
		this.politicaWssign = politicaWssign;
		// The given server type is stored as is, including null.
		this.typeServer = typeServer;
	}
	
	@Override
	public void validate() throws CertificateInitException {
		// typeServer is not checked, so a null server type passes validation.
		if(this.endPointWssign == null || this.clientWssign == null || this.passwordWssign == null || this.politicaWssign == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}
	}

	/**
	 * @return the endPointWssign
	 */
	public String getEndPointWssign() {
		return endPointWssign;
	}

	/**
	 * @param endPointWssign the endPointWssign to set
	 */
	public void setEndPointWssign(String endPointWssign) {
		this.endPointWssign = endPointWssign;
	}

	/**
	 * @return the clientWssign
	 */
	public String getClientWssign() {
		return clientWssign;
	}

	/**
	 * @param clientWssign the clientWssign to set
	 */
	public void setClientWssign(String clientWssign) {
		this.clientWssign = clientWssign;
	}

	/**
	 * @return the passwordWssign
	 */
	public String getPasswordWssign() {
		return passwordWssign;
	}

	/**
	 * @param passwordWssign the passwordWssign to set
	 */
	public void setPasswordWssign(String passwordWssign) {
		this.passwordWssign = passwordWssign;
	}

	/**
	 * @return the politicaWssign
	 */
	public String getPoliticaWssign() {
		return politicaWssign;
	}

	/**
	 * @param politicaWssign the politicaWssign to set
	 */
	public void setPoliticaWssign(String politicaWssign) {
		this.politicaWssign = politicaWssign;
	}

	/**
	 * @return the typeServer
	 */
	public String getTypeServer() {
		return typeServer;
	}

	/**
	 * @param typeServer the typeServer to set
	 */
	public void setTypeServer(String typeServer) {
		this.typeServer = typeServer;
	}	
}
