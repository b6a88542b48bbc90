package co.com.garribex.commons.response;

import java.io.Serializable;

/**
 * Mensaje de un proceso: codigo, texto y traza del error que lo origino.
 */
public class MessageResponse implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay compatible while the field names and types stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private String codigo;
	private String mensaje;
	private String trace;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

}
