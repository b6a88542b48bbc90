package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Common base for every source of signing material; each subclass fills the protected fields it
 * can and checks its own inputs in validate().
 */
public abstract class CertificateConfiguration implements Serializable{
	
	/** Serial version UID. */
	private static final long serialVersionUID = 1233176916210236100L;

	protected X509Certificate certificateX509;
	
	protected Certificate[] certificateChain;
	
	protected PrivateKey privateKey;
	
    protected String pathP12;
	
	protected String passwordP12;
	
	protected Provider provider;
	
	protected boolean fromSunWindowsCAPI;
	
	/**
	 * Valida que los valores utilizados para instanciar 
	 * los clases que heredan desde CertificateConfiguration
	 * sean correctos.
	 * @throws CertificateInitException Excepción personalizada
	 * lanzada por los errores presentados.
	 */
	public abstract void validate() throws CertificateInitException;
	
	/**
	 * Se encarga de traer el certificado.
	 * @return Certificado utilizado para firmar
	 */
	public X509Certificate getCertificateX509(){
		return this.certificateX509;
	}
	
	/**
	 * Se encarga trae la llaver privada del certificado utilizado.
	 * @return Llave privada
	 */
	public PrivateKey getPrivateKey(){
		return this.privateKey;
	}

	/**
	 * Se encarga de traer la ruta del certificado.
	 * @return ruta del certificado
	 */
	public String getPathP12() {
		return pathP12;
	}

	/**
	 * Se encarga de traer la clave del certificado.
	 * @return clave del certificado
	 */
	public String getPasswordP12() {
		return passwordP12;
	}

	/**
	 * Se encarga de traer la cadena completa de certificados.
	 * @return cadena de certificados
	 */
	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * @return the provider
	 */
	public Provider getProvider() {
		return provider;
	}
	
	protected void verifyCertificate(){
		boolean propio = false;
		
	}
	/**
	 * Only stored and returned here; nothing in this class sets it except the setter.
	 */
	public boolean isFromSunWindowsCAPI() {
		return fromSunWindowsCAPI;
	}

	public void setFromSunWindowsCAPI(boolean fromSunWindowsCAPI) {
		this.fromSunWindowsCAPI = fromSunWindowsCAPI;
	}
}
