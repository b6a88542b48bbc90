package co.com.garribex.validate;

import co.com.garribex.exception.MessageError;

/**
 * Clase de validación de los datos de entrada.
 *
 */
public class ValidateInformation {
	

	/**
	 * Método de validación de información 
	 * @param args datos de entrada; se validan las seis primeras posiciones.
	 * @return boolean true si todos los campos están informados.
	 */
	public static boolean validate(String[] args) {
		
		// The checks run in order and stop at the first blank field, so only one message is
		// printed. args must hold at least six entries, or an ArrayIndexOutOfBoundsException is
		// thrown.
		if(args[0]==null || args[0].isEmpty()){
			System.out.println(MessageError.getMessage("001"));
			return false;
		}
		else if(args[1]==null || args[1].isEmpty()){
			System.out.println(MessageError.getMessage("002"));
			return false;
		}
		else if(args[2]==null || args[2].isEmpty()){
			System.out.println(MessageError.getMessage("003"));
			return false;
		}
		else if(args[3]==null || args[3].isEmpty()){
			System.out.println(MessageError.getMessage("004"));
			return false;
		}
		else if(args[4]==null || args[4].isEmpty()){
			System.out.println(MessageError.getMessage("005"));
			return false;
		}
		else if(args[5]==null || args[5].isEmpty()){
			System.out.println(MessageError.getMessage("006"));
			return false;
		}
		
		// Entries after the sixth are never checked.
		return true;
	}

}
