/*
 * Checked exception for certificate initialization errors; its static getMessage turns an error
 * code into text from the "sign" message resource.
 */
package co.com.garribex.sign.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;

/**
 * Excepcion generada durante la inicializacion de certificados
 *
 */
public class CertificateInitException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Metodo encargado de buscar el mensaje asociado al codigo de error
	 */
	public static String getMessage(String codigo) {
		String mensaje = "";
		try {
			// If the lookup throws NullPointerException or MissingResourceException, the result is
			// a fallback text naming that exception and ending with the code; other exceptions
			// propagate.
			mensaje = GetMessageFromResource.consultarMensajeRespuesta(codigo, "sign");
		} catch (NullPointerException e) {
			mensaje = new StringBuilder("No se puede cargar el archivo de configuraciOn de errores "
					+ "(NullPointerException) : ").append(codigo).toString();
		} catch (MissingResourceException e) {
			mensaje = new StringBuilder("No se puede cargar el archivo de configuraciOn de errores "
					+ "(MissingResourceException) : ").append(codigo).toString();
		}
		return mensaje;
	}

	public CertificateInitException(String texto) {
		super(texto);
	}
	

}
