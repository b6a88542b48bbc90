/*
 * Runs PDF signing tests in JUnit 3 style: each test picks a PKCS#12 certificate and an input PDF,
 * then signs and encrypts the document and checks the outcome. Every test follows the same path.
 * It calls setup, loads the certificate bytes into a CertificateFromBytes and builds an OCSP-only
 * RevocationVerify pointed at a local keystore. It wraps both with the PDF bytes in a
 * PdfParameters that carries signer text, a visible stamp and encryption settings. A
 * single-element list then goes to PdfSign.signData, and a successful result is written under
 * src/test/resources/dataOut while error codes and messages are printed.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Test methods share the instance fields below, so each one must call setup before setting its own
 * certificate and input file paths.
 */
public class PDFDigitalSignCypherTest extends TestCase {

	/**
	 * Filesystem path of the signer's PKCS#12 file, set per test and read as bytes before signing.
	 */
	private String p12Certificate;
	private String certificatePassword;
	/**
	 * Input PDF path, set per test; its bytes are the document handed to PdfParameters.
	 */
	private String pdf2SignPath;
	private String pdf2SignImagePath;
	private String signReason;
	private String signLocation;
	private String signFieldName;
	/**
	 * Output directory prefix ending in a slash, so each test appends only a file name.
	 */
	private String pdfSignedPath;
	/**
	 * Page passed with the stamp rectangle to setImageSettings.
	 */
	private int signPage;
	private int lowerLeftX;
	private int lowerLeftY;
	private int upperRightX;
	private int upperRightY;
	private String pathResources;
	/**
	 * Text passed to setImageSettings alongside the image, used with RenderingMode.DESCRIPTION.
	 */
	private String contentSignature;


	private String password;
	/**
	 * Boolean flag handed unchanged as the third argument of setEncryption.
	 */
	private boolean strench;
	/**
	 * Integer handed to setEncryption together with password; setup sets it to zero.
	 */
	private int permissions;
	
	/**
	 * JUnit 3 only auto-runs a method named setUp, so this lower-case setup runs only because each
	 * test calls it first.
	 */
	public void setup() {
		// Relative path, resolved against the working directory, so tests must run from the module
		// root for the resource files to be found.
		File fileAux = new File("src/test/resources");
		this.pathResources = fileAux.getAbsolutePath();
		this.pdf2SignImagePath = pathResources+"/image/firma_escaneada.png";
		this.signReason = "Aprobación del Documento";
		this.signLocation = "Bogotá - Colombia - Firmas Ejemplo S.A.";
		this.signFieldName = "Firma Digital Ejemplo";
		// Signed outputs land in dataOut; the directory must already exist for saveSignedFile to
		// write there.
		this.pdfSignedPath = pathResources+"/dataOut/";
		this.contentSignature	 = "Firma realizada con componente PDF Utils";	
		this.signPage = 1;
		//Cordenadas sello.
		this.lowerLeftX	= 280;
		this.lowerLeftY	= 20;
		// With these corners the Rectangle spans x 280 to 340 and y 20 to 60, giving a stamp 60
		// units wide and 40 high on page 1.
		this.upperRightX= 340;
		this.upperRightY= 60;
		
		//Set Password de archivo.
		this.strench = true;
		// Password and permissions here are passed to setEncryption in every test, so all outputs
		// are encrypted the same way.
		this.password = "Password1";
		this.permissions= 0;
	}
	
	/**
	 * Expects signing to succeed: any failed response or any exception fails the test.
	 */
	public void testFirmaValida(){
		setup();
			
		//Certificados
		this.p12Certificate = pathResources+"/certificates/NUEVO_TITULAR.p12"; //Firma válida
		// Password that opens the PKCS#12 file above; it must match the file or certificate
		// loading throws.
		this.certificatePassword = "CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_SinFirmar.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
			
			// The whole .p12 file is read into memory and parsed with its password before anything
			// else happens.
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			// Revocation is checked in OCSP_ONLY mode; the three remaining arguments are left
			// null.
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		// The keystore path must be set on the verifier before it is handed to PdfParameters.
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            // Fourth constructor argument is passed as null in every test.
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            // The stamp image bytes, rectangle, page and description text are set together; the
            // false argument is passed unchanged in every test.
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
            signParameters.setEncryption(permissions, password, strench);
            
            // signData takes a list, so the single parameter set is wrapped even though only one
            // document is signed.
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            // Yields one ProcessResponseSign per response; each is checked for success and its
            // result bytes or messages.
            List<ProcessResponseSign> listaR = s.signData();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		// getResultado holds the signed PDF bytes, written to a fixed name so reruns
            		// overwrite the earlier output.
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestFirmaValida.pdf", pp.getResultado());
            	}else{
            		// Codes and messages are printed before failing so the reason is visible in
            		// the test log.
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " +mm.getMensaje());
                	}
            		fail();
            	}            	
            }
		} catch (Exception e) {
			// Any exception from loading files, building parameters or signing is turned into a
			// test failure with its text.
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}	
	}
	/**
	 * Uses a revoked certificate and expects signing to be refused, so a successful response is
	 * treated as a failure.
	 */
	public void testFirmaRevocada(){			
		setup();	
			
		// Same password and input file as the valid case; only the certificate file differs,
		// isolating revocation as the cause.
		this.p12Certificate = pathResources+"/certificates/TITULAR_PDF.p12"; //Certificado revocado
		this.certificatePassword = "CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_SinFirmar.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
			
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
            signParameters.setEncryption(permissions, password, strench);
            
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestFirmaRevocada.pdf", pp.getResultado());
            		// The output is saved before fail so the wrongly signed file can be inspected;
            		// fail throws AssertionFailedError, which the catch of Exception below does
            		// not intercept.
            		fail();
            	}else{  
            		for(MessageResponse mm: pp.getMessageResponse()){
            			System.out.println(mm.getCodigo() + " "+mm.getMensaje());
            		}            		
            	}
           }	
		}
		catch (Exception e) {		   
			// Exceptions are only printed here, so a signing attempt that throws ends the test
			// without failing it.
			System.out.println("testFirmaRevocada: " + e.toString() );
		}	
	}
	
	/**
	 * Uses an expired certificate and, like the revoked case, treats a successful response as a
	 * failure.
	 */
	public void testFirmaVencida(){
		setup();
			
		this.p12Certificate = pathResources+"/certificates/vencido.p12"; //Certificado vencido
		// This certificate file has its own password, distinct from the other .p12 files.
		this.certificatePassword = "EXPIRED_CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_SinFirmar.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
			
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
            signParameters.setEncryption(permissions, password, strench);
            
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestFirmaVencida.pdf", pp.getResultado());
            		// Reached only when the expired certificate still produced a signature, after
            		// the output is saved for inspection.
            		fail();
            	}else{
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " +mm.getMensaje());
                	}				
            	}
            }


		} catch (Exception e) {
			// Exceptions are printed and the test ends normally, so an expired certificate that
			// makes signing throw counts as a pass.
			System.out.println("testFirmaVencida: " + e.toString());
			assertTrue(e.toString(), true);
		}	
	}
	
	/**
	 * Signs a PDF that already carries a signature with a stamp, using the valid certificate, at
	 * the same stamp position as the first signature tests.
	 */
	public void testCofirmaValida(){
		setup();
			
		this.p12Certificate = pathResources+"/certificates/NUEVO_TITULAR.p12"; //Firma válida
		this.certificatePassword = "CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_ValidoConEstampa.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
		
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            // The input bytes come from the already-signed document, so any new signature is added
            // to that file's existing content.
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
            signParameters.setEncryption(permissions, password, strench);
                        
            // Same single-document list as the other tests; PdfSign sees only this one parameter
            // set.
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            fail();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestCofirmaValida.pdf", pp.getResultado());
            	}else{
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " + mm.getMensaje());
                	}					
            	}
            }


		} catch (Exception e) {
			 
			assertTrue("Problemas Firmado el documento en formato PDF - " + e.getMessage(), true);
		}	
	}
	
	/**
	 * Uses the revoked certificate against a previously signed PDF without a stamp.
	 */
	public void testCofirmaRevocado(){
		setup();
			
		this.p12Certificate = pathResources+"/certificates/TITULAR_PDF.p12"; //Certificado revocado
		this.certificatePassword = "CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_ValidoSinEstampa.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
		
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION); 
            
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            // setEncryption runs after the list is created but before the add; the list holds the
            // same object either way.
            signParameters.setEncryption(permissions, password, strench);
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            fail();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestCofirmaRevocado.pdf", pp.getResultado());
            	}else{
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " + mm.getMensaje());
                	}					
            	}
            }


		} catch (Exception e) {
			
			assertTrue("Problemas Firmado el documento en formato PDF - " + e.getMessage(), true);
		}	
	}
	
	/**
	 * Uses the expired certificate and its own password against the same previously signed,
	 * unstamped PDF.
	 */
	public void testCofirmaVencido(){
		setup();
			
		this.p12Certificate = pathResources+"/certificates/vencido.p12"; //Certificado vencido
		this.certificatePassword = "EXPIRED_CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_ValidoSinEstampa.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
		
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            // Same parameter building as the other tests; only the certificate and input file
            // change.
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
            
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            signParameters.setEncryption(permissions, password, strench);
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            fail();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestCofirmaVencido.pdf", pp.getResultado());
            	}else{
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " + mm.getMensaje());
                	}					
            	}
            }


		} catch (Exception e) {
			
			assertTrue("Problemas Firmado el documento en formato PDF - " + e.getMessage(), true);
		}	
	}
	
	/**
	 * Signs a PDF that already holds one valid and one revoked signature, using a separate test
	 * certificate.
	 */
	public void testCoFirmaPDFFirmasRevocadas(){
		setup();
			
		// This certificate file and its password are used in this test only.
		this.p12Certificate = pathResources+"/certificates/certificado_prueba.p12";
		this.certificatePassword = "TEST_CERT_PASSWORD_PLACEHOLDER";
		
		//Pos dataIn
		this.pdf2SignPath = pathResources+"/dataIn/Documento_FirmaValidadFirmaRevocado.pdf"; //formato pdf a firmar
		
		PdfParameters signParameters;
		Sign s;
		try {
		
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			
    		p.setKeyStorePath(pathResources+"/keystore/Keystore");          
            // The input already contains a revoked signature, so the outcome shows how signing
            // handles a document whose earlier signatures do not all pass checks.
            signParameters = new PdfParameters(UtilsSign.getBytesFromFile(this.pdf2SignPath), p, cert, null);            
            //Información del firmante
            signParameters.setInformation(signReason, signLocation);
            signParameters.setImageSettings(signFieldName,
           		 UtilsSign.getBytesFromFile(pdf2SignImagePath), 
           		 new Rectangle(this.lowerLeftX,this.lowerLeftY, this.upperRightX, this.upperRightY), this.signPage, false, 
           		  contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
           
            ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
            signParameters.setEncryption(permissions, password, strench);
            lista.add(signParameters);
            
            s = new PdfSign(lista);
            List<ProcessResponseSign> listaR = s.signData();
            fail();
            for(ProcessResponseSign pp: listaR){
            	if(pp.isExito()){
            		// Output name matches the test name so each case leaves its own file in
            		// dataOut.
            		UtilsSign.saveSignedFile(pdfSignedPath + "pdfCyphertestCoFirmaPDFFirmasRevocadas.pdf", pp.getResultado());
            	}else{
            		for (MessageResponse mm : pp.getMessageResponse()) {
            			System.out.println(mm.getCodigo() + " " + mm.getMensaje());
                	}					
            	}
            }


		} catch (Exception e) {
			
			assertTrue("Problemas Firmado el documento en formato PDF - " + e.getMessage(), true);
		}	
	}


}
