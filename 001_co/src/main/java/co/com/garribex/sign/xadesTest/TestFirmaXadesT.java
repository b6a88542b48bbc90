/*
 * JUnit tests that sign the sample XML under src/test/resources with XadesTSignature in four ways.
 * The inputs are keystore file paths with an output file, keystore file paths returning a DOM, raw
 * PKCS12 bytes with a parsed Document, and loaded KeyStore objects. Each test builds its paths
 * from the working directory, so the tests find their files only when run from the module root.
 * Each test prints the stamp date after signing, and those that receive a Document write it out
 * with OS.outputDocument.
 */
package co.com.garribex.sign.xadesTest;

import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.firmadigital.xml.FirmaXadesT;
import co.com.garribex.firmadigital.xml.XadesTSignature;
import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.io.File;
import java.security.KeyStore;

import org.junit.Test;
import org.w3c.dom.Document;

public class TestFirmaXadesT {

	@Test
	public void signAndSave() throws GarribexXades4jException, Exception{
		// getAbsolutePath resolves this relative path against the working directory, not against
		// the classpath.
		File fileAux = new File ( "src/test/resources" );
		String pathResources = fileAux.getAbsolutePath();
		String keyStorePathSign = pathResources+"/cert/my/USER2_USER2_Password1.p12";
		String keyStorePwdSign = "Password1";
		String keyStorePathStamp = pathResources+"/cert/my/CertDemoEstampa_Bm85B4Q4.p12";
		String keyStorePwdStamp = "Bm85B4Q4";
		String pathXml = pathResources+"/xml/documento.xml";
		String pathXmlSigned = pathResources+"/xml/signAndSave.xml";
		String tagToSign = "IdTagToSign";
		String urlTsa = "http://192.168.140.15/TSS/HttpTspServer";
		// Passed as the last constructor argument; in XmlXadesT the same flag becomes true only
		// when the TSA authenticates with a certificate.
		boolean signTsq = false;
		
		// This overload takes an output path, so signAndSave writes the signed XML itself and the
		// test receives no Document.
		XadesTSignature xadesTSignature = new XadesTSignature(keyStorePathSign, keyStorePwdSign, keyStorePathStamp, 
				keyStorePwdStamp, pathXml, pathXmlSigned, tagToSign, urlTsa, signTsq);
		
		xadesTSignature.signAndSave();
		
		// The stamp date is read after signing, once the call has produced it.
		System.out.println(xadesTSignature.getStampDate());
	}
	
	
	
	@Test
	public void sign() throws GarribexXades4jException, Exception{
		File fileAux = new File ( "src/test/resources" );
		String pathResources = fileAux.getAbsolutePath();
		String keyStorePathSign = pathResources+"/cert/my/USER2_USER2_Password1.p12";
		String keyStorePwdSign = "Password1";
		String keyStorePathStamp = pathResources+"/cert/my/CertDemoEstampa_Bm85B4Q4.p12";
		String keyStorePwdStamp = "Bm85B4Q41";
		String pathXml = pathResources+"/xml/documento.xml";
		String tagToSign = "IdTagToSign";
		String urlTsa = "http://192.168.140.15/TSS/HttpTspServer";
		boolean signTsq = false;
		
		// This overload has no output path, so sign returns the Document and the test writes it to
		// disk below.
		XadesTSignature xadesTSignature = new XadesTSignature(keyStorePathSign, keyStorePwdSign, keyStorePathStamp, 
				keyStorePwdStamp, pathXml, tagToSign, urlTsa, signTsq);
		
		
		Document doc = xadesTSignature.sign();
		
		
		System.out.println(xadesTSignature.getStampDate());
		
		OS.outputDocument(doc, "./src/test/resources/xml/sign.xml");
	}
	
	
	@Test
	public void signFromDocument() throws GarribexXades4jException, Exception{
		File fileAux = new File ( "src/test/resources" );
		String pathResources = fileAux.getAbsolutePath();
		// The signing and stamping keystores are read from the same PKCS12 file here.
		byte[] keyStoreSign = OS.getBytesFromFile(new File(pathResources+"/certificates/pruebass.p12"));
		String keyStorePwdSign = "Password1";
		byte[] keyStoreStamp = OS.getBytesFromFile(new File(pathResources+"/certificates/pruebass.p12"));
		String keyStorePwdStamp = "Password1";
		// The XML is parsed up front because this constructor takes a DOM Document rather than a
		// path.
		Document xml = FirmaXadesT.getDocument(pathResources+"/xml/signFromDocumentJ.xml");
		String tagToSign = "IdTagToSign";
		String urlTsa = "http://203.0.113.10:9235";
		boolean signTsq = true;
		
		XadesTSignature xadesTSignature = new XadesTSignature(keyStoreSign, keyStorePwdSign, keyStoreStamp, 
				keyStorePwdStamp, xml, tagToSign, urlTsa, signTsq);
		
		
		Document doc = xadesTSignature.signXmlFromDocument();
		
		
		System.out.println(xadesTSignature.getStampDate());
		
		OS.outputDocument(doc, pathResources+"/xml/signFromDocumentJ1.xml");
	}
	
	
	@Test
	public void signFromDocumentFromKeyStore() throws GarribexXades4jException, Exception{
		File fileAux = new File ( "src/test/resources" );
		String pathResources = fileAux.getAbsolutePath();
		// The KeyStore is already opened with its password, yet the password is still passed to
		// the constructor alongside it.
		KeyStore keyStoreSign = OS.getKeyStore(pathResources+"/cert/my/USER2_USER2_Password1.p12", "Password1");
		String keyStorePwdSign = "Password1";
		KeyStore keyStoreStamp = OS.getKeyStore(pathResources+"/cert/my/CertDemoEstampa_Bm85B4Q4.p12", "Bm85B4Q4");
		String keyStorePwdStamp = "Bm85B4Q4";
		Document xml = FirmaXadesT.getDocument(pathResources+"/xml/documento.xml");
		String tagToSign = "IdTagToSign";
		String urlTsa = "http://tsa.example:9235";
		boolean signTsq = true;
		
		XadesTSignature xadesTSignature = new XadesTSignature(keyStoreSign, keyStorePwdSign, keyStoreStamp, 
				keyStorePwdStamp, xml, tagToSign, urlTsa, signTsq);
		
		
		// signXmlFromDocumentKeyStore pairs with the KeyStore-based constructor, as
		// signXmlFromDocument pairs with the byte-array one.
		Document doc = xadesTSignature.signXmlFromDocumentKeyStore();
		
		
		System.out.println(xadesTSignature.getStampDate());
		
		OS.outputDocument(doc, pathResources+"/xml/signFromDocumentFromKeyStore.xml");
	}
}
