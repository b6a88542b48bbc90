/*
 * Failure variant of EntityResponse. It holds fault code, string and actor fields, which have
 * getters only, plus a message, exception text and status code that local code can set.
 */
package co.com.garribex.listCertificate.model;

/**
 * Error del servicio de lista de certificados, o de la consulta local.
 */
public class ErrorResponse extends EntityResponse {

	private String faultCode;
	private String faultString;
	private String faultActor;
	private String errorMessage;
	private String exception;
	private int statusCode;

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}

	public String getFaultActor() {
		return faultActor;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The message, exception and status code fields are the only ones with setters.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
