package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;

/**
 * La solicitud de estampa se envia sin autenticacion.
 */
public class TSAWithoutAuthentication extends TSAAuthentication {

	/**
	 * Matched by no branch in send, so the request goes out unsigned and without a header.
	 */
	private static final long serialVersionUID = 1L;

}
