package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * STAND-IN (stub, not part of the program): the Windows personal certificate store ("Windows-MY")
 * on a machine without one. A JCA provider whose Windows-MY key store holds the key entries of the
 * stand-in CA's signer.p12 (PKI folder and password from stubs/stubs.properties); read-only.
 */
public class WindowsKeyStoreProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsKeyStoreProvider(Properties settings) {
		super("StandInMSCAPI", "1.0", "Stand-in Windows-MY key store");
		String p12 = Paths.get(settings.getProperty("pki.dir", "PKI"), "signer.p12").toString();
		char[] password = settings.getProperty("password").toCharArray();
		putService(new Service(this, "KeyStore", "Windows-MY", PersonalStore.class.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new PersonalStore(p12, password);
			}
		});
	}

	static class PersonalStore extends KeyStoreSpi {

		private final String p12;
		private final char[] password;
		private KeyStore store;

		PersonalStore(String p12, char[] password) {
			this.p12 = p12;
			this.password = password;
		}

		/** The store opens the PKCS#12 itself; like Windows-MY it takes no stream or password. */
		@Override
		public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
			try (InputStream in = new FileInputStream(p12)) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, password);
			} catch (java.security.GeneralSecurityException e) {
				throw new java.io.IOException(e);
			}
		}

		private List<String> personal() {
			List<String> aliases = new ArrayList<String>();
			try {
				for (String alias : Collections.list(store.aliases())) {
					if (store.isKeyEntry(alias)) {
						aliases.add(alias);
					}
				}
			} catch (java.security.KeyStoreException e) {
				throw new IllegalStateException(e);
			}
			return aliases;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(personal());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return personal().contains(alias);
		}

		@Override
		public int engineSize() {
			return personal().size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
			try {
				return engineContainsAlias(alias) ? store.getKey(alias, password) : null;
			} catch (java.security.KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return engineContainsAlias(alias) ? store.getCertificateChain(alias) : null;
			} catch (java.security.KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Certificate[] chain = engineGetCertificateChain(alias);
			return chain == null ? null : chain[0];
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (String alias : personal()) {
				if (engineGetCertificate(alias).equals(cert)) {
					return alias;
				}
			}
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		/**
		 * These five write methods all throw UnsupportedOperationException, whereas the Windows-MY
		 * store of the SunMSCAPI provider accepts new key entries and deletions.
		 */
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
			throw new UnsupportedOperationException("almacen de solo lectura");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("almacen de solo lectura");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("almacen de solo lectura");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("almacen de solo lectura");
		}

		@Override
		public void engineStore(OutputStream stream, char[] pw) {
			throw new UnsupportedOperationException("almacen de solo lectura");
		}

	}

}
