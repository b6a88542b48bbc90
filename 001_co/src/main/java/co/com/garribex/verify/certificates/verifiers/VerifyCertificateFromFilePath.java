/*
 * Builds a certificate verifier from a PKCS#12 file on disk. The file at the configured path is
 * read into bytes and loaded as a KeyStore with the password, and the certificate under its first
 * alias is kept in this.cert. A missing path or password, a read or load failure, and a keystore
 * lookup error each become VerifyCertificatesInitException.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.utils.Util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class VerifyCertificateFromFilePath extends VerifyCertificates 
{

	public VerifyCertificateFromFilePath(CertificateParameters certParams) throws VerifyCertificatesInitException 
	{
		super(certParams);
		KeyStore ks;
		
		// A null or empty path, or a null password, is rejected before any file is touched.
		if( certParams.getPathCertificatePKCS12()!=null && !certParams.getPathCertificatePKCS12().isEmpty()  && certParams.getPasswordCertificatePKCS12() != null )
		{		
			try 
			{
				// Any exception from reading the file or opening the store is wrapped with its
				// message.
				ks = Util.getKeyStore(Util.getBytesFromFile(certParams.getPathCertificatePKCS12()), certParams.getPasswordCertificatePKCS12(), "pkcs12");
			} 
			catch (Exception e) 
			{
				throw new VerifyCertificatesInitException("Error al leer el certificado ingresado. Descripción: " + e.getMessage());
			}
			
			//Gets the alias
			try
			{	
				// Only the first alias is used; with several entries, the others are ignored.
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
			throw new VerifyCertificatesInitException("Error al inicializar el verificador. Debe ingresar la ruta del certificado y el password.");
		}
	}
}
