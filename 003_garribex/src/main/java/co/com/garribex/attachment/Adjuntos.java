package co.com.garribex.attachment;

/**
 * Un archivo a adjuntar en un PDF: su nombre y su contenido.
 */
public class Adjuntos {

	/**
	 * The name and content are stored and returned as given; the array is not copied.
	 */
	private String nombreArchivo;
	private byte[] archivo;

	public String getNombreArchivo() {
		return nombreArchivo;
	}

	public void setNombreArchivo(String nombreArchivo) {
		this.nombreArchivo = nombreArchivo;
	}

	public byte[] getArchivo() {
		return archivo;
	}

	public void setArchivo(byte[] archivo) {
		this.archivo = archivo;
	}

}
