/*
 * Builds a certificate verifier from a PKCS#12 file held in memory. After the base constructor
 * runs, the bytes and password are loaded into a KeyStore, and the certificate under its first
 * alias becomes this.cert. Missing input, a failed load and a keystore lookup error each end in
 * VerifyCertificatesInitException.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.utils.Util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class VerifyCertificateFromFileBytes extends VerifyCertificates 
{
	
	public VerifyCertificateFromFileBytes(CertificateParameters certParams)
			throws VerifyCertificatesInitException 
	{
		super(certParams);
		
		// The bytes must be non-null and non-empty and the password non-null; an empty password
		// string still passes this check.
		if( certParams.getBytesCertificatePKCS12()!=null && certParams.getBytesCertificatePKCS12().length != 0 && certParams.getPasswordCertificatePKCS12() != null )
		{
			KeyStore ks = null;
			try 
			{
				ks = Util.getKeyStore(certParams.getBytesCertificatePKCS12(), certParams.getPasswordCertificatePKCS12(), "pkcs12");
			} 
			catch (Exception e1) 
			{
				throw new VerifyCertificatesInitException("Error al leer el certificado ingresado. Descripción: " + e1.getMessage());
			}
			
			//Gets the alias
			try
			{	
				// Only the first alias is used. An empty store makes nextElement throw
				// NoSuchElementException, which this catch does not cover.
				String alias = ks.aliases().nextElement();
				this.cert = (X509Certificate) ks.getCertificate(alias);
			}
			catch(KeyStoreException e)
			{
				throw new VerifyCertificatesInitException("Error al recuperar el certificado. Descripción " + e.getMessage());
			}
		}
		else
		{
			throw new VerifyCertificatesInitException("Error al inicializar el verificador. Debe ingresar los bytes del certificado y el password.");
		}
	}

}
