/*
 * Loads a PKCS#12 keystore from an in-memory byte array and copies one entry's certificate, chain,
 * private key and keystore provider into the inherited fields. All of this work happens in
 * validate, which both constructors call last, so an object that is built successfully always
 * holds a non-null private key. A failure at any stage becomes a CertificateInitException that
 * uses message S0100 or S0101 plus a detail text.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateFromBytes extends CertificateConfiguration {
	
	private byte[] certificateBytes;
	
	private String password;
	
	private String alias;
	
	public CertificateFromBytes(byte[] certificateBytes, String password) throws CertificateInitException {
		// An empty alias, set here, tells validate to search the keystore for the first entry that
		// yields a private key.
		this.alias = "";
		this.certificateBytes = certificateBytes;
		this.password = password;
		validate();
	}

	public CertificateFromBytes(byte[] certificateBytes, String password, String alias)
			throws CertificateInitException {
		this.alias = alias;
		this.certificateBytes = certificateBytes;
		this.password = password;
		validate();
	}

	@Override
	public void validate() throws CertificateInitException {
		// These are only null checks, so an empty alias or an empty password passes here and is
		// handled by the keystore steps below.
		if(this.certificateBytes == null || this.alias == null || this.password == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}
    	
    	KeyStore ks;
    	
		try {
			// Calls after the first add nothing, because Security.addProvider skips a provider
			// whose name is already installed.
			Security.addProvider(new BouncyCastleProvider());
			ks = KeyStore.getInstance("pkcs12");
			ByteArrayInputStream certificate = new ByteArrayInputStream(certificateBytes);
			ks.load(certificate, password.toCharArray());
		} catch (KeyStoreException e) {
			throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Los bytes ingresados no son de un certificado digital en formato pkcs12");
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Problemas al decodificar el certificado.");
		} catch (CertificateException e) {
			throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar leer los datos del certificado.");
		} catch (IOException e) {
			// Only an IOException whose message starts with this text is reported as a wrong
			// password; any other read failure is reported as bytes that are not PKCS#12.
			if(e.getMessage().startsWith("failed to decryp"))
				throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " la contrase\u00c3\u00b1a ingresada es incorrecta.");
			else
				throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " los bytes ingresados no corresponden a un certificado digital en formato pkcs12.");
		}
    
    	try{
    		// With an empty alias, the aliases are walked in enumeration order and the loop stops
    		// at the first one whose key is non-null. The alias field is overwritten, so getAlias
    		// later returns the entry that was chosen.
    		if(alias.isEmpty()){
				Enumeration<String> aliases = ks.aliases();
      
	      		for(;aliases.hasMoreElements();) {	        
	        	
					alias = aliases.nextElement();
					this.certificateX509 = (X509Certificate)ks.getCertificate(alias);
					this.certificateChain = ks.getCertificateChain(alias);
					this.privateKey = (PrivateKey)ks.getKey(alias, password.toCharArray());
					this.provider = ks.getProvider();
					// If no entry has a key, the loop ends with the fields holding the last
					// alias's values and a null key, which the check below rejects.
					if(this.privateKey != null)
						break;
	      		}
			} else {
				// A named alias that is absent makes getCertificate, getCertificateChain and
				// getKey return null, so it also ends at the null-key check.
				this.certificateX509 = (X509Certificate)ks.getCertificate(alias);
				this.certificateChain = ks.getCertificateChain(alias);
				this.privateKey = (PrivateKey)ks.getKey(alias, password.toCharArray());
				this.provider = ks.getProvider();
			}
    	
    		// Thrown inside the try so it is caught just below and reported with the same S0101
    		// message as other keystore access errors.
    		if(this.privateKey == null ) 
    			throw new KeyStoreException("La llave privada del certificado no pudo ser cargada");
    	}catch(KeyStoreException ex){
    		throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder al certificado X509Certificate.");
    	} catch (UnrecoverableKeyException e) {
    		e.printStackTrace();
    		throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder a la llave privada del certificado.");
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder a la llave privada del certificado.");
		} 
	}

	/**
	 * @return the certificateBytes
	 */
	public byte[] getCertificateBytes() {
		return certificateBytes;
	}

	/**
	 * @param certificateBytes the certificateBytes to set
	 */
	public void setCertificateBytes(byte[] certificateBytes) {
		this.certificateBytes = certificateBytes;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
