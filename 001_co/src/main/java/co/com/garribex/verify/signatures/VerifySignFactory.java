package co.com.garribex.verify.signatures;

import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.lang.reflect.Constructor;

public class VerifySignFactory {

	/* Atributos */

	/** PKCS7 atached */
	public static String PKCS7AttachedFile = "pkcs7.attached.VerifyPKCS7Attached";

	/** PKCS7 detached */
	public static String PKCS7detachedFile = "pkcs7.detached.VerifyPKCS7Detached";

	/** XML enveloped */
	public static String XMLenvelopedFile = "xml.enveloped.VerifyXMLEnveloped";

	/** XML enveloping */
	public static String XMLenvelopingFile = "xml.enveloping.VerifyXMLEnveloping";

	/** PDF */
	public static String PDFFile = "pdf.VerifyPDF";

	/* Metodos */

	/**
	 * Metodo estatico que se encarga de devolver una instancia de
	 * VerifySign configurada con los parametros requeridos.
	 */
	public static VerifySign getVerifier(String typeVerifier, SignParameters signParameters) throws VerifyCertificatesInitException {
		try {

			// typeVerifier is appended to the formats package, so PDFFile loads
			// co.com.garribex.verify.signatures.formats.pdf.VerifyPDF. The class needs a public
			// constructor taking SignParameters.
			Constructor<VerifySign> constructor = (Constructor<VerifySign>) Class.forName("co.com.garribex.verify.signatures.formats." + typeVerifier).getConstructor(SignParameters.class);
			return constructor.newInstance(signParameters);
		} catch (Exception e) {
			// Reflection errors from the constructor often have no message of their own, so the
			// cause's message is used instead.
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				throw new VerifyCertificatesInitException(e.getMessage() + "");
			} else {
				throw new VerifyCertificatesInitException(e.getCause().getMessage() + "");
			}
		}
	}
}
