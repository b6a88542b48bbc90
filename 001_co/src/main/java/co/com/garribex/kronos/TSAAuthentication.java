package co.com.garribex.kronos;

import java.io.Serializable;

/**
 * Forma en que el cliente se autentica ante la autoridad de estampado de tiempo (TSA).
 */
public abstract class TSAAuthentication implements Serializable {

	/**
	 * TimeStampObject.send acts only on the user/password and certificate subclasses.
	 */
	private static final long serialVersionUID = 1L;

}
