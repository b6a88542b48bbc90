/*
 * Signs an XML document as XAdES-T and checks the saved result. The signer gets time-stamp
 * settings through TSAProperties attached to the XmlParameters, and signData returns one list of
 * ProcessResponseSign. Each successful response is saved under xmlOut with its position in the
 * list, then read back with XmlVerify.verifyTBES. The test needs the time-stamp server at tsaURL
 * and the fixed local CRL and key store paths.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.firmadigital.xml.XmlVerify;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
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
public class XmlXadesTTest extends TestCase{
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
	private String crlPathDirectory;
	private String resourcesPath;
	private String tsaURL;
	private String tsaURLFree;
	private String tsaPolicyOID;
	private String hashAlgorithm;
	private String certificateSignPath;
	private String certificateSignPass;
	private String certificateStampPath;
	private String certificateStampPass;
	
	
	/**
	 * Must run before anything else in the test, since TestCase calls setUp, not setup, and the
	 * fields start as null.
	 */
	public void setup() {		
		File auxPath = new File("src/test/resources");
		this.resourcesPath = auxPath.getAbsolutePath();
		
		//CERTIFICADOS DE PRUEBAS
		pkcs12Path=this.resourcesPath+"/certificates/NUEVO_PRUEBAS_T3st1ng.p12";
		pkcs12Password="T3st1ngP4ss";
		
		pkcs12PathRevocado=this.resourcesPath+"/certificates/Certificado_Revocado_Produccion.p12";
		pkcs12PasswordRevocado="Password1";
		
		pkcs12PathVencido=this.resourcesPath+"/certificates/certificadoUsuario1qaZXsw23edC.p12";
		pkcs12PasswordVencido="1qaZXsw23edC";
				
		fileToSignPath=this.resourcesPath+"/xmln/";		
		fileToSignName="testXmlXadesTHuella.xml";		
		fileToCosignName="ArchivoFirmadoEnveloped.xml";		
	
		signedFilePath=this.resourcesPath+"/xmlOut/";		
		signedFileName="ArchivoFirmadoEnveloped.xml";
		// Passed as the last XmlParameters argument.
		tagToSign = "IdTagToSign";
		crlPathDirectory = "c:/crl/crl/";
		// Together with tsaPolicyOID and hashAlgorithm, this goes into the TSAProperties used for
		// the time stamp.
		tsaURL="http://203.0.113.10:9235";
		tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
		
		// Signing and time-stamp authentication read the same PKCS#12 file with the same password.
		certificateSignPath = this.resourcesPath+"/certificates/pruebas.p12";  
		certificateSignPass = "Password1";
		certificateStampPath = this.resourcesPath+"/certificates/pruebas.p12";
		certificateStampPass = "Password1";
		hashAlgorithm = "SHA-256";
	}
	
	
	public void testXmlXadesT(){
		try {			
			this.setup();
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(this.certificateSignPath),
					this.certificateSignPass);
			// Both the CRL directory and the key store path are absolute local paths, so they must
			// exist on the machine that runs the test.
			RevocationVerify p = new  RevocationVerify("CRL_ONLY",null,
					this.crlPathDirectory,null);
			p.setKeyStorePath("c:/crl/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(
					UtilsSign.getBytesFromFile(this.fileToSignPath
							+ this.fileToSignName), p, cert, null, this.tagToSign);
			
			// The time-stamp request is authenticated with a client certificate built from the
			// PKCS#12 bytes and password.
			TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(
					this.certificateStampPath), this.certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(
					this.tsaURL, this.tsaPolicyOID, this.hashAlgorithm, autenticacion);
			// Set on the same XmlParameters object that goes into the list, before signData runs.
			xmlParameters.setTimeStampSettings(tsaProperties);
			
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLXadesT, list);
			List<ProcessResponseSign> prs = s.signData();
			// Numbers the responses, so the first is saved as testXmlXadesT0.xml and the second as
			// testXmlXadesT1.xml.
			int i=0;
			for (ProcessResponseSign pp : prs) {
				
				if (pp.isExito()) {
					System.out.println(
							"Archivo firmado satisfactoriamente (XadesT) testXmlXadesT"
									+i+".xml a " +pp.getTimeStamp());				
					UtilsSign.saveSignedFile(this.signedFilePath+"testXmlXadesT"+i+".xml", pp.getResultado());
					// Verification reads the file written just above, so the save must come first;
					// its result is only printed, not asserted.
					System.out.println("---------------" + 
							XmlVerify.verifyTBES(this.signedFilePath+"testXmlXadesT"+i+".xml", true));
				}else{
					// A failed response is printed, not failed; get(0) needs at least one message,
					// or the exception fails the test below.
					System.out.println(pp.getMessageResponse().get(0).getMensaje());
					System.out.println(pp.getMessageResponse().get(0).getTrace());
				}
				// Incremented in both branches, so a file index always matches the response's
				// position in the list, even after a failure.
				i++;
			}
			
		} catch (Exception e) {
			// Exceptions, including timestamp server or network errors, fail the test.
			System.out.println(e.toString());
			fail(e.toString());
		}
	}
}
