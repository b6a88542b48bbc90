package co.com.garribex.sign;

/**
 * Tipos de servidor de firma remota.
 */
public class WSSignServer {

	/**
	 * This is not final, so it cannot serve as a switch case label.
	 */
	public static String WAS = "WAS";

}
