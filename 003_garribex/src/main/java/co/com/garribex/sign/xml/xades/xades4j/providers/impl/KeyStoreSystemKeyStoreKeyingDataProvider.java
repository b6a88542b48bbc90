/*
 * Adapts a key store that is already loaded to xades4j's KeyStoreKeyingDataProvider. It does this
 * with a builder that returns that same instance, and it reads each entry's password from the
 * entry password provider.
 */
package co.com.garribex.sign.xml.xades.xades4j.providers.impl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

/**
 * Llave y certificado de firma tomados de un KeyStore ya cargado.
 */
public class KeyStoreSystemKeyStoreKeyingDataProvider extends KeyStoreKeyingDataProvider {

	public KeyStoreSystemKeyStoreKeyingDataProvider(String keyStoreType, final KeyStore keyStore,
			SigningCertSelector certificateSelector, KeyStorePasswordProvider storePasswordProvider,
			KeyEntryPasswordProvider entryPasswordProvider, boolean returnFullChain) throws KeyStoreException {
		super(new KeyStoreBuilderCreator() {
			@Override
			public KeyStore.Builder getBuilder(KeyStore.ProtectionParameter loadProtection) {
				// The JDK's Builder.newInstance rejects a key store that has not been loaded, with
				// IllegalArgumentException, so callers must load it first.
				return KeyStore.Builder.newInstance(keyStore, loadProtection);
			}
		}, certificateSelector, storePasswordProvider, entryPasswordProvider, returnFullChain);
	}

	@Override
	protected KeyStore.ProtectionParameter getKeyProtection(String entryAlias, X509Certificate entryCert,
			KeyEntryPasswordProvider entryPasswordProvider) {
		// Each entry's protection is built from the password the provider gives for that alias and
		// certificate.
		return new KeyStore.PasswordProtection(entryPasswordProvider.getPassword(entryAlias, entryCert));
	}

}
