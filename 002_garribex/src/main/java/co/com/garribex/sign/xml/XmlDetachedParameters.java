/*
 * Parameters for a detached XML signature that names its content by a URI string instead of bytes;
 * validation adds a null check on that URI to the base check.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

public class XmlDetachedParameters  extends SignatureParameters {

	
	private String uriXml;

	public XmlDetachedParameters(RevocationVerify revocationVerify,
			CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf, String uriXml) {

		// The base class receives an empty byte array as the bytes to sign.
		super(new byte[0], revocationVerify, certificateConf, certiTokenConf);
		this.uriXml=uriXml;
	}

	@Override
	public void validate() throws SignatureParametersException {
		// An empty uriXml passes, since only null fails, and it uses the same S0104 key as the
		// base check.
		super.validateData("S0104");
		if(uriXml==null)
		{
			throw new SignatureParametersException(SignatureParametersException.getMessage("S0104"));
		}
		
	}

	public String getUriXml() {
		return uriXml;
	}

	public void setUriXml(String uriXml) {
		this.uriXml = uriXml;
	}
	
	

}
