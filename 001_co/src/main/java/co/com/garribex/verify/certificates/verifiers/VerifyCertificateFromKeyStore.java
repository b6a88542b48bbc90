/*
 * Builds a certificate verifier from a KeyStore the caller has already loaded, taking the
 * certificate under its first alias as this.cert. A null store or a keystore lookup error raises
 * VerifyCertificatesInitException.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class VerifyCertificateFromKeyStore extends VerifyCertificates 
{
	public VerifyCertificateFromKeyStore(CertificateParameters certParams) throws VerifyCertificatesInitException 
	{
		super(certParams);
		KeyStore ks;
		
		if( certParams.getKeystoreCertificatePKCS12()!=null )
		{
			ks = certParams.getKeystoreCertificatePKCS12();
			
			//Gets the alias
			try
			{	
				// The cast expects the entry to hold an X509Certificate; any other certificate
				// type throws ClassCastException, which is not wrapped here.
				String alias = ks.aliases().nextElement();
				this.cert = (X509Certificate) ks.getCertificate(alias);
			}
			catch(KeyStoreException e)
			{
				throw new VerifyCertificatesInitException("Error al leer certificado. Descripción: " + e.getMessage());
			}
		}
		else
		{
			throw new VerifyCertificatesInitException("Error al inicializar el verificador. Debe ingresar el keystore del certificado");
		}
	}
}
