package co.com.garribex.certitoken;

import co.com.garribex.sign.exception.SignatureParametersException;

import java.io.Serializable;

/**
 * Configuracion de las rutas de los servicios de CertiToken
 *
 */
public class CertiTokenConfiguration implements Serializable{
	
	private static final long serialVersionUID = 1233176916210236100L;
	private String URL_MS_SIGN; //Ruta al servicio firma de Certi Token
	private String URL_MS_LIST_CERTIFICATE; //Ruta al servicio de Certi Token para listar Certificados

	/**
	 * Configuracion de las rutas 
	 * 
	 * @param uRL_MS_SIGN
	 * @param uRL_MS_LIST_CERTIFICATE
	 */
	public CertiTokenConfiguration(String uRL_MS_SIGN,
			String uRL_MS_LIST_CERTIFICATE) {
		super();
		URL_MS_SIGN = uRL_MS_SIGN;
		URL_MS_LIST_CERTIFICATE = uRL_MS_LIST_CERTIFICATE;
	}
	
	/**
	 * Valida que las url no sean nulas para CertiToken
	 * 
	 * @throws SignatureParametersException
	 */
	public void validate() throws SignatureParametersException {
		// Throws only when both URLs are null; if just one is null, the check below throws
		// NullPointerException on that one.
		if (this.URL_MS_SIGN == null && this.URL_MS_LIST_CERTIFICATE == null) {
			throw new SignatureParametersException("La URL de firma o de Listar los certificados para CertiToken no puede ser nula");
		}
		// Rejects only when both URLs are empty; one empty and one set passes validation.
		if (this.URL_MS_SIGN.equals("") && this.URL_MS_LIST_CERTIFICATE.equals("")) {
			throw new SignatureParametersException("La URL de firma o de Listar los certificados para CertiToken no puede ser vacia");
		}
	}

	/**
	 * @return the uRL_MS_SIGN
	 */
	public String getURL_MS_SIGN() {
		return URL_MS_SIGN;
	}

	/**
	 * @param uRL_MS_SIGN the uRL_MS_SIGN to set
	 */
	public void setURL_MS_SIGN(String uRL_MS_SIGN) {
		URL_MS_SIGN = uRL_MS_SIGN;
	}

	/**
	 * @return the uRL_MS_LIST_CERTIFICATE
	 */
	public String getURL_MS_LIST_CERTIFICATE() {
		return URL_MS_LIST_CERTIFICATE;
	}

	/**
	 * @param uRL_MS_LIST_CERTIFICATE the uRL_MS_LIST_CERTIFICATE to set
	 */
	public void setURL_MS_LIST_CERTIFICATE(String uRL_MS_LIST_CERTIFICATE) {
		URL_MS_LIST_CERTIFICATE = uRL_MS_LIST_CERTIFICATE;
	}

}
