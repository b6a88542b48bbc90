package co.com.garribex.sign.certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Helpers that open a PKCS#12 blob and read from its first alias only.
 */
public class CertificateManager {
	
	/**
	 * Returns null if the first alias has no certificate; bad bytes or a bad password throw from
	 * load.
	 */
	public X509Certificate getCertificate (byte[] binaryPkcs12, String pkcs12password)throws Exception{
			
			Security.addProvider(new BouncyCastleProvider());   
			X509Certificate cert =null;
			
			InputStream is = new ByteArrayInputStream (binaryPkcs12);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ks.load (is, pkcs12password.toCharArray());
			is.close();
			// The first alias is taken with no check, so an empty store throws
			// NoSuchElementException.
			String alias = ks.aliases().nextElement();
			cert = (X509Certificate)ks.getCertificate(alias);	
			return cert;	
		}
	
	/**
	 * Obtiene la llave publica contenida en un derivado P12
	 * @param binaryPkcs12 arreglo de bytes que contiene el derivado binario P12
	 * @param pkcs12password password del p12
	 * @return llave publica del p12
	 * @throws Exception error en el acceso a la lave contenida en el p12
	 */
	public PublicKey getPublicKey (byte[] binaryPkcs12, String pkcs12password)throws Exception{
		
		PublicKey pub= null;
		Certificate[] certChain = null;
	    ArrayList<Certificate> certList = new ArrayList<Certificate>();
	    
		Security.addProvider(new BouncyCastleProvider());   
		
			InputStream is = new ByteArrayInputStream (binaryPkcs12);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			ks.load (is, pkcs12password.toCharArray());
			is.close();
			String alias = ks.aliases().nextElement();
			certChain = ks.getCertificateChain(alias);
            // certList is filled but never read; a null chain for the alias throws
            // NullPointerException here before the key is read.
            for (int i = 0; i < certChain.length; i++) {
                certList.add(certChain[i]);                
            }	            
            pub= ks.getCertificate(alias).getPublicKey();
			 
			
			return pub;	
		}
	
	/**
	 * Obtiene la llave privada contenida en un derivado P12
	 * @param binaryPkcs12 arreglo de bytes que contiene el derivado binario P12
	 * @param pkcs12password password del p12
	 * @return llave privada del p12
	 * @throws Exception error en el acceso a la lave contenida en el p12
	 */
	public PrivateKey getPrivateKey (byte[] binaryPkcs12, String pkcs12password)throws Exception{
   	
		PrivateKey priv= null;
		Certificate[] certChain = null;
	    ArrayList<Certificate> certList = new ArrayList<Certificate>();
	    
		Security.addProvider(new BouncyCastleProvider());   
		
		InputStream is = new ByteArrayInputStream (binaryPkcs12);
		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load (is, pkcs12password.toCharArray());
		is.close();
		String alias = ks.aliases().nextElement();
		X509Certificate caCert = (X509Certificate)ks.getCertificate(alias);
		// Only a missing certificate for the first alias is reported with this message; other
		// failures propagate unchanged.
		if(caCert== null)throw new Exception("No se encuentra el archivo p12");
		//solo se debe obtener la llave privada del certificado de firma, la cadena no necesita
		certChain = ks.getCertificateChain(alias);
		for (int i = 0; i < certChain.length; i++) {
			certList.add(certChain[i]);                
		}	                        
		// The same password opens both the store and the key entry.
		priv = (PrivateKey) ks.getKey(alias,pkcs12password.toCharArray());
		
		
		return priv;	
	}
}
