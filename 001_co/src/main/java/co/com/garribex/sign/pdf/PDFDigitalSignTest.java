/*
 * Runs PDF signing end to end through PdfSign, with one signing request per test, and judges the
 * outcome from the returned ProcessResponseSign list. Each test first calls setup() to fill the
 * shared fields, then sets its own certificate file, password and input PDF. It loads the PKCS#12
 * bytes into CertificateFromBytes, builds an "OCSP_ONLY" RevocationVerify pointed at a test
 * keystore, and wraps document, verifier and certificate in PdfParameters. Tests with a valid
 * certificate save the signed bytes under dataOut and fail on any error response; tests with a
 * revoked or expired certificate fail if signing succeeds. Every test reassigns all the fields it
 * reads, so no values carry over between tests.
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
 * Clase de test que permiten validar la funcionalidad de firma digital PDF
 * 
 *
 */
public class PDFDigitalSignTest extends TestCase { 

    // Repositorio de certificado con el cual se realiza la firma 
	private String p12Certificate; 
    // Contraseña del KeyStore del certificado con el cual se va firmar 
    private String certificatePassword;
    // Ruta absoluta de los recursos de prueba
    private String pathResources;
    
    // Path de donde se ubica el documento a firmar PDF
    private String pdf2SignPath;
    // Path de donde se ubica la imagen para inyectar al PDF como visible
    private String pdf2SignImagePath;
    // Razón de la firma
    private String signReason;
    // Lugar de la firma
    private String signLocation;
    // Nombre del campo de la firma
    private String signFieldName;
    // Path donde se subica temporaneamente el PDF firmado
    private String pdfSignedPath;
    // Página del PDF en la cual inyectar la imagen
    private int signPage; 
    // Punto inicial X
    private int lowerLeftX;
    // Punto inicial Y
    private int lowerLeftY;
    // Punto final X
    private int upperRightX;
    // Punto final Y
    private int upperRightY;
    // Texto de estampa
    private String contentSignature;
    
    
    /**
     * Método que inicia la variables comunes de los test
     */
    public void setup() {
        // The relative path resolves against the working directory, so the tests must run from the
        // module root for src/test/resources to be found. Its absolute form is the prefix for
        // every input, output, image, certificate and keystore path below.
        File fileAux = new File("src/test/resources");
        pathResources = fileAux.getAbsolutePath();
        pdf2SignImagePath = pathResources + "/image/firma_escaneada.png";
        signReason = "Aprobación del Documento";
        signLocation = "Bogotá - Colombia - Empresa Ejemplo S.A.";
        signFieldName = "Firma Digital Empresa Ejemplo";
        // The trailing slash lets each test append its output file name directly.
        pdfSignedPath = pathResources + "/dataOut/";
        contentSignature = "Firma realizada con componente PDF Utils"; 
        signPage = 1;
        // The four coordinates form an iText Rectangle given as the lower-left corner, then the
        // upper-right corner: from (280, 20) to (400, 120), a box 120 units wide and 100 tall.
        lowerLeftX = 280;
        lowerLeftY = 20;
        upperRightX = 400;
        upperRightY = 120; 
    }
     
    /**
     * Firma con certificado válido
     */   
    public void testFirmaValida() {
        // JUnit 3 calls setUp() automatically, but not setup(), so every test calls it first. The
        // paths set next depend on pathResources being filled here.
        setup();
        p12Certificate = pathResources + "/certificates/SG123456781234516_13.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/prueba.pdf";
		
		try {

		    // The whole .p12 file is read into memory and opened with the password. Any exception
		    // from reading or opening it reaches the catch below, which fails this test.
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
	    	
		    // Revocation is checked in the "OCSP_ONLY" mode with the other three constructor
		    // arguments null. The keystore path is set before the verifier is handed to
		    // PdfParameters.
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
		    
		    // The request carries the PDF bytes, the verifier and the certificate, with null as
		    // the fourth argument.
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    // Only this test turns document verification off; the other tests keep the
		    // PdfParameters default.
		    signParameters.setVerifyDocument(false);  
		    signParameters.setInformation(signReason,signLocation);
		    
		    // PdfSign takes a list of SignatureParameters, and each test passes exactly one entry.
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		    
		    // If signData() returned an empty list, the loop would not run and the test would pass
		    // without any assertion.
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // On success the signed bytes are written as pdfFirmaValida0.pdf in dataOut.
		    	  if(pp.isExito()){   
		    		UtilsSign.saveSignedFile(pdfSignedPath+"pdfFirmaValida0.pdf", pp.getResultado());  
		    		 
		    	  }else{  
		    		  
		    		  // Every message code and text is printed before failing, so the reason for
		    		  // the refusal appears in the console output.
		    		  for(MessageResponse mm : pp.getMessageResponse() ){
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje());  
		    		  }
		    		    
	    			  // fail() carries no message, so the printed lines above are the only record
	    			  // of why signing was refused.
	    			  fail();
		    	  }
		    	 

		     }

	    
		} catch (Exception e) { 
			// Any exception, including one from reading files or loading the certificate, fails
			// the test with its text.
			e.printStackTrace(); 
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString()); 
		}

    }  
	
	
    
    /**
     * Firma con certificado revocado
     */   
    public void testFirmaRevocada() { 
        setup();
        // This certificate is expected to be refused as revoked, and the signature is made visible
        // below.
        p12Certificate = pathResources + "/certificates/USUARIO_PDF.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
	    	  
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    // Adds a visible signature: the field name, the scanned image bytes, the setup()
		    // rectangle on page signPage, a false flag, the stamp text and iText's DESCRIPTION
		    // rendering mode.
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    
		    for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // Here success is the wrong outcome: the output is still saved, and then the
		    	  // test fails.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestFirmaRevocada.pdf", pp.getResultado());
			    	  
			    	  // se espera que no firme	
		    		  fail();
			    	  
		    	  }else{
		    		  
		    		  // A refusal is the expected path, and its messages are only printed, with no
		    		  // check on which code was returned.
		    		  for(MessageResponse mm : pp.getMessageResponse() ){
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje()); 
	  						
		    		  }
		    		    
		    		  
		    		   
		    	  }
		    	 

		     }  
	 
		    
		} catch (Exception e) {

			// Exceptions are printed and swallowed, so an exception during loading or signing ends
			// this test without a failure.
			System.out.println("testFirmaRevocada: " + e.toString());
	 
		}

    }  
    
    
	
	/**
     * Firma con certificado vencido
     */   
    public void testFirmaVencida() { 
        setup();
        // Uses the expired certificate on the same unsigned input as the revoked-certificate test.
        p12Certificate = pathResources + "/certificates/vencido.p12"; 
        certificatePassword = "<password>";   
        pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
	    	
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData(); 
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // A successful signature with the expired certificate fails the test after the
		    	  // output is saved.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestFirmaVencida.pdf",  pp.getResultado());
			    	  
			    	  // se espera que no firme	
		    		  fail();
			    	  
		    	  }else{
		    		  
		    		  for(MessageResponse mm : pp.getMessageResponse() ){
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje()); 
	  						
		    		  }
		    		    
		    		  
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) {
			
			// An exception here counts as an acceptable outcome: it is printed and the test ends
			// as passed.
			System.out.println("testFirmaVencida: " + e.toString());
    		assertTrue(e.toString(), true);
		 
		}

    }  
    
	/**
     * Cofirma con certificado válido
     */   
    public void testCofirmaValida() { 

        setup();
        p12Certificate = pathResources + "/certificates/NUEVO_USUARIO.p12";
        certificatePassword = "<password>";
        // The input comes from dataIn, not from the output of testFirmaValida, which writes
        // pdfFirmaValida0.pdf to dataOut. The tests therefore do not depend on the order they run
        // in.
        pdf2SignPath = pathResources + "/dataIn/pdfFirmaValida.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
	    	 
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    // The "as" suffix gives this signature field a name different from the signFieldName
		    // used by every other test.
		    signParameters.setImageSettings(signFieldName + "as", UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // Success is expected, and the co-signed result is written as
		    	  // pdftestCofirmaValida.pdf.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestCofirmaValida.pdf", pp.getResultado());
			    	  
		    	  }else{
		    		  
						for(MessageResponse mm : pp.getMessageResponse() ){ 
							System.out.println( mm.getCodigo() + " " +  mm.getMensaje());
						}
		    		    
		    		  fail();
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) { 
			// Unlike the tests that expect a refusal, this one fails on an exception, after
			// printing the stack trace.
			e.printStackTrace();
			System.out.println("testCofirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		 
		}

    }  
    
    

	/**
     * Cofirma con certificado revocado
     */   
    public void testCofirmaRevocado() { 

        setup();
        // Uses the same certificate as testFirmaRevocada, but on a different input document.
        p12Certificate = pathResources + "/certificates/USUARIO_PDF.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/Documento_ValidoSinEstampa.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);   
		    
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // Co-signing with this certificate must be refused; a success saves the file and
		    	  // then fails the test.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestCofirmaRevocado.pdf", pp.getResultado());
			    	  
			    	  // se espera que no firme	
		    		  fail();
			    	  
		    	  }else{
		    		  
		    		  for(MessageResponse mm : pp.getMessageResponse() ){
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje()); 
	  						
		    		  }
		    		    
		    		  
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) { 
			
			// As in the expired case, an exception is printed and the test ends as passed.
			System.out.println("testCofirmaRevocado: " + e.toString());
    		assertTrue(e.toString(), true);
		 
		}

    }  
	
	/**
     * Cofirma con certificado vencido
     */   
    public void testCofirmaVencido() { 

	   
        setup();
        // Uses the expired certificate on the same input as testCofirmaRevocado.
        p12Certificate = pathResources + "/certificates/vencido.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/Documento_ValidoSinEstampa.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
		    
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // A successful co-signature with the expired certificate fails the test after
		    	  // the output is saved.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestCofirmaVencido.pdf", pp.getResultado());
			    	  
			    	  // se espera que no firme	
		    		  fail();
			    	  
		    	  }else{
		    		  
		    		  for(MessageResponse mm : pp.getMessageResponse() ){ 
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje()); 
	  						
		    		  }
		    		    
		    		  
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) {
			
			System.out.println("testCofirmaVencido: " + e.toString());
    		assertTrue(e.toString(), true);
		   
		}

    }   
	
    
	/**
	 * valida una firma compuesta por un pdf firmado y con su firma valida y el otro con su firma revocado  
     */   
    public void testCoFirmaPDFFirmasRevocadas() { 

        setup();
        // Uses its own signer certificate, different from those in the other tests.
        p12Certificate = pathResources + "/certificates/certificado_firmante.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/Documento_FirmaValidadFirmaRevocado.pdf";
  
			
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
    	 
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  // Any successful signature on this input fails the test, once the output has
		    	  // been written.
		    	  if(pp.isExito()){  
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"pdftestCoFirmaPDFFirmasRevocadas.pdf", pp.getResultado());
			    	  
			    	  // se espera que no firme	
		    		  fail();
			    	  
		    	  }else{
		    		  
		    		  for(MessageResponse mm : pp.getMessageResponse() ){
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje()); 
	  						
		    		  }
		    		    
		    		  
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) {
			
			System.out.println("testCoFirmaPDFFirmasRevocadas: " + e.toString());   			
			// The stack trace is printed as well as the message, and the test still ends as
			// passed.
			e.printStackTrace();
    		assertTrue(e.toString(), true);
		   
		}

    }  
	
	/**
	 * Firma de un PDF sin firmas previas
     */   
    public void testCofirmaPDFSinFirmas() { 

	   
        setup();
        // Uses the same certificate as testCofirmaValida, on the document the other tests use as
        // unsigned input.
        p12Certificate = pathResources + "/certificates/NUEVO_USUARIO.p12";
        certificatePassword = "<password>";
        pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";
 
		
		try { 
		    CertificateConfiguration cert =  new CertificateFromBytes(UtilsSign.getBytesFromFile(this.p12Certificate), this.certificatePassword);  
		    
		    RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			
		    PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
		    signParameters.setInformation(signReason,signLocation);
		    signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath), new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION);
		    
		    ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>(); 
		    lista.add(signParameters);  
		  
		    Sign s = new PdfSign(lista);
		  
		    List<ProcessResponseSign> listaR = s.signData();
	    	for(ProcessResponseSign pp: listaR){
		    	 
		    	 
		    	  if(pp.isExito()){  
		    		  // The output name lacks the "pdf" prefix that the other tests put on their
		    		  // results.
		    		  UtilsSign.saveSignedFile(pdfSignedPath+"testCofirmaPDFSinFirmas.pdf", pp.getResultado());
			    	  
		    	  }else{
		    		  
		    		  for(MessageResponse mm : pp.getMessageResponse() ){ 
	  						System.out.println( mm.getCodigo() + " " +  mm.getMensaje());
	  						
		    		  }
		    		    
		    		  // An error response fails the test, with the printed messages above as the
		    		  // only detail.
		    		  fail();
		    		   
		    	  }
		    	 

		     }   
		     
		} catch (Exception e) {
			
			System.out.println("testCofirmaPDFSinFirmas: " + e.toString());
			// An exception fails the test with its text only, without a stack trace.
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		   
		}

    }   
		
}
