/*
 * JUnit tests that check stored time-stamp tokens against the data they should cover. Each test
 * reads a .tsr file from src/test/resources/outputs and wraps it in a TSAVerificationParameters
 * together with a flag and either the raw text or a locally computed digest. It then calls
 * verifyStamp on TimeStampVerify. The result reports success through isExito and problems through
 * a list of MessageResponse items instead of throwing, and a KronosException is turned into an
 * assertion failure. The files read here are written by the stamping tests, so those must have run
 * earlier against the same outputs directory.
 */
package co.com.garribex.kronos.test;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.utils.Utilities;
import co.com.garribex.kronos.verify.TSAVerificationParameters;
import co.com.garribex.kronos.verify.TimeStampVerify;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TestKronosVerify {

	@Test
	public void timeStampVerifyTextoClaroSHA1()  throws IOException, Exception{
			
				try{
					File fileAux = new File("src/test/resources");

					String pathResources = fileAux.getAbsolutePath();
					
					// ArchivoSHA1.tsr holds the token requested for the SHA-1 digest of this same
					// text.
					String path = pathResources+"/outputs/ArchivoSHA1.tsr";
					
					String textoClaro="Hola mundo";
							
					// The raw text is passed with the flag false, unlike timeStampVerifyHash,
					// which passes a digest with true; both sides use the default charset, so the
					// encoding matches on the same machine.
					TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),textoClaro.getBytes(),
							false);
					TimeStampVerify verify = new TimeStampVerify(properties);
					ResponseTimeStamp resp = verify.verifyStamp();
					
					// A failed verification does not throw: the test prints each message with its
					// code and returns, so it still passes in that case.
					if (!resp.isExito()) {
						for (MessageResponse m : resp.getMessageResponse()) {
							System.out.println(m.getMensaje() + " " + m.getCodigo());
						}
						return;
					}
					
					System.out.println(resp.getResponseTSR().getTsaName());
					System.out.println(resp.getResponseTSR().getTimeStamp().toString());
					System.out.println(resp.getResponseTSR().getSerialNumber());
					System.out.println(resp.getResponseTSR().getPolicyId());
					// No algorithm was given in the parameters, so the value printed here is what
					// verifyStamp obtained from the stored token.
					System.out.println(resp.getResponseTSR().getHashAlgorithm());
		
				}catch (KronosException e) {
					System.out.println(e.getMessage());
					Assert.fail(e.getMessage());
				}
			}
	
	@Test
	public void timeStampVerifyTextoClaroSHA256()  throws IOException,Exception{
		
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			
			// This reads the token written by the SHA-256 stamping test.
			String path = pathResources+"/outputs/ArchivoSHA256.tsr";
			String textoClaro="Hola mundo";
					
			TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),textoClaro.getBytes(),
					false);
			TimeStampVerify verify = new TimeStampVerify(properties);
			ResponseTimeStamp resp = verify.verifyStamp();
			
			if (!resp.isExito()) {
				for (MessageResponse m : resp.getMessageResponse()) {
					System.out.println(m.getMensaje() + " " + m.getCodigo());
				}
				return;
			}
			
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			System.out.println(resp.getResponseTSR().getHashAlgorithm());
			// The covered digest is printed by decoding raw bytes as characters, which is only a
			// visual check.
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void timeStampVerifyTextoClaroSHA512()  throws IOException, Exception{
		
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			
			// The SHA-512 token was stamped over the raw text with the flag false, matching the
			// parameters built below.
			String path = pathResources+"/outputs/ArchivoSHA512.tsr";
			
			String textoClaro="Hola mundo";
					
			TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),textoClaro.getBytes(),
					false);
			TimeStampVerify verify = new TimeStampVerify(properties);
			ResponseTimeStamp resp = verify.verifyStamp();
			
			if (!resp.isExito()) {
				for (MessageResponse m : resp.getMessageResponse()) {
					System.out.println(m.getMensaje() + " " + m.getCodigo());
				}
				return;
			}

			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			System.out.println(resp.getResponseTSR().getHashAlgorithm());
			System.out.println(new String(resp.getResponseTSR().getHashedMsg()));

			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void timeStampVerifyHash()  throws IOException, Exception{
		
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			
			// Archivo.tsr is read here and in timeStampVerifyFalloIntegridad; both compute a SHA-1
			// digest, so for a match the token has to cover a 20-byte SHA-1 digest.
			String path = pathResources+"/outputs/Archivo.tsr";
	
			String textoClaro="Hola mundo";
					
			MessageDigest sha1 = null;
			try {
				// The standard JDK providers accept the name SHA1 as an alias for SHA-1, which
				// gives the same 20-byte digest as the SHA-1 stamping test.
				sha1 = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			byte[] bytesHashed=sha1.digest(textoClaro.getBytes());
					
			// As in the stamping tests, true goes with a precomputed digest and false goes with
			// raw data.
			TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),bytesHashed,
					true);
			TimeStampVerify verify = new TimeStampVerify(properties);
			ResponseTimeStamp resp = verify.verifyStamp();
			
			if (!resp.isExito()) {
				for (MessageResponse m : resp.getMessageResponse()) {
					System.out.println(m.getMensaje() + " " + m.getCodigo());
				}
				return;
			}
			
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());
			// A match prints 20 20 here, followed by true on the next line.
			System.out.println(bytesHashed.length+" "+resp.getResponseTSR().getHashedMsg().length);
			System.out.println(Arrays.equals(bytesHashed,resp.getResponseTSR().getHashedMsg()));
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void timeStampVerifyFalloIntegridad()  throws IOException, Exception {
		
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			
			String path = pathResources+"/outputs/Archivo.tsr";
			
			// texto distinto al estampado: la verificacion debe fallar
			String textoClaro="Hola mundo1";
					
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			// Hola mundo1 differs from the stamped text by one character, so its SHA-1 digest is a
			// different 20-byte value.
			byte[] bytesHashed=sha1.digest(textoClaro.getBytes());
					
			TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),bytesHashed,
					true);
			TimeStampVerify verify = new TimeStampVerify(properties);
			ResponseTimeStamp resp = verify.verifyStamp();
			
			// Here the failure branch is the expected outcome: printing the messages and returning
			// lets the test pass.
			if (!resp.isExito()) {
				for (MessageResponse m : resp.getMessageResponse()) {
					System.out.println(m.getMensaje() + " " + m.getCodigo());
				}
				return;
			}
			
			// Reaching this line means the mismatched digest was accepted, which the test treats
			// as a failure.
			Assert.fail("No debería ser exitoso");
			
		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testNormalBytes() throws IOException, Exception{
		
		try{
			File fileAux = new File("src/test/resources");

			String pathResources = fileAux.getAbsolutePath();
			
			// This token was produced by timeStampCertificado from image bytes that were sent
			// unhashed, with SHA-512 named as the algorithm.
			String path = pathResources+"/outputs/pkcs7testAtached.p7z.tsr";
			String path1 = pathResources+"/inputs/Desert.jpg";
			
			// The image from inputs is passed raw with the flag false, so a success needs these
			// bytes to equal the ones that were stamped.
			TSAVerificationParameters properties=new TSAVerificationParameters(Utilities.getBytesFromFile(path),
					Utilities.getBytesFromFile(path1),false);
			
			TimeStampVerify verify = new TimeStampVerify(properties);
			ResponseTimeStamp resp = verify.verifyStamp();
			
			if (!resp.isExito()) {
				for (MessageResponse m : resp.getMessageResponse()) {
					System.out.println(m.getMensaje() + " " + m.getCodigo());
				}
				return;
			}
			
			System.out.println(resp.getResponseTSR().getTsaName());
			System.out.println(resp.getResponseTSR().getTimeStamp().toString());
			System.out.println(resp.getResponseTSR().getSerialNumber());
			System.out.println(resp.getResponseTSR().getPolicyId());

		}catch (KronosException e) {
			System.out.println(e.getMessage());
			Assert.fail(e.getMessage());
		}
		
	}
}
