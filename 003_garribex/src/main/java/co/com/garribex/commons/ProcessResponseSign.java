package co.com.garribex.commons;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.sign.exception.SignException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contiene la respuesta sobre el resultado de un proceso de firma o validacion
 *
 */
public class ProcessResponseSign extends ProcessResponse{

	/* Resultado del proceso como array de bytes */
	private byte[] resultado;
	private String id;
	private Date timeStamp;
	private boolean isTimeStamped;

	/**
	 * Starts as an empty list so that the single-certificate setter can add without a null check.
	 */
	private List<X509Certificate> signCertificates = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ProcessResponseSign() {
	}

	/**
	 * Every constructor that takes a result marks the response as successful; the no-argument one
	 * leaves the success flag unset.
	 */
	public ProcessResponseSign(byte[] resultado) {
		super.setExito(true);
		this.resultado = resultado;
	}

	public ProcessResponseSign(byte[] resultado, Date timeStamp) {
		super.setExito(true);
		this.resultado = resultado;
		this.timeStamp = timeStamp;
	}

	public ProcessResponseSign(byte[] resultado, Date timeStamp,
			boolean isStamped) {
		super.setExito(true);
		this.resultado = resultado;
		this.timeStamp = timeStamp;
		this.setTimeStamped(isStamped);
	}

	public byte[] getResultado() {
		return resultado;
	}

	public void setResultado(byte[] resultado) {
		this.resultado = resultado;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isTimeStamped() {
		return isTimeStamped;
	}

	public void setTimeStamped(boolean isTimeStamped) {
		this.isTimeStamped = isTimeStamped;
	}

	/**
	 * Inserta un certificado X509 a la lista de certificados obtenidos de una
	 * firma. Se inserta uno a la vez
	 * 
	 * @param signCertificate
	 */
	public void setSignCertificates(X509Certificate signCertificate) {
		this.signCertificates.add(signCertificate);
	}

	/**
	 * Retorna la lista de certificados X509 obtenidos de una firma
	 * 
	 * @return
	 */
	public List<X509Certificate> getSignCertificates() {
		return signCertificates;
	}

	/**
	 * Establece la lista de certificados X509 obtenidos de una firma La lista
	 * reemplaza cualquier certificado que haya sido previamente agregado
	 * 
	 * @param signCertificates
	 */
	public void setSignCertificates(List<X509Certificate> signCertificates) {
		this.signCertificates = signCertificates;
	}

	/**
	 * Genera la estructura de una respuesta con un error proveniente del
	 * servicio de firma
	 * 
	 * @param code
	 * @param exception
	 * @return
	 */
	public static ProcessResponseSign getBadProcessResponse(String code,
			Exception exception) {
		ProcessResponseSign processResponse = new ProcessResponseSign();
		MessageResponse messageResponse = new MessageResponse();

		processResponse.setExito(false);

		messageResponse.setCodigo(code);
		messageResponse.setMensaje(SignException.getMessage(code) + " "
				+ exception.getMessage());
		messageResponse.setTrace(SignException.getStackTrace(exception));

		processResponse.addMessage(messageResponse);

		return processResponse;
	}

}
