/*
 * Static helpers used around signing. Two overloads put a payload string, arguments and the
 * current time into a JAXB object and marshal it to formatted UTF-8 XML bytes. Two methods turn a
 * password into a prefixed digest string, and the rest read whole files into byte arrays or write
 * arrays out, doing nothing when given null paths. fixAliases rewrites KeyStore entry aliases in
 * place through reflection.
 */
package co.com.garribex.sign.utils;

import co.com.garribex.sign.exception.SignException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import sun.misc.BASE64Encoder;

public class UtilsSign {

  
  
	/**
	 * Stamps the object with the time of the call and builds a new JAXBContext on every call. A
	 * failure is rethrown as a new JAXBException whose message names this method and the Biometric
	 * variant and carries the original message text.
	 */
	public static byte[] CrearXmlInformacion(String tipo, Arguments listaArgumentos, String informacion) throws JAXBException
	{
		ElectronicSignatureBiometricData objFirma = new ElectronicSignatureBiometricData();
		objFirma.set_tipo(tipo);
		objFirma.set_fecha(new Date());
		objFirma.set_datoBiometrico(informacion);
		objFirma.set_argumentos(listaArgumentos);
		try
		{
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JAXBContext jc;
			jc = JAXBContext.newInstance(ElectronicSignatureBiometricData.class);	
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.w3.org/2001/XMLSchema");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(objFirma, out);
			return out.toByteArray();
		}
		catch (JAXBException e)
		{
			throw new JAXBException("co.com.garribex.sign.utils.utilSign ::CrearXmlInformacion::Biometric:: Description: " + e.getMessage());
		}

	}
	
	/**
	 * Hashes the password bytes in the platform default charset with SHA-256 and Base64-encodes
	 * the 32-byte digest, giving 44 characters after the {x-sha256} prefix. A null pass raises an
	 * uncaught NullPointerException.
	 */
	public static String generatePasswordSha256(String pass) throws SignException{

		MessageDigest sha2;
		try
		{
			sha2 = MessageDigest.getInstance(SignConstants.SHA256);

			String passBase64 = new BASE64Encoder().encode(sha2.digest(pass.getBytes()));
			String password = SignConstants.XSHA256 + passBase64;
			return password;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SignException(SignException.getMessage("S0300"));
		}

	}

	/**
	 * The 20-byte SHA-1 digest becomes 40 upper-case hex digits after the {sha} prefix. This is an
	 * instance method because it calls toHexadecimal.
	 */
	public String generatePasswordSha1(String pass) throws SignException{

		MessageDigest sha;
		try
		{
			sha = MessageDigest.getInstance(SignConstants.SHA1);
			String password = SignConstants.XSHA + this.toHexadecimal(sha.digest(pass.getBytes())).toUpperCase();
			return password;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SignException(SignException.getMessage("S0100"));
		}
	}

	/**
	 * Masking with 0xff makes negative bytes positive, so -1 becomes 255 and then ff, while 10
	 * becomes a and gets a leading 0 to give 0a. Every byte therefore yields exactly two
	 * characters.
	 */
	private String toHexadecimal(byte[] digest)
	{
		String hash = "";
		for (byte aux : digest)
		{
			int b = aux & 0xff;
			if (Integer.toHexString(b).length() == 1)
			{
				hash += "0";
			}
			hash += Integer.toHexString(b);
		}
		return hash;
	}
	
	/**
	 * Metadata form of the biometric overload: no type is set, the string goes into metaDato, and
	 * errors are tagged MetaData.
	 */
	public static byte[] CrearXmlInformacion(Arguments listaArgumentos, String informacion) throws JAXBException
	{
		ElectronicSignatureMetaData objFirma = new ElectronicSignatureMetaData();
		objFirma.set_fecha(new Date());
		objFirma.set_metaDato(informacion);
		objFirma.set_argumentos(listaArgumentos);
		try
		{
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JAXBContext jc;
			jc = JAXBContext.newInstance(ElectronicSignatureMetaData.class);	
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, "http://www.w3.org/2001/XMLSchema");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(objFirma, out);
			return out.toByteArray();
		}
		catch (JAXBException e)
		{
			throw new JAXBException("co.com.garribex.sign.utils.utilSign ::CrearXmlInformacion::MetaData:: Description: " + e.getMessage());
		}

	}
	
	/**
	 * Path and name are joined with no separator, so the path must end in one, as in "/tmp/in/"
	 * plus "a.xml". A null path or name returns null without touching the disk, and one read call
	 * fills a buffer sized from the file length cast to int.
	 */
	public static byte[] loadData2sign(String file2signPath, String file2signName) throws IOException
	{
		File archivo=null;	
		FileInputStream reader=null;	
		byte[] data2sign=null;
		if(file2signPath!=null && file2signName!=null)
		{
			archivo = new File (file2signPath + file2signName);	        	                   
			reader= new FileInputStream(archivo);	        	
			data2sign=new byte[new Long(archivo.length()).intValue()] ;
			reader.read(data2sign, 0, new Long(archivo.length()).intValue());
			reader.close();
		}	        
		return data2sign;
	}
	
	public static byte[] loadData2sign(String file2signPath) throws IOException
	{
		File archivo=null;	
		FileInputStream reader=null;	
		byte[] data2sign=null;
		if(file2signPath!=null)
		{
			archivo = new File (file2signPath);	        	                   
			reader= new FileInputStream(archivo);	        	
			data2sign=new byte[new Long(archivo.length()).intValue()] ;
			reader.read(data2sign, 0, new Long(archivo.length()).intValue());
			reader.close();
		}	        
		return data2sign;
	}
		
	/**
	 * FileOutputStream replaces any existing file at path plus name. A null path or name writes
	 * nothing and raises no error.
	 */
	public static void saveSignedFile(String signedFilePath, String signedFileName, byte[] signByteArray) throws IOException
	{	
		File archivo=null;	
		FileOutputStream writer=null;		
		if(signedFilePath!=null && signedFileName!=null)
		{
			archivo = new File (signedFilePath + signedFileName);	        	                   
			writer= new FileOutputStream(archivo);	        
			writer.write(signByteArray);	  
			writer.close();
		}	       		
	}
	
	public static void saveSignedFile(String signedFileNamePath, byte[] signByteArray) throws IOException
	{	
		File archivo=null;	
		FileOutputStream writer=null;		
		if(signedFileNamePath!=null)
		{
			archivo = new File (signedFileNamePath);	        	                   
			writer= new FileOutputStream(archivo);	        
			writer.write(signByteArray);	  
			writer.close();
		}	       		
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked: for a 10-byte file, reads of 6 and
	 * 4 move offset to 6 and then 10. A -1 before that leaves offset short and raises the
	 * incomplete-read error.
	 */
	public static byte[] getBytesFromFile(String path) throws Exception
	{
		try
		{
			File file2process = new File (path);	                   
			InputStream is = new FileInputStream(file2process);

			// Get the size of the file
			long length = file2process.length();

			if (length > Integer.MAX_VALUE) {
				// File is too large
				throw new Exception("co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: File too long. ");
			}

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int)length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length
					&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new Exception("co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: Could not completely read file "+path);
			}

			// Close the input stream and return bytes
			is.close();
			return bytes;
		}
		catch(FileNotFoundException e)
		{
			throw new Exception("co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: new File. Description: " +e.getMessage());
		}
		catch(IOException e)
		{
			throw new Exception("co.com.garribex.sign.utils.utilSign ::getBytesFromFile:: Description: " +e.getMessage());
		}		
	}
	
	
	/**
	 * Hace únicos los alias de las entradas del almacén de Windows (<code>sun.security.mscapi.KeyStore$MY</code>)
	 * añadiéndoles el hashCode del certificado. Hace uso de reflexión sobre campos privados.
	 */
	public static void fixAliases(KeyStore keyStore){
		Field field;
		KeyStoreSpi keyStoreVeritable;
		try {
			field = keyStore.getClass().getDeclaredField("keyStoreSpi");
			field.setAccessible(true);
			keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);
			// Only the Windows MY store is rewritten; any other KeyStore type is left unchanged.
			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName()))
			{
				field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
				field.setAccessible(true);
				Collection entries = (java.util.Collection) field.get(keyStoreVeritable);
				for (Object entry: entries)
				{
					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					Certificate[] certificates = (Certificate[]) field.get(entry);
					// The suffix is the hash code of the first certificate in the chain, so alias
					// firma with hash 12345 becomes "firma - 12345". The guard skips only an alias
					// equal to the bare hash string.
					String hashCode=Integer.toString(certificates[0].hashCode());
					field= entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					String alias = (String)field.get(entry);
					if (!alias.equals(hashCode))
					{
						field.set(entry, alias.concat(" - ").concat(hashCode));
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Puede que las variables privadas hayan cambiado - Many private variables may have changed
			System.err.println(exception);
			// Failures are printed and swallowed, so callers never get an exception, and entries
			// handled before the failure keep their new aliases.
			exception.printStackTrace();
		}		
	}
}
