/*
 * Loads a key store from in-memory bytes using the store password, then passes the loaded instance
 * to KeyStoreSystemKeyStoreKeyingDataProvider, which supplies xades4j's signing key and
 * certificate.
 */
package co.com.garribex.sign.xml.xades.xades4j.providers.impl;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Llave y certificado de firma tomados de un almacen (p. ej. PKCS#12) dado en bytes.
 */
public class ByteSystemKeyStoreKeyingDataProvider extends KeyStoreSystemKeyStoreKeyingDataProvider {

	public ByteSystemKeyStoreKeyingDataProvider(String keyStoreType, byte[] keyStore, SigningCertSelector certificateSelector,
			KeyStorePasswordProvider storePasswordProvider, KeyEntryPasswordProvider entryPasswordProvider,
			boolean returnFullChain) throws KeyStoreException {
		// The store must be loaded before super runs, so loading happens in a static helper used
		// as an argument.
		super(keyStoreType, load(keyStoreType, keyStore, storePasswordProvider), certificateSelector, storePasswordProvider,
				entryPasswordProvider, returnFullChain);
	}

	private static KeyStore load(String keyStoreType, byte[] keyStore, KeyStorePasswordProvider storePasswordProvider)
			throws KeyStoreException {
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		try {
			// Any failure here, including null bytes, a wrong password or corrupt data, is
			// rethrown as KeyStoreException with the original as cause.
			ks.load(new ByteArrayInputStream(keyStore), storePasswordProvider.getPassword());
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		return ks;
	}

}
