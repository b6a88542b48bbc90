/*
 * Checked exception that carries a numeric code and a description looked up from a resource
 * bundle. For any code other than -1, the two-argument constructor prefixes the bundle text for
 * that code to the message, or explains which lookup failed. The one-argument constructor, and
 * code -1, leave codigo at 0 and descripcion null.
 */
package co.com.garribex.verify.certificates.exception;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class VerifyCertificateException extends Exception {

	
	public int getCodigo() {
		return codigo;
	}


	private static final long serialVersionUID = 1L;
	private int codigo;
	/**
	 * Static, so every coded construction reloads this one bundle shared by all instances.
	 */
	private static ResourceBundle configuracion;

	private String descripcion;

	public String getDescripcion() {
		return descripcion;
	}

	public VerifyCertificateException(String texto, int codigo) {
		super(texto);
		
		if (codigo != -1) {
			
		
		
			try {
				configuracion = ResourceBundle
						.getBundle("co.com.garribex.verify.certificates.exception.errores");
				this.codigo = codigo;
				// The code is looked up as a decimal string key: code 7 with text "x" gives the
				// value for "7", a space, then "x".
				this.descripcion = configuracion.getString(Integer
						.toString(codigo))
						+ " " + texto;
			} catch (NullPointerException npe) {
				this.codigo = codigo;
				this.descripcion = "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : co.com.garribex.verify.certificates.exception.errores: "
						+ texto;
	
			} catch (MissingResourceException mre) {
				this.codigo = codigo;
				this.descripcion = "No se encuentra el c\u00f3digo " + codigo + " en archivo de configuraciOn de errores (MissingResourceException) :co.com.garribex.verify.certificates.exception.errores: "
						+ texto;
				
				
			}
		
		}
	}
	
	public VerifyCertificateException(String texto) {
		super(texto);
	}

	
}
