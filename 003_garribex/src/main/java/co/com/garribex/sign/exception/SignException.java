/*
 * Checked exception for signing errors, with two static helpers: getMessage resolves an error code
 * against the "sign" message resource, and getStackTrace renders any throwable's stack trace as a
 * string.
 */
package co.com.garribex.sign.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.MissingResourceException;

public class SignException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Metodo encargado de buscar el mensaje asociado al codigo de error
	 */
	public static String getMessage(String codigo) {
		String mensaje = "";
		try {
			// Either caught lookup failure returns a fallback text that names the exception type
			// and appends the code, so a failed lookup still yields a message.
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
	
	public static String getStackTrace(final Throwable aThrowable) {
	    final Writer result = new StringWriter();
	    // Printing through a PrintWriter into a StringWriter captures the trace text in memory
	    // instead of writing it to standard error.
	    final PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}
	
	public SignException(String texto) {
		super(texto);
	}

}
