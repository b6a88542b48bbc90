package co.com.garribex.kronos.authentications;

/**
 * Cuenta de CertiToken ante la TSA: se autentica con su usuario y clave (HTTP Basic).
 */
public class TSACertiTokenAuthentication extends TSAUserPassAuthentication {

	private static final long serialVersionUID = 1L;

	/**
	 * user and password go to the superclass, so the request is sent with HTTP Basic.
	 */
	public TSACertiTokenAuthentication(String url, String user, String password, String serialCertificate, String issuer) {
		super(user, password);
	}

}
