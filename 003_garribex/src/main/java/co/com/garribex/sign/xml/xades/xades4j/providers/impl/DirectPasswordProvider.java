/*
 * Returns one password for the key store and for every entry, and ignores the alias and
 * certificate.
 */
package co.com.garribex.sign.xml.xades.xades4j.providers.impl;

import java.security.cert.X509Certificate;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

/**
 * La misma clave para el almacen y para sus llaves.
 */
public class DirectPasswordProvider implements KeyStoreKeyingDataProvider.KeyStorePasswordProvider,
		KeyStoreKeyingDataProvider.KeyEntryPasswordProvider {

	private final String password;

	public DirectPasswordProvider(String password) {
		this.password = password;
	}

	@Override
	public char[] getPassword() {
		// A fresh char array is returned on each call, so a caller can clear it without affecting
		// later calls.
		return password.toCharArray();
	}

	@Override
	public char[] getPassword(String alias, X509Certificate certificate) {
		return password.toCharArray();
	}

}
