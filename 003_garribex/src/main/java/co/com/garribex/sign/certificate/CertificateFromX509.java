/*
 * Wraps a certificate and private key that the caller has already obtained, optionally with a
 * chain and provider. Each constructor runs validate, which requires both the certificate and the
 * key and supplies a provider when none was given.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateFromX509 extends CertificateConfiguration {
	
	public CertificateFromX509(X509Certificate certificateX509,
			PrivateKey privateKey)
			throws CertificateInitException {
		this.certificateX509 = certificateX509;
		this.privateKey = privateKey;
		validate();
	}

	public CertificateFromX509(X509Certificate certificateX509,
			PrivateKey privateKey, 
			Certificate[] certificateChain, 
			Provider provider) 
			throws CertificateInitException {
		this.certificateX509 = certificateX509;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.provider = provider;
		validate();
	}

	@Override
	public void validate() throws CertificateInitException {
		if(this.certificateX509 == null || this.privateKey == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}else if (this.provider == null){
			this.provider = new BouncyCastleProvider();
		}
	}	
}
