package co.com.garribex.commons.messages;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Clase para obtener los mensajes
 * definidos en recursos.
 */
public abstract class GetMessageFromResource {

	/**
	 * Consulta el mensaje asociado al codigo en el repositorio de recursos
	 * del componente indicado.
	 */
	public static String consultarMensajeRespuesta(String codigo,String componente){
		
		Locale locale = new Locale("es", "CO");
		// The component name is placed inside the bundle base name, so a null componente yields
		// the package segment "null" and a missing bundle throws MissingResourceException.
		ResourceBundle config = ResourceBundle.getBundle("co.com.garribex.commons.mensajes."
				+ componente + ".mensajes", locale);
		// Throws MissingResourceException when the code has no entry; a null code throws
		// NullPointerException.
		return config.getString(codigo);
	}
	

}
