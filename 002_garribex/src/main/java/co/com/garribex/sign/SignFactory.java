/*
 * Creates Sign implementations by name through reflection. The caller passes a class name relative
 * to the sign package, usually one of the public constants here, and the named class is loaded,
 * its ArrayList constructor is looked up and invoked with the parameter list.
 */
package co.com.garribex.sign;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class SignFactory {
	
	
	public static String PKCS7 = "pkcs7.PKCS7Sign";
	public static String PKCS7Hash = "pkcs7.PKCS7SignHash";
	public static String XMLEnveloped = "xml.XmlEnveloped";
	public static String XMLEnveloping = "xml.XmlEnveloping";
	public static String XMLDetached = "xml.XmlDetached";
	public static String XMLXadesT = "xml.XmlXadesT";
	public static String XMLXadesEPES = "xml.XmlXadesEPES";
	public static String XMLXadesEPESFE = "xml.XmlXadesEPESFE";
	public static String PDF = "pdf.PdfSign";
	public static String PDFCertiToken = "pdf.PDFSignHashCertiToken";
	public static String PKCS7CertiToken = "pkcs7.PKCS7SignHashCertiToken";
	public static String XMLCertiToken = "xml.XMLSignCertiToken";
	
	/**
	 * typeSigner is a class name relative to co.com.garribex.sign, for example "pdf.PdfSign".
	 * That class needs a public constructor taking an ArrayList.
	 */
	public static Sign getSigner(String typeSigner,ArrayList<SignatureParameters> signParameters) throws Exception {
		try {
			// For example "xml.XmlEnveloped" becomes co.com.garribex.sign.xml.XmlEnveloped; an
			// unknown name fails here with ClassNotFoundException.
			Class<?> signerSelected = Class.forName("co.com.garribex.sign."+typeSigner);
			Constructor<Sign> constructor = (Constructor<Sign>) signerSelected.getConstructor(ArrayList.class);
			return constructor.newInstance(signParameters);
		} catch(Exception e) {
			// Any failure is rethrown as a plain Exception. When the exception has no message, as
			// when a constructor throws and the reflective call wraps it, the cause's message is
			// used instead.
			if(e.getMessage() != null && !e.getMessage().isEmpty()){
				throw new Exception("error :"+e.getMessage());
			}else{
				throw new Exception(e.getCause().getMessage());
			}
		}

	}
}
