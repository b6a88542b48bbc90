package co.com.garribex.xades4j.exception;

/**
 * Error de la firma XAdES, con su codigo y descripcion; construida desde otra excepcion conserva
 * su causa.
 */
public class GarribexXades4jException extends Exception {

	private static final long serialVersionUID = 1L;
	private int codigo;
	private String descripcion;

	public GarribexXades4jException(String texto, int codigo) {
		super(texto);
		this.codigo = codigo;
		this.descripcion = texto;
	}

	public GarribexXades4jException(Throwable cause) {
		// A wrapped cause gets code 500 and a null descripcion. getMessage is then the cause's
		// toString.
		super(cause);
		this.codigo = 500;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

}
