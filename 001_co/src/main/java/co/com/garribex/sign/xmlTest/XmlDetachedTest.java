/*
 * Signs the same XML document as a detached signature, addressed by a file URI, once with each of
 * three PKCS#12 containers: the regular one, the one named revocado and the one named vencido.
 * Each test follows the same steps. It calls setup, loads the container bytes, sets up OCSP-only
 * revocation checking, builds detached parameters around the URI and gets the XMLDetached signer
 * from the factory. It then asserts that every response carries result bytes and saves them. Any
 * exception prints its text and fails the test.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlDetachedParameters;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class XmlDetachedTest extends TestCase{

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
	private String uriXml;


	/**
	 * The test methods call this themselves, because JUnit 3 runs only setUp automatically.
	 */
	public void setup()
	{
		File auxPath = new File("src/test/resources");
		String resourcesPath = auxPath.getAbsolutePath();
		this.pkcs12Path = resourcesPath + "/certificates/pruebasWebServices.p12";
		this.pkcs12Password = "<PKCS12_PASSWORD>";
		this.pkcs12PathRevocado = resourcesPath + "/certificates/revocado.p12";
		this.pkcs12PasswordRevocado = "<PKCS12_PASSWORD_REVOCADO>";
		this.pkcs12PathVencido = resourcesPath + "/certificates/vencido.p12";
		this.pkcs12PasswordVencido = "<PKCS12_PASSWORD_VENCIDO>";
		this.fileToSignPath = resourcesPath + "/In/";
		this.fileToSignName = "Archivo.xml";
		this.fileToCosignName = "ArchivoFirmadoDetached.xml";
		this.signedFilePath = resourcesPath + "/Out/";
		this.signedFileName = "ArchivoFirmadoDetached.xml";
		this.objectEnveloped = "CrearFacturaElectronicaConsecutivo";
		this.crlAccess = "localCRL";
		this.crlPathDirectory = resourcesPath + "/crl/ac_subordinada_garribex.crl";
		// The detached parameters receive only this absolute file URI, not document bytes, so
		// signing depends on that file existing on the running machine.
		this.uriXml="file:///C:/Users/demo.user/Documents/Git/Java/Sign4J/src/test/resources/In/Archivo.xml";
	}


	public void testXmlDetached()
	{
		try
		{
			setup();
			// The whole container is read into memory and handed over with its password; a wrong
			// password or a missing file surfaces as an exception and fails the test.
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(this.pkcs12Path), this.pkcs12Password);
			// With OCSP_ONLY mode, the other three arguments stay null, so no CRL location is
			// supplied.
			RevocationVerify p= new RevocationVerify("OCSP_ONLY", null, null, null);
			// This keystore path is relative to the working directory and is not under the
			// src/test/resources root used for the certificates.
			p.setKeyStorePath("./resources/keystore/Keystore");
			XmlDetachedParameters xmlParameters = new XmlDetachedParameters(p, cert, null, uriXml);
			ArrayList <SignatureParameters> list=new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s=SignFactory.getSigner(SignFactory.XMLDetached, list);
			List<ProcessResponseSign> prs = s.signData();
			for(ProcessResponseSign pp:prs){
				// The assertion runs on every response, whatever its success flag. JUnit's
				// AssertionFailedError is not an Exception, so the catch below does not intercept
				// it.
				assertEquals("No Debe ser null los bytes del pdf generado", true, pp.getResultado()
						!= null);
				// A fixed output name means later responses overwrite earlier ones.
				UtilsSign.saveSignedFile(signedFilePath + "testXmlDetached.xml", pp.getResultado());
			}
		}catch (Exception e)
		{
			System.out.println(e.toString());
			// Calling fail without a message leaves the exception text only on standard output.
			fail();
		}
	}

	public void testXmlRevocadoDetached()
	{
		try
		{
			setup();
			// The flow is identical to testXmlDetached except for the revocado container, and the
			// assertion below still requires non-null result bytes.
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(this.pkcs12PathRevocado), this.pkcs12PasswordRevocado);
			RevocationVerify p= new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath("./resources/keystore/Keystore");
			XmlDetachedParameters xmlParameters = new XmlDetachedParameters(p, cert, null, uriXml);
			ArrayList <SignatureParameters> list=new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s=SignFactory.getSigner(SignFactory.XMLDetached, list);
			List<ProcessResponseSign> prs = s.signData();
			for(ProcessResponseSign pp:prs){
				assertEquals("No Debe ser null los bytes del pdf generado", true, pp.getResultado()
						!= null);
				UtilsSign.saveSignedFile(signedFilePath + "testXmlRevocadoDetached.xml", pp.getResultado());
			}
			System.out.println("Archivo firmado satisfactoriamente (Detached)");
		}catch (Exception e)
		{
			System.out.println(e.toString());
			fail();
		}
	}

	public void testXmlVencidoDetached()
	{
		try
		{
			setup();
			// The flow is identical again with the vencido container; the same non-null assertion
			// applies and the result goes to its own output name.
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(this.pkcs12PathVencido), this.pkcs12PasswordVencido);
			RevocationVerify p= new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath("./resources/keystore/Keystore");
			XmlDetachedParameters xmlParameters = new XmlDetachedParameters(p, cert, null, uriXml);
			ArrayList <SignatureParameters> list=new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s=SignFactory.getSigner(SignFactory.XMLDetached, list);
			List<ProcessResponseSign> prs = s.signData();
			for(ProcessResponseSign pp:prs){
				assertEquals("No Debe ser null los bytes del pdf generado", true, pp.getResultado()
						!= null);
				UtilsSign.saveSignedFile(signedFilePath + "testXmlVencidoDetached.xml", pp.getResultado());
			}
			System.out.println("Archivo firmado satisfactoriamente (Detached)");
		}catch (Exception e)
		{
			System.out.println(e.toString());
			fail();
		}
	}

}
