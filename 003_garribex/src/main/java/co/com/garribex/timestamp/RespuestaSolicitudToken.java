package co.com.garribex.timestamp;

/**
 * Respuesta del servicio web de estampado: codigo ("T0000" = correcto), mensaje y la estampa
 * (TimeStampToken DER).
 */
public class RespuestaSolicitudToken {

	private String codigo;
	private String mensaje;
	/**
	 * The array is stored and returned as given, not copied.
	 */
	private byte[] estampa;

	public RespuestaSolicitudToken(String codigo, String mensaje, byte[] estampa) {
		this.codigo = codigo;
		this.mensaje = mensaje;
		this.estampa = estampa;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public byte[] getEstampa() {
		return estampa;
	}

}
