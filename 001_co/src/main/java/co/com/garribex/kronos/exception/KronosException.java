package co.com.garribex.kronos.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;

/**
 * Error del cliente de estampado de tiempo.
 */
public class KronosException extends Exception {

	private static final long serialVersionUID = 1L;

	public KronosException(String texto) {
		super(texto);
	}

	/**
	 * Metodo encargado de buscar el mensaje asociado al codigo de error
	 */
	public static String getMessage(String codigo) {
		// Static and taking a code, so it overloads rather than overrides Throwable.getMessage().
		try {
			return GetMessageFromResource.consultarMensajeRespuesta(codigo, "kronos");
		} catch (NullPointerException e) {
			// A missing resource still yields a text ending in the code, so callers always get a
			// string.
			return "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : " + codigo;
		} catch (MissingResourceException e) {
			return "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : " + codigo;
		}
	}

}
