/*
 * Signs one XML credit note through a signer configured with a signing endpoint and a
 * certificate-list endpoint, rather than with a local key file. The setup method fills in the
 * resource paths. The test then builds four pieces: the certificate identity, a CRL-based
 * revocation checker, the endpoint configuration and enveloped XML parameters. These go to the
 * factory-chosen signer in a one-element list, and each successful result is written under the Out
 * folder. Failures reported inside a response are only printed; the test fails only when an
 * exception is thrown.
 */
package co.com.garribex.sign.xmlTest;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class XMLSignCertiTokenTest extends TestCase{
	private String fileToSignPath;
	private String fileToSignName;
	private String signedFilePath;
	private String tagToSign;
	private String resourcesPath;
	private String pathResources;
	
	/**
	 * JUnit 3 runs only a method named setUp automatically, so the test calls this one itself;
	 * without that call every path field stays null.
	 */
	public void setup()
	{
		// The relative path resolves against the working directory, so the test must run from the
		// module root for the In, Out and keystore paths to exist.
		File auxPath = new File("src/test/resources");
		this.resourcesPath = auxPath.getAbsolutePath();
		this.fileToSignPath = this.resourcesPath + "/In/";
		this.fileToSignName = "face_c08600052640000000024.xml";
		this.signedFilePath = this.resourcesPath + "/Out/";
		this.pathResources = this.resourcesPath;
		this.tagToSign = "";
	}
	
	
	public void testXmlEnveloped()
	{
		try
		{
			setup();
			// The signing certificate is identified by a serial-number string and an issuer
			// distinguished name, together with two credential values, instead of by loaded key
			// bytes.
			CertificateConfiguration cert = new CertificateFromCertiToken("1234567890", "<CERTITOKEN_PASSWORD>",
			"18667378414251937041359200433621943688", "CN=AC SUBORDINADA DEMO GARRIBEX S.A, OU=GARRIBEX S.A. - NIT 830084433 7, O=GARRIBEX S.A. - SOCIEDAD CAMERAL DE CERTIFICACION DIGITAL, C=CO, ST=DISTRITO CAPITAL, L=BOGOTA, STREET=CR 7 N 26-20 P 18-19");
			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, "C:/CRL/crl", null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("http://certitoken.example:38090/sign", "http://certitoken.example:38080/certificate/list");
			// The target path points at the extension content element of a CreditNote, so the
			// input file must have that element structure.
			XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName), p, cert, certiTokenConf, XmlParameters.TYPE_XML.XML_ENVELOPED, "/CreditNote/UBLExtensions/UBLExtension/ExtensionContent");
			ArrayList <SignatureParameters> list=new ArrayList<SignatureParameters>();
			list.add(xmlParameters);
			Sign s=SignFactory.getSigner(SignFactory.XMLCertiToken, list);
			List<ProcessResponseSign> prs = s.signData();
			for(ProcessResponseSign pp:prs)
			{
				// Only the first message of a failed response is printed; an empty message list
				// would throw, reach the catch and fail the test.
				if (pp.isExito())
				{
					assertEquals("No Debe ser null los bytes del pdf generado", true, pp.getResultado()
							!= null);
					// Every successful response is written to the same file name, so with several
					// responses only the last one is kept.
					UtilsSign.saveSignedFile(signedFilePath + "testXmlEnveloped.xml", pp.getResultado());
				}
				else{
					System.out.println(pp.getMessageResponse().get(0).getMensaje());
					System.out.println(pp.getMessageResponse().get(0).getTrace());
				}
			}
			System.out.println("Archivo firmado satisfactoriamente (Enveloped)");
		}catch (Exception e)
		{
			System.out.println(e.toString());
			fail(e.toString());
		}
	}
	
}
