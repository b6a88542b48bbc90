package co.com.garribex.sign;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * A factory for creating Sign objects.
 */
public class SignFactory {
	/**
	 * Each value is a class name relative to co.com.garribex.sign; getSigner prepends that
	 * package before loading the class.
	 */
	public static String PKCS7  		= "pkcs7.PKCS7Sign";
	public static String PKCS7Hash  	= "pkcs7.PKCS7SignHash";
	public static String XMLEnveloped 	= "xml.XmlEnveloped"; 
	public static String XMLEnveloping  = "xml.XmlEnveloping"; 
	public static String XMLDetached    = "xml.XmlDetached"; 
	public static String XMLXadesT      = "xml.XmlXadesT"; 
	public static String PDF   			= "pdf.PdfSign";
	
    /**
     * Gets the signer a partir del nombre de la clase que realiza la firma.
     *
     * @param typeSigner el tipo de clase para crear la instancia
     * @param signParameters el parametros de la firma siendo este especifico dependendiendo del tipo de firma
     * @return la clase que realizara la firma
     * @throws Exception el excepción cuando no se puede crear objeto de firma o el parametro no es
     * correcto
     */
    public static Sign getSigner(String typeSigner, ArrayList<SignatureParameters> signParameters) throws Exception{
        try{
            // The class must be public and declare a public constructor taking exactly ArrayList,
            // or getConstructor fails and the error is rewrapped below.
            Constructor<Sign> constructor = (Constructor<Sign>) Class.forName("co.com.garribex.sign." + typeSigner).getConstructor(ArrayList.class);
            return constructor.newInstance(signParameters);
        } catch(Exception e){
        	// Constructor failures arrive as InvocationTargetException with no message, so the
        	// text is taken from the cause; a null cause would throw NullPointerException here.
        	if(e.getMessage()!=null && !e.getMessage().isEmpty())
                throw new Exception("error :"+ e.getMessage());
            else
                throw new Exception(String.valueOf(e.getCause().getMessage()));
        }
    }

}
