package co.com.garribex.sign.utils;

import co.com.garribex.sign.exception.SignException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import net.iharder.Base64;

public class UtilsSign {
	
	/**
	 * Marshals biometric data stamped with the current time into UTF-8, formatted XML bytes.
	 */
	public static byte[] CrearXmlInformacion(String tipo, Arguments listaArgumentos, String informacion) throws JAXBException {		
		ElectronicSignatureBiometricData objFirma = new ElectronicSignatureBiometricData();		
		objFirma.set_tipo(tipo);
		objFirma.set_fecha(new Date());		
		objFirma.set_datoBiometrico(informacion);
		objFirma.set_argumentos(listaArgumentos);
		
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        JAXBContext jc = JAXBContext.newInstance(ElectronicSignatureBiometricData.class);
	        Marshaller marshaller = jc.createMarshaller();
	        marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
	        marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.w3.org/2001/XMLSchema");
	        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        marshaller.marshal(objFirma, out);	    
	        return out.toByteArray();		
		}
	    catch(JAXBException e){
	        // The JAXB failure is rethrown with its message only, so the original stack trace is
	        // lost.
	        throw new JAXBException("co.com.garribex.sign.utils.utilSign ::CrearXmlInformacion::Biometric:: Description: "+ e.getMessage());
	    }
	}
	
	/**
	 * Create and return a password encode with SHA-256.
	 * 
	 * @param pass a string plain password for encode
	 * @return encode password
	 * @throws SignException in case NoSuchAlgorithmException
	 */
	public static String generatePasswordSha256(String pass) throws SignException{
		try {
			MessageDigest sha2 = MessageDigest.getInstance(SignConstants.SHA256);
			// pass.getBytes() uses the platform default charset, so non-ASCII passwords can hash
			// differently from one machine to another.
			String passBase64 = Base64.encodeBytes(sha2.digest(pass.getBytes()));
		    String password = SignConstants.XSHA256 + passBase64;
		    return password;
		} catch (NoSuchAlgorithmException e) {
			
			throw new SignException(SignException.getMessage("S0300"));
		}	       	    
	}
	
	public String generatePasswordSha1(String pass) throws SignException{
		String password="";
		try {
			MessageDigest sha = MessageDigest.getInstance(SignConstants.SHA1);
			// Result is "{sha}" plus 40 uppercase hex digits, for example a digest starting with
			// byte 0x0A gives "{sha}0A...".
			password = SignConstants.XSHA+toHexadecimal(sha.digest(pass.getBytes())).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			throw new SignException(SignException.getMessage("S0100"));
		}
	    
	    return password;
	}
	
	private String toHexadecimal(byte[] digest) {
        String hash = "";
        for (byte aux : digest) {
            // Masking with 0xff turns a negative byte into 0..255; for example byte -1 becomes
            // 255, "ff".
            int b = aux & 0xff;
            // Single-digit values get a leading zero so every byte gives exactly two hex
            // characters.
            if (Integer.toHexString(b).length() == 1) {
                hash += "0";
            }
            hash += Integer.toHexString(b);
        }
        return hash;
    }

	/**
	 * Same as the biometric overload but for metadata; it has no type field.
	 */
	public static byte[] CrearXmlInformacion(Arguments listaArgumentos,String informacion) throws JAXBException {
		ElectronicSignatureMetaData objFirma = new ElectronicSignatureMetaData();			
		objFirma.set_fecha(new Date());		
		objFirma.set_metaDato(informacion);
		objFirma.set_argumentos(listaArgumentos);
		
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        JAXBContext jc = JAXBContext.newInstance(ElectronicSignatureMetaData.class);
	        Marshaller marshaller = jc.createMarshaller();
	        marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
	        marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.w3.org/2001/XMLSchema");
	        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        marshaller.marshal(objFirma, out);	    
	        return out.toByteArray();		
		}
	    catch(JAXBException e){
	        throw new JAXBException("co.com.garribex.sign.utils.utilSign ::CrearXmlInformacion::MetaData:: Description: "+ e.getMessage());
	    }
	}

	public static byte[] loadData2sign(String file2signPath, String file2signName) throws IOException {
		byte[] data2sign = null;
		if (file2signPath != null && file2signName != null) {
			// Path and name are joined directly, so the path must end with a separator.
			File archivo = new File(file2signPath + file2signName);
			FileInputStream reader = new FileInputStream(archivo);

			// The buffer is sized from the file length and read until it is full.
			data2sign = new byte[new Long(archivo.length()).intValue()];
			new DataInputStream(reader).readFully(data2sign, 0, new Long(archivo.length()).intValue());
			reader.close();

		}
		return data2sign;
	}
	
	/**
	 * Load a byte array from the specified path of the file.
	 * 
	 * @param file2signPath
	 *            full path of the file.
	 * @return a byte array with file content.
	 * @throws IOException
	 *             in case of files no exist.
	 */
	public static byte[] loadData2sign(String file2signPath) throws IOException {
		byte[] data2sign = null;
		// A null path returns null instead of throwing.
		if (file2signPath != null) {
			File archivo = new File(file2signPath);
			FileInputStream reader = new FileInputStream(archivo);

			data2sign = new byte[new Long(archivo.length()).intValue()];
			new DataInputStream(reader).readFully(data2sign, 0, new Long(archivo.length()).intValue());
			reader.close();

		}
		return data2sign;
	}

	public static void saveSignedFile(String signedFilePath, String signedFileName, byte[] signByteArray) throws IOException {
		// Does nothing when either part of the path is null; an existing file is overwritten.
		if (signedFilePath != null && signedFileName != null) {
			File archivo = new File(signedFilePath + signedFileName);
			FileOutputStream writer = new FileOutputStream(archivo);
			writer.write(signByteArray);
			writer.close();
		}

	}
	
	/**
	 * Save the signed file in specific path.
	 * 
	 * @param signedFileNamePath
	 *            full path of the file to save the signature.
	 * @param signByteArray
	 *            a byte array with signature data.
	 * @throws IOException
	 *             in case of error.
	 */
	public static void saveSignedFile(String signedFileNamePath, byte[] signByteArray) throws IOException {
		if (signedFileNamePath != null) {
			File archivo = new File(signedFileNamePath);
			FileOutputStream writer = new FileOutputStream(archivo);
			writer.write(signByteArray);
			writer.close();
		}
	}
	
	public static void saveBase64CertificateFile(String signedFileNamePath, String base64Certificate) throws IOException {
		if (signedFileNamePath != null) {
			  File file = new File(signedFileNamePath);
			  // Si el archivo no existe es creado!
			  if (!file.exists()) {
			   file.createNewFile();
			  }
			  FileWriter fw = new FileWriter(file.getAbsoluteFile());
			  BufferedWriter bw = new BufferedWriter(fw);
			  bw.write(base64Certificate);
			  bw.close();
		}
	}
	
	/**
	 * Search the file from the path indicated and deliver it in form of byte
	 * array.
	 * 
	 * @param path
	 *            complete path of the file.
	 * @return a byte array with information.
	 * @throws Exception
	 *             in case of error.
	 */
	public static byte[] getBytesFromFile(String path) throws Exception {
		try {
			File file2process = new File(path);
			InputStream is = new FileInputStream(file2process);

			long length = file2process.length();
			// A byte array cannot hold more than Integer.MAX_VALUE bytes.
			if (length > Integer.MAX_VALUE) {
				throw new Exception(
						"co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: File too long. ");
			}

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// Reads in a loop because one read may return only part of the file; -1 at end of
			// stream ends the loop early.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new Exception(
						"co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: Could not completely read file "
								+ path);
			}

			// Close the input stream and return bytes
			is.close();
			return bytes;
		} catch (FileNotFoundException e) {
			throw new Exception(
					"co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: new File. Description: "
							+ e.getMessage());

		} catch (IOException e) {
			throw new Exception(
					"co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: Description: "
							+ e.getMessage());
		}
	}

	/**
	 * Makes the aliases of a Windows MSCAPI keystore unique by appending the
	 * hash code of each entry's certificate.
	 * 
	 * @param keyStore the keystore to fix.
	 */
	public static void fixAliases(KeyStore keyStore)
	{
	    try
	    {
	        // Uses reflection on JDK internals to reach the real KeyStoreSpi; any failure is only
	        // printed and the keystore stays unchanged.
	        Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
	        field.setAccessible(true);
	        KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);

	        // Only the Windows "MY" MSCAPI store is changed; other keystores are left alone.
	        if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName()))
	        {
	            field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
	            field.setAccessible(true);
	            Collection<?> entries = (Collection<?>) field.get(keyStoreVeritable);

	            for (Object entry : entries)
	            {
	                field = entry.getClass().getDeclaredField("certChain");
	                field.setAccessible(true);
	                
	                Certificate[] certificates = (Certificate[]) field.get(entry);
	                // The hash code of the first certificate in each chain is the suffix, for
	                // example alias "John" becomes "John - 12345".
	                String hashCode = Integer.toString(certificates[0].hashCode());
	                
	                field = entry.getClass().getDeclaredField("alias");
	                field.setAccessible(true);

	                String alias = (String) field.get(entry);
	                
	                // Skips an alias that already equals the hash code.
	                if (!alias.equals(hashCode)) {
	                	field.set(entry, alias.concat(" - ").concat(hashCode));
	                }
	            }
	        }
	    }
	    catch (Exception exception)
	    {
	        System.err.println(exception);
	        exception.printStackTrace();
	    }
	}

	/**
	 * Treats a certificate as self-signed when issuer and subject names are equal; the signature
	 * is not checked.
	 */
	public static boolean isSelfSignedCertificate(X509Certificate cer) {
		return cer.getIssuerX500Principal().equals(cer.getSubjectX500Principal());
	}
	
	/**
	 * Build the complete certificate chain using the certificate and the keysotre provided.
	 *  
	 * @param cert the certificate to build the chain
	 * @param caKeystore the keystore with the CA certificates 
	 * @return a linked list with the complete chain
	 * @throws KeyStoreException if the chain can not be completed with the keystore certificates
	 */
	public static LinkedList<X509Certificate> buildCertChain(X509Certificate cert, KeyStore caKeystore)
			throws KeyStoreException {
		
		// Builds leaf first, root last. A chain holding only a self-signed cert is finished only
		// once the keystore has at least one certificate entry.
		boolean chainIsBuilt = false;
		LinkedList<X509Certificate> caCertificates = new LinkedList<X509Certificate>();
		caCertificates.add(cert);
		Certificate certificate;
		Enumeration<String> aliases = caKeystore.aliases();
		while (aliases.hasMoreElements() && !chainIsBuilt) {
			String alias = aliases.nextElement();
			if (caKeystore.isCertificateEntry(alias)) {
				certificate = caKeystore.getCertificate(alias);
				if ((certificate instanceof X509Certificate)
						&& (((X509Certificate) certificate)
								.getSubjectX500Principal()
								.equals(caCertificates
										.get(caCertificates.size() - 1)
										.getIssuerX500Principal()))) {
					caCertificates.add((X509Certificate) certificate);
					// After each match the alias scan restarts so the new last certificate's
					// issuer is searched from the start.
					aliases = caKeystore.aliases();
				}
				// The chain is complete as soon as its last element is self-signed.
				if (isSelfSignedCertificate(caCertificates.get(caCertificates.size() - 1)))
					chainIsBuilt = true;
			}
		}
		// An exhausted keystore without reaching a self-signed certificate means the chain is
		// incomplete.
		if (!chainIsBuilt)
			throw new KeyStoreException("La cadena de confianza del certificado no est\u00c3\u00a1 completa, por favor revise los certificados del keystore prove\u00c3\u00addo");
		else
			return caCertificates;		
	}
	
	/**
	 * Build the complete certificate chain using the certificate and the CertStore provided.
	 * Both parameters must not be null.
	 * 
	 * @param cert the certificate to build the chain
	 * @param store the abstract representation of a certificate store
	 * @return a linked list with the complete chain or null if the chain is not complete
	 * @throws CertStoreException if the certificates can not be read from the store
	 */
	public static LinkedList<X509Certificate> buildCertChain(X509Certificate cert,
			CertStore store) throws CertStoreException
	{		
		boolean finished=false,added=false;
		int i=0;
		
		LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
		certs.add(cert);
		
		// Every certificate in the store is loaded once, by an empty selector that matches all.
		Collection<Certificate>storeCerts = (Collection<Certificate>) store.getCertificates(new X509CertSelector());
		
		while(!finished){
			i=0; added=false;
			//si es un certificado autofirmado entonces termina
			if(isSelfSignedCertificate(certs.getFirst())){
				finished=true;
				break;
			}
			
			for (Certificate cer : storeCerts) {
				if(cer instanceof X509Certificate){
					if(((X509Certificate)cer).getSubjectX500Principal().equals(certs.getFirst().getIssuerX500Principal())
							&& !certs.contains(cer)){
						// Certificates are matched by issuer name; one already in the chain (a name
						// loop, as with cross-certified CAs) is not added again, so the chain ends.
						certs.addFirst((X509Certificate)cer);		
						added=true;
						break;
					}	
				}
				i++;				
			}	
			// Returns null when no store certificate issued the current head.
			if(i==storeCerts.size() && !added)
				return null;
		}
		
		// Reversed so the result runs from the given certificate to the root.
		Collections.reverse(certs);
		return certs;
	}
	
	
	/**
	 * Gets a certificate by its serial from the CertStore.
	 * 
	 * @param serial BigInteger object with the serial of the certificate we're looking for
	 * @param store the abstract representation of a certificate store
	 * @return X509Certificate the certificate found.
	 * @throws CertStoreException
	 */
	public static X509Certificate findCertficateBySerial(BigInteger serial, CertStore store) throws CertStoreException
	{			
		// Linear scan of all store certificates; the first serial match wins, even if several
		// issuers share that serial.
		Collection<Certificate>storeCerts = (Collection<Certificate>) store.getCertificates(new X509CertSelector());
					
		for (Certificate cer : storeCerts) {
			if(cer instanceof X509Certificate){
				if(((X509Certificate)cer).getSerialNumber().equals(serial)){
					return (X509Certificate)cer;
				}	
			}						
		}	
		
		// Null when no certificate has that serial.
		return null;
	}

	
	/**
	 * Builds a complete CRL chain from the CertStore provided
	 * 
	 * @param chain, linked list which contains the certificates which the CRLs must
	 * 		  be looked for.
	 * @param store the abstract representation of a certificate store. Must contain CRLs!
	 * @return a linked list with the X509CRL objects found. Null if the chain is not complete
	 * 		   or an empty list if no CRL was found.
	 * @throws CertStoreException
	 */
	public static LinkedList<X509CRL> buildCRLChain(LinkedList<X509Certificate> chain, CertStore store) throws CertStoreException
	{		
		LinkedList<X509CRL> crlList = new LinkedList<>();
		
		Collection<CRL> storeCRLS = (Collection<CRL>) store.getCRLs(new X509CRLSelector());
		
		for (X509Certificate cer : chain) {
			// Self-signed certificates need no CRL from an issuer.
			if(!isSelfSignedCertificate(cer)){
				for (CRL crl : storeCRLS) {
					if(crl instanceof X509CRL){
						// Matches on issuer name only, so several CRLs for one issuer are all
						// added.
						if(((X509CRL)crl).getIssuerX500Principal().equals(cer.getIssuerX500Principal()))
							crlList.add((X509CRL)crl);
					}
				}
			}			
		}	
		// Expects at least one CRL per certificate other than the last; for example a chain of 3
		// needs 2 CRLs, otherwise null.
		if((chain.size()-1) > crlList.size())
				return null;	
					
		return crlList;		
	}	
}
