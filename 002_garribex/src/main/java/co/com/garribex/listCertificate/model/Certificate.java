/*
 * Read-only record of one subscriber certificate. It has no setters and no constructor with
 * arguments, so its fields are filled only by code that writes private fields directly.
 */
package co.com.garribex.listCertificate.model;

/**
 * Certificado de un suscriptor de CertiToken; serial e issuer lo identifican al firmar.
 */
public class Certificate {

	private String cn;
	private String o;
	private String serialNumber;
	private String ou;
	/**
	 * serial and serialNumber are separate fields, and nothing here relates them.
	 */
	private String serial;
	private String issuer;
	private Validity validity;

	public static class Validity {

		/**
		 * Validity dates are kept as raw strings and are never parsed here.
		 */
		private String notBefore;
		private String notAfter;

		public String getNotBefore() {
			return notBefore;
		}

		public String getNotAfter() {
			return notAfter;
		}

	}

	public String getCn() {
		return cn;
	}

	public String getO() {
		return o;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getOu() {
		return ou;
	}

	public String getSerial() {
		return serial;
	}

	public String getIssuer() {
		return issuer;
	}

	public Validity getValidity() {
		return validity;
	}

}
