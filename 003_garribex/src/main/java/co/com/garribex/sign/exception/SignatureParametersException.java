package co.com.garribex.sign.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;

/**
 * Encargado de procesar el error generado cuando los parametros de la firma no
 * son validos
 *
 *
 */
public class SignatureParametersException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Metodo encargado de buscar el mensaje asociado al codigo de error
	 */
	public static String getMessage(String codigo) {
		// Starts empty so a string is always returned; failed lookups produce a fallback that
		// includes the code.
		String mensaje = "";
		try {
			// The message for the code is read from the "sign" resource bundle.
			mensaje = GetMessageFromResource.consultarMensajeRespuesta(codigo, "sign");
		} catch (NullPointerException e) {
			// Missing configuration yields a message naming the code rather than a thrown
			// exception.
			mensaje = new StringBuilder("No se puede cargar el archivo de configuraciOn de errores "
					+ "(NullPointerException) : ").append(codigo).toString();
		} catch (MissingResourceException e) {
			mensaje = new StringBuilder("No se puede cargar el archivo de configuraciOn de errores "
					+ "(MissingResourceException) : ").append(codigo).toString();
		}
		return mensaje;
	}
	

	public SignatureParametersException(String texto) {
		super(texto);
	}

}
