/*
 * Builds error texts from the "attachment" message resource, keyed by a short code.
 */
package co.com.garribex.attachment.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;

public class AttachmentPDFException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttachmentPDFException(String texto) {
		super(texto);
	}

	/**
	 * If the lookup throws a NullPointerException or MissingResourceException, a fixed text naming
	 * the code is returned, so callers always get a message.
	 */
	public static String getMessage(String codigo) {
		try {
			return GetMessageFromResource.consultarMensajeRespuesta(codigo, "attachment");
		} catch (NullPointerException e) {
			return  "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : " + codigo;
		} catch (MissingResourceException e) {
			return  "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : " + codigo;
		}
	}

}
