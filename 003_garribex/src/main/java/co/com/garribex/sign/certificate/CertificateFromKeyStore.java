/*
 * Reads one entry from a KeyStore object the caller already holds and copies its certificate,
 * chain, private key and provider into the inherited fields. Both argument constructors end by
 * calling validate, which does the reading. An empty alias means the first alias in the
 * enumeration is used, whatever kind of entry it is.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateFromKeyStore extends CertificateConfiguration {
	
	private KeyStore certificateKeystore;
	
	private String alias;
	
	private String password;
	
	/**
	 * Leaves keystore, alias and password null, so a later validate call fails with S0100.
	 */
	public CertificateFromKeyStore(){}
	
	public CertificateFromKeyStore(KeyStore certificateKeystore, String password) 
			throws CertificateInitException{
		this.certificateKeystore = certificateKeystore;
		this.alias = "";
		this.password = password;
		validate();
	}
	
	public CertificateFromKeyStore(KeyStore certificateKeystore, String password, String alias) 
			throws CertificateInitException{
		this.certificateKeystore = certificateKeystore;
		this.alias = alias;
		this.password = password;
		validate();
	}

	@Override
	public void validate() throws CertificateInitException {
		if(this.certificateKeystore == null || this.alias == null || this.password == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}else {
			Security.addProvider(new BouncyCastleProvider());
	    	try{
	    		// Only the first alias is taken, and it is stored back into the alias field. If
	    		// that entry holds only a certificate, getKey returns null and privateKey stays
	    		// null.
	    		if(alias.isEmpty())
	    			alias = certificateKeystore.aliases().nextElement();
	    			    		
	    		// The keystore must already be loaded, because KeyStore methods throw
	    		// KeyStoreException otherwise, which becomes the S0101 access message.
	    		this.certificateX509 = (X509Certificate)certificateKeystore.getCertificate(alias);
	    		this.certificateChain = certificateKeystore.getCertificateChain(alias);
	    		this.privateKey = (PrivateKey)certificateKeystore.getKey(alias, password.toCharArray());
	    		this.provider = certificateKeystore.getProvider();
	    	}catch(KeyStoreException ex){
	    		throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder al certificado X509Certificate.");
	    	} catch (UnrecoverableKeyException e) {
	    		throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder a la llave privada del certificado.");
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateInitException(CertificateInitException.getMessage("S0101") + " Error al tratar de acceder a la llave privada del certificado.");
			}
		}
		
	}

}
