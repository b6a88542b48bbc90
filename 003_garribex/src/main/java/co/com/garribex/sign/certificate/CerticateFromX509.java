package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Needs both the certificate and the private key; the chain is optional and may stay null.
 */
public class CerticateFromX509 extends CertificateConfiguration{

	/**
	 * Instance a new obje from instancing objects
	 * @param certificateX509 instance of X509Certificate
	 * ,privateKey instance of PrivatKey 
	 * @throws CertificateInitException
	 */
	public CerticateFromX509(X509Certificate certificateX509, PrivateKey privateKey) throws CertificateInitException {
		super();
		this.certificateX509 = certificateX509;
		this.privateKey = privateKey;
		this.validate();
	}

	/**
	 * Instance a new obje from instancing objects
		 * @param certificateX509 instance of X509Certificate
		 * ,privateKey instance of PrivatKey 
	 * @param certificateChain Certificate []
	 * @param provider Provider, BouncyCastleProvider si es nulo
	 * @throws CertificateInitException
	 */
	public CerticateFromX509(X509Certificate certificateX509, PrivateKey privateKey,
			Certificate[] certificateChain, Provider provider) throws CertificateInitException {
		super();
		this.certificateX509 = certificateX509;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.provider = provider;
		this.validate();
	}

	/**
	 * Both constructors call this, so an instance never exists with a null certificate or key.
	 */
	@Override
	public void validate() throws CertificateInitException {
		
		if (this.certificateX509 == null || this.privateKey == null)
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		
		// When no provider is given, a new BouncyCastleProvider instance is used; it is not
		// registered with Security.
		if (this.provider == null)
			this.provider = new BouncyCastleProvider();	
		
	}

}
