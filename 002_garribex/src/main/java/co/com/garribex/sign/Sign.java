/*
 * Base for signer implementations that all work on a list of SignatureParameters. The constructor
 * copies a non-empty list into the instance, and subclasses are expected to check it with
 * validateClassAndParameters before producing results in signData. CommonMetada groups string
 * constants for format values and metadata keys. In this class the two signStream variants return
 * null, so only subclasses that override them give a result.
 */
package co.com.garribex.sign;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.operator.OperatorCreationException;

public abstract class Sign implements Serializable {
	
	public static class CommonMetada {
		
		public static class Value {
			
			public static final String PDF = "pdf";
			
			public static final String XML = "xml";
			
			public static final String PKCS7 = "pkcs7";
			
			public static final String ENVELOPING = "enveloping";
			
			public static final String ENVELOPED = "enveloped";
			
			public static final String DETACHED = "detached";
			
			public static final String REQUEST = "request";
						
		}
		
		public static class Key {
			
			public static final String REF_URI = "RefURI";
			
			public static final String PKCS7 = "pkcs7";
			
			public static final String TYPE_HASH = "typeHash";
			
			public static final String TYPE_XML = "typeXML";
			
			public static final String XPATH = "xpath";			
						
		}
		
	}

	private static final long serialVersionUID = -3735516231324534899L;
	
	public ArrayList<SignatureParameters> signatureParameters;
	
	public Sign(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		
		// A fresh list is built, so adding to or removing from the caller's list later does not
		// change this signer; the parameter objects themselves are shared.
		this.signatureParameters = new ArrayList<>();
		
		if(signatureParameters !=null && !signatureParameters.isEmpty()){
			this.signatureParameters.addAll(signatureParameters);
		}else{
			// Both a null and an empty list end here with the S0107 message, so a signer never
			// exists with no parameters.
			throw new SignatureParametersException(SignatureParametersException.getMessage("S0107"));
		}
		
	}
	
	/**
	 * Checks each parameter in list order: the first one that is not an instance of classList
	 * throws S0106, and any earlier ones have already run their own validate.
	 */
	protected void validateClassAndParameters(Class<?> classList)throws SignatureParametersException {
		
		for(SignatureParameters ss: signatureParameters){
			if(!classList.isInstance(ss)){
				
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0106"));
				
			}

			ss.validate();
		}
		
	}

	public abstract List<ProcessResponseSign> signData() throws SignException, CertificateException, OperatorCreationException;

	public List<ProcessResponseSign> signStream() {
		return null;
	}

	public List<ProcessResponseSign> signStream(Boolean coSign) {
		return null;
	}
	

}
