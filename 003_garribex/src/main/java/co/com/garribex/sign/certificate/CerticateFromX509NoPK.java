/*
 * Wraps an X509 certificate the caller has already parsed, with no private key, chain or provider;
 * the constructor runs validate, which rejects only a null certificate (S0109).
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.security.cert.X509Certificate;

public class CerticateFromX509NoPK extends CertificateConfiguration { 

	public CerticateFromX509NoPK(X509Certificate cer) throws CertificateInitException{
		this.certificateX509 = cer;
		validate();
	}

	@Override
	public void validate() throws CertificateInitException {
		if(this.certificateX509 == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0109"));
		}
	}
}
