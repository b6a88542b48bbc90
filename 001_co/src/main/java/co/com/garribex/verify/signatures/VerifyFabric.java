/*
 * Creates a signature verifier by reflection. The type name is appended to the formats package,
 * that class is loaded, and its constructor taking SignParameters is invoked. Any failure in
 * lookup or construction is rethrown as VerifyCertificatesInitException.
 */
package co.com.garribex.verify.signatures;

import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.lang.reflect.Constructor;

public class VerifyFabric 
{
	
	/**
	 * These values are appended to "co.com.garribex.verify.signatures.formats." to form the
	 * full class name; they are mutable statics, so reassigning one redirects every later lookup.
	 */
	public static String PKCS7AttachedFile = "pkcs7.attached.VerifyPKCS7Attached";
	public static String PKCS7detachedFile = "pkcs7.detached.VerifyPKCS7Detached";
	public static String XMLenvelopedFile = "xml.enveloped.VerifyXMLEnveloped";
	public static String XMLenvelopingFile = "xml.enveloping.VerifyXMLEnveloping";
	
	/**
	 * For example, PKCS7AttachedFile resolves to
	 * co.com.garribex.verify.signatures.formats.pkcs7.attached.VerifyPKCS7Attached. The loaded
	 * class needs a public constructor taking SignParameters.
	 */
	public static VerifySign getVerifier(String typeVerifier, SignParameters signParameters) throws VerifyCertificatesInitException
	{
		try 
		{ 
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Constructor<VerifySign> constructor = (Constructor<VerifySign>) Class.forName("co.com.garribex.verify.signatures.formats." + typeVerifier).getConstructor(SignParameters.class);
	        return constructor.newInstance(signParameters);
		} 
		catch (Exception e) 
		{
			// When a verifier constructor throws, reflection reports it as an
			// InvocationTargetException, whose own message is normally null. The cause's message
			// is used in that case.
			if( e.getMessage()!=null && !e.getMessage().isEmpty() )
				throw new VerifyCertificatesInitException(e.getMessage());
			else
				throw new VerifyCertificatesInitException(e.getCause().getMessage());
		}
	}

}
