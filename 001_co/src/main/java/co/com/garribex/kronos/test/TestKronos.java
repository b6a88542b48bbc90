/*
 * JUnit tests that each ask a remote time-stamping service for a time stamp and save the returned
 * token under src/test/resources/outputs. Each test builds a TSAProperties from a service URL, a
 * policy, the bytes to stamp, a flag, a hash algorithm name and a TSAAuthentication. It hands
 * these to TimeStampObject and calls stampObject to get a ResponseTimeStamp. The tests vary the
 * algorithm, the authentication (none, certificate, or user and password) and whether they send a
 * local digest or raw bytes. The .tsr files they write are read back by the verification tests, so
 * these tests must run first.
 */
package co.com.garribex.kronos.test;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TestKronos {
	
	@Test
	public void timeStampSinAutenticacionSHA1()  
			{
		try{

			// getAbsolutePath resolves the relative path against the JVM working directory, so the
			// tests expect to be started from the project root, where src/test/resources exists.
			File fileAux = new File("src/test/resources");
			String pathResources = fileAux.getAbsolutePath();
			String TSAURLString="http://203.0.113.10:9235";
			String policy="1.3.6.1.4.1.23267.60.1";
			String hashAlgorithm="SHA-1";
			TSAAuthentication autenticacion=new TSAWithoutAuthentication();
			String textoClaro="Hola mundo";
					
			// A missing algorithm is rethrown as a KronosException whose message is looked up by
			// code, so it lands in the outer catch and fails the test the same way a service error
			// does.
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance(hashAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			// getBytes uses the platform default charset, so the same text can give a different
			// digest under a different default; the verification tests encode the text the same
			// way. SHA-1 yields 20 bytes here.
			byte[] bytesHashed=sha1.digest(textoClaro.getBytes());
			// The locally computed digest is passed with the flag set to true, while the SHA-512
			// test passes the raw text with false.
			TSAProperties properties=new TSAProperties(TSAURLString,policy,bytesHashed,
					true,hashAlgorithm,autenticacion);
			TimeStampObject timeStamper = new TimeStampObject(properties);
			// stampObject performs the whole request and returns the parsed response; any failure
			// raised as a KronosException is caught below.
			ResponseTimeStamp resp = timeStamper.stampObject();
				
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			// new String decodes raw digest bytes as characters, so this line and the next are
			// only visual output; the byte-exact check is Arrays.equals below.
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));
			System.out.println(new String(bytesHashed));
			// For SHA-1, a matching response prints 20 20; a different second number shows that
			// the token holds a digest of another length.
			System.out.println(bytesHashed.length+" "+resp.getResponseTSR().getHashedMsg().length);
			System.out.println(Arrays.equals(bytesHashed,resp.getResponseTSR().getHashedMsg()));
			try {
				// The raw token bytes go to outputs/ArchivoSHA1.tsr, which the SHA-1 verification
				// test reads.
				Utilities.saveBytesToFile(pathResources+"/outputs/ArchivoSHA1.tsr", resp.getResponseTSR().getTSRstampResponse());
			} catch (IOException e) {
				Assert.fail(e.getMessage());
			}
		
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void timeStampSinAutenticacionSHA256() throws IOException, Exception  
			{
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			String TSAURLString="http://203.0.113.10:9235";
			String policy="1.3.6.1.4.1.23267.60.1";
			String hashAlgorithm="SHA-256";
			
			String certificatePath=pathResources+"/certificates/EstampaPruebas.p12";
			String certificatePass="CLAVE_CERTIFICADO";
			// The certificate bundle is read from certificates/EstampaPruebas.p12 and passed with
			// its password; an exception other than KronosException from this read propagates out
			// through the throws clause.
			TSAAuthentication autenticacion=new TSACertAuthentication(Utilities.getBytesFromFile(certificatePath),certificatePass);
			String textoClaro="Hola mundo";
					
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance(hashAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			// SHA-256 gives a 32-byte digest, so a matching response prints 32 32 below.
			byte[] bytesHashed=sha1.digest(textoClaro.getBytes());
			TSAProperties properties=new TSAProperties(TSAURLString,policy,
					bytesHashed,true,hashAlgorithm,autenticacion);
			TimeStampObject timeStamper = new TimeStampObject(properties);
			ResponseTimeStamp resp = timeStamper.stampObject();
			
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));
			System.out.println(new String(bytesHashed));
			System.out.println(bytesHashed.length+" "+resp.getResponseTSR().getHashedMsg().length);
			System.out.println(Arrays.equals(bytesHashed,resp.getResponseTSR().getHashedMsg()));
			try {
				Utilities.saveBytesToFile(pathResources+"/outputs/ArchivoSHA256.tsr", resp.getResponseTSR().getTSRstampResponse());
			} catch (IOException e) {
				Assert.fail(e.getMessage());
			}
		
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void timeStampSinAutenticacionSHA512()  
			{
		try{
			File fileAux = new File("src/test/resources");
			String pathResources = fileAux.getAbsolutePath();
			String TSAURLString="http://192.168.150.91:9533";
			String policy="1.3.6.1.4.1.23267.60.1";
			String hashAlgorithm="SHA-512";
			// Credentials go through TSAUserPassAuthentication, and this test targets a different
			// service endpoint from the others.
			TSAAuthentication autenticacion=new TSAUserPassAuthentication("USUARIO_TSA", "CLAVE_TSA");
			String textoClaro="Hola mundo";
					
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance(hashAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			// This 64-byte digest is used only for the printed comparison below; the request
			// itself carries the raw text.
			byte[] bytesHashed=sha1.digest(textoClaro.getBytes());
			// se envia el texto claro; la TSA calcula el hash
			TSAProperties properties=new TSAProperties(TSAURLString,policy,
					textoClaro.getBytes(),false,hashAlgorithm,autenticacion);
			TimeStampObject timeStamper = new TimeStampObject(properties);
			ResponseTimeStamp resp = timeStamper.stampObject();
			
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));
			System.out.println(new String(bytesHashed));
			System.out.println(bytesHashed.length+" "+resp.getResponseTSR().getHashedMsg().length);
			System.out.println(Arrays.equals(bytesHashed,resp.getResponseTSR().getHashedMsg()));
			try {
				// The token is written to outputs/ArchivoSHA512.tsr for the SHA-512 verification
				// test.
				Utilities.saveBytesToFile(pathResources+"/outputs/ArchivoSHA512.tsr", resp.getResponseTSR().getTSRstampResponse());
			} catch (IOException e) {
				Assert.fail(e.getMessage());
			}
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void timeStampCertificado() throws IOException, Exception   
			{
		try{
			File fileAux = new File("src/test/resources");
			String pathResources = fileAux.getAbsolutePath();
			String certificatePath=pathResources+"/certificates/pruebas.p12";
			String certificatePass="CLAVE_CERTIFICADO";
			String TSAURLString="http://203.0.113.10:9235";
			String policy="1.3.6.1.4.1.23267.60.1";
			String hashAlgorithm="SHA-512";
			// File reads in this test sit outside any IOException handler, so a read failure
			// propagates through the throws clause instead of failing through Assert.
			TSAAuthentication autenticacion=new TSACertAuthentication(Utilities.getBytesFromFile(certificatePath),certificatePass);
			
			TSAProperties properties=new TSAProperties(TSAURLString,policy,
					Utilities.getBytesFromFile("C:/Users/usuario.ejemplo/Pictures/Desert.jpg"),false,hashAlgorithm,autenticacion);
			TimeStampObject timeStamper = new TimeStampObject(properties);
			ResponseTimeStamp resp = timeStamper.stampObject();

			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));
			
			// The token is saved as pkcs7testAtached.p7z.tsr, which testNormalBytes verifies
			// against an image from inputs.
			Utilities.saveBytesToFile(pathResources+"/outputs/pkcs7testAtached.p7z.tsr", resp.getResponseTSR().getTSRstampResponse());
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}

}
