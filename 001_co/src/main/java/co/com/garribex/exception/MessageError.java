/*
 * Reads a message by code from the es_CO exception bundle.
 */
package co.com.garribex.exception;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageError {

	/**
	 * A code with no key in the bundle makes getString throw MissingResourceException.
	 */
	public static String getMessage(String codigo) {
		
		Locale locale = new Locale("es","CO");
		ResourceBundle config = ResourceBundle.getBundle("co.com.garribex.exception.mensajes", locale);
		
		return config.getString(codigo);
	}
	
}
