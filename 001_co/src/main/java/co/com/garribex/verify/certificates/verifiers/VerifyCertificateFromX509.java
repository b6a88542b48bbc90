/*
 * Builds a certificate verifier from an X509Certificate object in the parameters and stores it
 * directly as this.cert. A null certificate raises VerifyCertificatesInitException.
 */
package co.com.garribex.verify.certificates.verifiers;

import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

public class VerifyCertificateFromX509 extends VerifyCertificates {

	public VerifyCertificateFromX509(CertificateParameters certParams) throws VerifyCertificatesInitException 
	{
		super(certParams);
		
		// No keystore or password is involved; the given object is used as is.
		if( certParams.getCertificateX509()!=null )
			this.cert = certParams.getCertificateX509(); 
		else
		{
			throw new VerifyCertificatesInitException("Error al inicializar el verificador. Debe ingresar el keystore del certificado");
		}
	}
}
