package co.com.garribex.attachment.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;

/**
 * getMessage resolves error codes from the "attachment" message resource; the callers shown only
 * use this static method.
 */
public class AttachmentPDFException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * @param texto
	 */
	public AttachmentPDFException(String texto){
		super(texto);
	}
	
	/**
	 * Obtiene el mensaje de error asociado al codigo
	 * 
	 * @param codigo
	 * @return el mensaje de error
	 */
	public static String getMessage(String codigo){
		// When the resource cannot be loaded, the code is still returned inside a fixed text, so
		// callers always get a non-null message.
		try {
			return GetMessageFromResource.consultarMensajeRespuesta(codigo, "attachment");
		} catch (NullPointerException e) {
			return "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : " + codigo;
		} catch (MissingResourceException e) {
			return "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : " + codigo;
		}
	}
}
