/*
 * Tests signing an XML input with the enveloped signer, and whether the outcome matches the state
 * of the certificate used. Each test first calls setup() to fill the path and password fields. It
 * then loads a PKCS#12 file into a CertificateFromBytes and builds a RevocationVerify with a key
 * store path. The document bytes, checker and certificate go into one XmlParameters, passed as a
 * one-element list to SignFactory.getSigner with XMLEnveloped. Each ProcessResponseSign from
 * signData is branched on isExito: the valid certificate must succeed and the revoked and expired
 * ones must be refused.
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

public class XmlEnvelopedTest extends TestCase{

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
	private String tagToSign;
	private String crlAccess;
	private String crlPathDirectory;
	private String resourcesPath;
	private String pathResources;
	
	/**
	 * TestCase only runs a method named setUp on its own, so this lowercase setup() never runs
	 * unless a test calls it; every test here calls it first, since all fields stay null until
	 * then.
	 */
	public void setup() {
		
		// The relative path resolves against the working directory, so the tests expect to be run
		// from the directory that contains src/test/resources.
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
		// testXmlCofirmaEnveloped reads this name from the In folder in place of Archivo.xml.
		fileToCosignName="ArchivoFirmadoEnveloped.xml";		
	
		signedFilePath=this.resourcesPath+"/Out/";		
		this.pathResources = this.resourcesPath;
		signedFileName="ArchivoFirmadoEnveloped.xml";
		// The empty tag goes in as the last XmlParameters argument in every test of this class.
		tagToSign="";
		crlAccess="localCRL";
		this.crlPathDirectory = this.resourcesPath + "/crl/ac_subordinada_garribex.crl";
	}
	
	
	public void testXmlEnveloped(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12Path),
					this.pkcs12Password);
			// Only this test uses CRL_ONLY with a fixed directory argument; the other three use
			// OCSP_ONLY with null for the other arguments.
			RevocationVerify p = new  RevocationVerify("CRL_ONLY",null,"C:/CRL/crl",null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.tagToSign);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			// The list is built before the signer, and the signer reads its single XmlParameters
			// from it; all returned responses are walked, however many there are.
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloped, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					// A successful response must carry non-null bytes; each one is saved to the
					// same testXmlEnveloped.xml path.
					assertEquals("No Debe ser null los bytes del pdf generado", true, (pp.getResultado() != null));
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlEnveloped.xml", pp.getResultado());
				}else{
					// A failed response is only printed here, not failed; get(0) needs at least
					// one message, and an empty list would throw, be caught below and fail the
					// test.
					System.out.println(pp.getMessageResponse().get(0).getMensaje());
					System.out.println(pp.getMessageResponse().get(0).getTrace());
				}
			}

			System.out.println("Archivo firmado satisfactoriamente (Enveloped)");
		} catch (Exception e) {
			System.out.println(e.toString());
			// Any exception, such as a missing resource file or a wrong password, becomes a test
			// failure carrying the exception text.
			fail(e.toString());
		}
	}
	
	
	/**
	 * Signs fileToCosignName rather than fileToSignName, with the revocation check in OCSP_ONLY
	 * mode.
	 */
	public void testXmlCofirmaEnveloped(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12Path),
					this.pkcs12Password);
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath+ 
							this.fileToCosignName), p, cert, null, this.tagToSign);
			
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloped, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlCofirmaEnveloped.xml", pp.getResultado());
				}else{
					for (MessageResponse mm:pp.getMessageResponse()){
						System.out.println(mm.getCodigo()+" "+mm.getMensaje());
					}
					// An unsuccessful response fails this test after all its message codes and
					// texts are printed.
					fail();
				}
			}

			
		} catch (Exception e) {
			System.out.println(e.toString());
			fail(e.toString());
		}
	}
	
	/**
	 * Expects the signer to refuse the revoked certificate.
	 */
	public void testXmlRevocadoEnveloped(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12PathRevocado),
					this.pkcs12PasswordRevocado);
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.tagToSign);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloped, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlRevocadoEnveloped.xml", pp.getResultado());
					// fail() throws AssertionFailedError, an Error and not an Exception, so the
					// catch below does not take it and a successful signature fails the test.
					fail();
				}else{
					for (MessageResponse mm:pp.getMessageResponse()){
						System.out.println(mm.getCodigo()+" "+mm.getMensaje());
					}
				}
			}

			
		} catch (Exception e) {
			// An exception during loading or signing is printed, and the test ends as passed, the
			// same as for a refused signature.
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Same flow as the revoked-certificate test, using the expired certificate file and its own
	 * password.
	 */
	public void testXmlVencidoEnveloped(){
		try {
			
			this.setup();

			
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.pkcs12PathVencido),
					this.pkcs12PasswordVencido);
			RevocationVerify p = new  RevocationVerify("OCSP_ONLY",null,null,null);
			p.setKeyStorePath(this.pathResources+"/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.tagToSign);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLEnveloped, list);
			List<ProcessResponseSign> prs = s.signData();
			
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlVencidoEnveloped.xml", pp.getResultado());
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
