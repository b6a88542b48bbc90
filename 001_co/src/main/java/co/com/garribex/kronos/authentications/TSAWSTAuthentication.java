package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;

/**
 * Estampado por el servicio web de la TSA: la estampa se obtiene con
 * TimeStampObject.getStampWSTimeStamp().
 */
public class TSAWSTAuthentication extends TSAAuthentication {

	/**
	 * TimeStampObject.send neither adds a header nor signs for this type.
	 */
	private static final long serialVersionUID = 1L;

}
