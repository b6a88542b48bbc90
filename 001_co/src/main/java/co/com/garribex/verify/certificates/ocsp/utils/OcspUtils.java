package co.com.garribex.verify.certificates.ocsp.utils;

import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;

import com.itextpdf.text.pdf.security.CertificateUtil;

import java.security.cert.X509Certificate;

public class OcspUtils {

	/**
	 * URL del servicio OCSP tomada de la extension AIA del certificado.
	 */
	public static String getOcspUrl(X509Certificate cert) throws OcspException {
		// Null means no OCSP URL was found; it becomes an exception so callers never receive null.
		String url = CertificateUtil.getOCSPURL(cert);
		if (url == null) {
			throw new OcspException("El certificado no indica un servidor OCSP.");
		}
		return url;
	}

}
