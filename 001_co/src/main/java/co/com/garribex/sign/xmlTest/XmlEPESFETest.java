/*
 * Produces a XAdES-EPES signature over one electronic invoice file, with a signature policy
 * attached. The setup method sets the input, output and certificate paths. The test loads a
 * PKCS#12 container, checks revocation against a fixed local CRL directory, and adds a policy
 * identifier, the policy document bytes and a signer role to the XML parameters. It then signs
 * with the XMLXadesEPESFE signer and writes each successful result next to the input with a
 * Firmado suffix. Responses marked as failed are printed; exceptions fail the test.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.commons.ProcessResponseSign;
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

import org.w3c.dom.Document;

public class XmlEPESFETest extends TestCase{

	private String fileToSignPath;
	private String fileToSignName;
	private String signedFilePath;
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
		this.fileToSignPath = this.resourcesPath + "/In/fwdrvnotascrditoparacerticamara/";
		this.fileToSignName = "face_f08600052640000000060.xml";
		this.signedFilePath = this.resourcesPath + "/Out/";
		this.certificateSignPath = this.resourcesPath + "/certificates/certificadoPJJE_Eventos2016.p12";
		this.certificateSignPass = "<PKCS12_PASSWORD>";
		// This absolute directory lies outside the resources tree, so the CRL files must already
		// be present there.
		this.crlPathDirectory = "c:/CRL/crl/";

	}


	public void testXmlEPESFE()
	{
		try
		{
			setup();
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(certificateSignPath), this.certificateSignPass);
			RevocationVerify revocationVerify= new RevocationVerify("CRL_ONLY", null, crlPathDirectory, null);
			revocationVerify.setKeyStorePath(pathResources + "/keystore/Keystore");
			// This four-argument constructor gets null as its last argument, whereas the
			// endpoint-based test passes its endpoint configuration in that position.
			XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName), revocationVerify, cert, null);
			xmlParameters.setSigPolicyId("https://facturaelectronica.dian.gov.co/politicadefirma/v1/politicadefirmav1.pdf");
			// The policy document is read from an absolute path on one particular machine; if
			// reading it throws, the catch fails the test before any signing happens.
			xmlParameters.setPolicyDocumentStream(UtilsSign.getBytesFromFile("C:/Users/demo.user/Documents/Git/Java/Sign4J/src/test/resources/Out/politicadefirmav1.pdf"));
			xmlParameters.setRole("supplier");
			ArrayList <SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s = SignFactory.getSigner(SignFactory.XMLXadesEPESFE, list);
			List<ProcessResponseSign> prs = s.signData();
			// The counter starts at 1 and appears only in the printed message. The saved file name
			// below is fixed, so the first response prints index 1 but is written without any
			// index.
			int i=1;
			Document doc=null;
			for(ProcessResponseSign pp:prs){
				if (pp.isExito())
				{
					System.out.println("Archivo firmado satisfactoriamente (XadesEPES) testXmlXadesEPES" + i + ".xml");
					// The output goes back into the input folder under a fixed name, so each
					// successful response overwrites the previous one.
					UtilsSign.saveSignedFile(this.resourcesPath + "/In/fwdrvnotascrditoparacerticamara/face_f08600052640000000060Firmado.xml", pp.getResultado());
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
			fail(e.toString());
		}
		
	}
}
