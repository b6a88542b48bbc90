/*
 * Always selects the certificate at index 0 of the list xades4j passes in.
 */
package co.com.garribex.sign.xml.xades.xades4j.providers.impl;

import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

/**
 * Elige el primer certificado del almacen.
 */
public class FirstCertificateSelector implements KeyStoreKeyingDataProvider.SigningCertSelector {

	@Override
	public X509Certificate selectCertificate(List<X509Certificate> certificates) {
		// An empty list throws IndexOutOfBoundsException.
		return certificates.get(0);
	}

}
