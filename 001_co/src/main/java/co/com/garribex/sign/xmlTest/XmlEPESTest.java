/*
 * Signs one XML file as XAdES-EPES and then verifies each saved result. The setup method points at
 * the xmln input and xmlOut output folders and at the pruebas.p12 container. The test checks
 * revocation against a fixed local CRL directory and keystore, and sets only a policy identifier.
 * It signs with the XMLXadesEPES signer. Each successful response is saved under an indexed name,
 * and that file is immediately read back by XmlVerify.verifyTBES, whose result is printed.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.firmadigital.xml.XmlVerify;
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

public class XmlEPESTest extends TestCase{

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
	private String certificateSignPath;
	private String certificateSignPass;


	public void setup()
	{
		File auxPath = new File("src/test/resources");
		this.resourcesPath = auxPath.getAbsolutePath();
		this.pathResources = this.resourcesPath;
		this.fileToSignPath = this.resourcesPath + "/xmln/";
		this.fileToSignName = "prueba1.xml";
		this.fileToCosignName = "ArchivoFirmadoEnvelopedEPES.xml";
		this.signedFilePath = this.resourcesPath + "/xmlOut/";
		this.signedFileName = "ArchivoFirmadoEPES.xml";
		this.tagToSign = "IdTagToSign";
		this.certificateSignPath = this.resourcesPath + "/certificates/pruebas.p12";
		this.certificateSignPass = "<PKCS12_PASSWORD>";
		this.crlAccess = "localCRL";
		this.crlPathDirectory = "c:/crl/crl/";
	}


	public void testXmlEPES()
	{
		try
		{
			setup();
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(this.certificateSignPath), this.certificateSignPass);
			RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY", null, this.crlPathDirectory, null);
			// The keystore path is absolute and not under the resources folder, unlike the
			// certificate and input paths.
			revocationVerify.setKeyStorePath("C:/crl/keystore/Keystore");
			XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName), revocationVerify, cert, null);
			// Only the policy identifier is set here; no policy document stream or role is
			// supplied.
			xmlParameters.setSigPolicyId("asdfa");
			ArrayList <SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLXadesEPES, list);
			List<ProcessResponseSign> prs = s.signData();
			// The index starts at 0 and also advances on failed responses, so it matches each
			// response's position: the first response, if successful, becomes
			// testXmlXadesEPES0.xml, the second testXmlXadesEPES1.xml.
			int i = 0;
			for(ProcessResponseSign pp:prs){
				if (pp.isExito())
				{
					System.out.println("Archivo firmado satisfactoriamente (XadesEPES) testXmlXadesEPES" + i + ".xml a ");
					UtilsSign.saveSignedFile(signedFilePath + "testXmlXadesEPES" +i +".xml", pp.getResultado());
					// Verification reads the file from disk, so it must come after saveSignedFile;
					// the order of these two lines matters.
					System.out.println("---------------" +XmlVerify.verifyTBES(signedFilePath + "testXmlXadesEPES" +i +".xml", true));
				}
				else{
					System.out.println(pp.getMessageResponse().get(0).getMensaje());
					System.out.println(pp.getMessageResponse().get(0).getTrace());
				}
				i++;
			}
			
		}catch (Exception e)
		{
			System.out.println(e.toString());
			
		}
		
	}
}
