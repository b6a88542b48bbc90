/*
 * Tests signing an XML input with the enveloping signer, and whether the outcome matches the state
 * of the certificate used. Each test calls setup() first. It then builds a CertificateFromBytes
 * from a PKCS#12 file and a RevocationVerify with a key store path. These go with the document
 * bytes into one XmlParameters, passed in a one-element list to SignFactory.getSigner with
 * XMLEnveloping. The first two tests require signed bytes in every response. The revoked and
 * expired tests require the signer to refuse, and the results are written under the Out folder of
 * the test resources.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * JUnit test for XML.
 */
public class XmlEnvelopingTest extends TestCase{
	
	private String pkcs12Path;	
	private String pkcs12Password;	
	private String pkcs12PathRevocado;
	private String pkcs12PasswordRevocado;
	private String pkcs12PathVencido;
	private String pkcs12PasswordVencido;
	private String fileToSignPath;
	private String fileToSignName;
	private String fileToCosignName;	
	private String signedFilePath;	
	private String signedFileName;
	private String objectEnveloped;
	private String crlAccess;
	private String crlPathDirectory;
	private String resourcesPath;
	private String pathResources;
	
	/**
	 * The lowercase name keeps TestCase from calling this on its own, so each test invokes it
	 * first; until then every field is null.
	 */
	public void setup() {
		
		// Resolved against the working directory, so the run must start where src/test/resources
		// is found.
		File auxPath = new File("src/test/resources");
		this.resourcesPath = auxPath.getAbsolutePath();
		
		pkcs12Path=this.resourcesPath+"/certificates/pruebasWebServices.p12";
		pkcs12Password="Password1";
		
		pkcs12PathRevocado=this.resourcesPath+"/certificates/revocado.p12";
		pkcs12PasswordRevocado="Password1";
		
		pkcs12PathVencido=this.resourcesPath+"/certificates/vencido.p12";
		pkcs12PasswordVencido="1Qazxsw2";
				
		fileToSignPath=this.resourcesPath+"/In/";		
		fileToSignName="Archivo.xml";
		// Used only by testXmlCofirmaEnveloping, which signs this file in place of Archivo.xml.
		fileToCosignName="ArchivoFirmadoEnveloped.xml";		
	
		signedFilePath=this.resourcesPath+"/Out/";	
		this.pathResources = this.resourcesPath;
		signedFileName="ArchivoFirmadoEnveloped.xml";
		// Empty string passed as the last XmlParameters argument, the slot the enveloped tests
		// fill with tagToSign.
		objectEnveloped="";
		crlAccess="localCRL";
		this.crlPathDirectory = this.resourcesPath+"/crl/ac_subordinada_garribex.crl";

	}
	
	
	public void testXmlEnveloping(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12Path),
					this.pkcs12Password);
			// CRL_ONLY with a fixed directory argument; the other tests of this class use
			// OCSP_ONLY and null there.
			RevocationVerify p = new  RevocationVerify("CRL_ONLY",null,"C:/CRL/crl",null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.objectEnveloped);
			
			
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			// Only this factory constant differs from the enveloped tests; building the list and
			// calling signData work the same way.
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloping, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				// No isExito check comes first, so every response, successful or not, must carry
				// non-null bytes or the assertion fails the test.
				assertEquals("No Debe ser null los bytes del pdf generado", true, (pp.getResultado() != null));
				// Every response is written to the same testXmlEnveloping.xml path.
				UtilsSign.saveSignedFile(this.signedFilePath+"testXmlEnveloping.xml", pp.getResultado());
			}

			System.out.println("Archivo firmado satisfactoriamente (Enveloping)");
		} catch (Exception e) {
			System.out.println(e.toString());
			// Turns any exception, for example an unreadable certificate or input file, into a
			// failure carrying its text.
			fail(e.toString());
		}
	}
	
	
	/**
	 * Signs fileToCosignName with the enveloping signer, checking revocation in OCSP_ONLY mode.
	 */
	public void testXmlCofirmaEnveloping(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12Path),
					this.pkcs12Password);
			
			
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			// The key store path is set on the checker after construction and before it is handed
			// to XmlParameters.
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath+ 
							this.fileToCosignName), p, cert, null,  this.objectEnveloped);
			
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloping, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				// As in testXmlEnveloping, a response without bytes fails the test whatever its
				// isExito flag says.
				assertEquals("No Debe ser null los bytes del pdf generado", true, (pp.getResultado() != null));
				UtilsSign.saveSignedFile(this.signedFilePath+"testXmlCofirmaEnveloping.xml", pp.getResultado());
			}

			System.out.println("Archivo firmado satisfactoriamente (Enveloping)");
		} catch (Exception e) {
			System.out.println(e.toString());
			fail(e.toString());
		}
	}
	
	/**
	 * Expects the signer to refuse the revoked certificate.
	 */
	public void testXmlRevocadoEnveloping(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12PathRevocado),
					this.pkcs12PasswordRevocado);
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.objectEnveloped);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloping, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlRevocadoEnveloping.xml", pp.getResultado());
					// fail() raises AssertionFailedError, which is an Error, so the catch
					// (Exception) below lets it through and a successful signature fails the test.
					fail();
				}else{
					for (MessageResponse mm:pp.getMessageResponse()){
						System.out.println(mm.getCodigo()+" "+mm.getMensaje());
					}
				}
			}

			
		} catch (Exception e) {
			// Exceptions are printed only, so this test ends as passed both when signing throws
			// and when it is refused.
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Same flow as the revoked-certificate test, using the expired certificate file and its
	 * password.
	 */
	public void testXmlVencidoEnveloping(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12PathVencido),
					this.pkcs12PasswordVencido);
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.objectEnveloped);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloping, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlVencidoEnveloping.xml", pp.getResultado());
					fail();
				}else{
					for (MessageResponse mm:pp.getMessageResponse()){
						System.out.println(mm.getCodigo()+" "+mm.getMensaje());
					}
				}
			}

			
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
}
