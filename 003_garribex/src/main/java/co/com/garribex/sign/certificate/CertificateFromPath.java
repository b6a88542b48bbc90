/*
 * Records a PKCS#12 file path and its password in the inherited pathP12 and passwordP12 fields
 * without opening the file; validate, which the constructor runs, only rejects null values.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

public class CertificateFromPath extends CertificateConfiguration {
	
	public CertificateFromPath(String pathP12, String password) 
			throws CertificateInitException {
		this.pathP12 = pathP12;
		this.passwordP12 = password;		
		validate();
	}
	

	@Override
	public void validate() throws CertificateInitException {
		if(this.pathP12 == null || this.passwordP12 == null){
			throw new CertificateInitException(CertificateInitException.getMessage("S0100"));
		}
	}
}
