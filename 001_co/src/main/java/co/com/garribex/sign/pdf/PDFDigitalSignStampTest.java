/*
 * JUnit 3 tests that drive the PDF signing library end to end. Each test first calls setup() to
 * fill the shared fields with resource paths, signature text and a stamp rectangle. It then picks
 * a signing certificate and an input PDF and builds a CertificateFromBytes, a RevocationVerify and
 * time-stamp settings, all gathered into a PdfParameters. A list of these parameters goes to a
 * Sign, taken from SignFactory or built directly as PdfSign, and each ProcessResponseSign it
 * returns is checked. Tests with good certificates fail when a response is rejected; tests with
 * revoked or expired certificates fail when signing succeeds.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.crypt.Crypt;
import co.com.garribex.crypt.Decrypt;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.utils.Argument;
import co.com.garribex.sign.utils.Arguments;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import sun.misc.BASE64Encoder;

/**
 * Because JUnit 3 makes a new instance for each test method, these fields carry values only within
 * one test: setup() fills the common ones and the test then sets the certificate, password and
 * input path.
 */
public class PDFDigitalSignStampTest extends TestCase {
	/**
	 * Path to the PKCS#12 file whose key signs the PDF; setup leaves it unset, so every test
	 * assigns it before use.
	 */
	private String p12Certificate;
	private String certificatePassword;
	private String pdf2SignPath;
	private String pdf2SignImagePath;
	private String pdf2SignImagePath2;
	private String signReason;
	private String signLocation;
	private String signFieldName;
	private String pdfSignedPath;
	private String tsaURL;
	/**
	 * Policy identifier handed unchanged to TSAProperties together with the service address and
	 * hash algorithm.
	 */
	private String tsaPolicyOID;
	/**
	 * Page number of the visible signature, 1-based; the last test reuses it to hold the page
	 * count.
	 */
	private int signPage;
	/**
	 * Corners of the visible signature box in PDF user units; with setup's values the box is 90 -
	 * 30 = 60 wide and 160 - 120 = 40 high.
	 */
	private int lowerLeftX;
	private int lowerLeftY;
	private int upperRightX;
	private int upperRightY;
	private String pathResources;
	private String contentSignature;
	/**
	 * Credentials that authenticate this client to the time-stamp service; they are separate from
	 * the signer's certificate except in the metadata test, which signs with the same file.
	 */
	private String certificatePathStamp;
	private String certificateStampPass;
	private String hashAlgorithm;

	/**
	 * Lower-case name, so JUnit 3 does not run it by itself; every test calls it first. The
	 * resource path is resolved against the working directory, so the tests only find their files
	 * when run from the module root.
	 */
	public void setup() {
		File fileAux = new File("src/test/resources");
		pathResources = fileAux.getAbsolutePath();
		pdf2SignImagePath = pathResources + "/image/firma_escaneada.png";
		pdf2SignImagePath2 = pathResources + "/image/signImage.gif";
		signReason = "Firmado electrónicamente con clave segura de Nombre Apellido";
		signLocation = "Bogotá - Colombia - Empresa Ejemplo S.A.";
		signFieldName = "Signature1";
		// Ends with a slash because output file names are appended by plain concatenation.
		pdfSignedPath = pathResources + "/dataOut/";

		tsaURL = "http://203.0.113.10:9235";
		tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
		contentSignature = "Firmado electrónicamente con clave segura de Nombre Apellido";
		signPage = 1;
		lowerLeftX = 30;
		lowerLeftY = 120;
		upperRightX = 90;
		upperRightY = 160;
		certificatePathStamp = pathResources + "/certificates/EstampaPruebas.p12";
		certificateStampPass = "Password1";
		hashAlgorithm = "SHA-256";
	}

	/**
	 * Signs an unsigned PDF with revocation checking by CRL and OCSP, a time stamp, document
	 * verification and LTV data, all through the factory; any rejected response or exception fails
	 * the test.
	 */
	public void testFirmaValida() {
		setup();
		p12Certificate = pathResources + "/certificates/Migracion_sha256_ConSub.p12";
		certificatePassword = "demo";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {
			// Loads and unlocks the PKCS#12 bytes; a wrong password or missing file throws, which
			// the catch below turns into a failure.
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			// The mode is chosen by string; the third argument is a local CRL location, and the
			// second and fourth are left null.
			RevocationVerify revocationVerify = new RevocationVerify("CRL_OCSP", null, "c:/crl/crl",
					null);
			// The keystore path is set here, before the verifier is passed into PdfParameters,
			// which keeps a reference to it.
			revocationVerify.setKeyStorePath(pathResources + "/keystore/Keystore");

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

			// One TSAProperties object is shared by the time-stamp setting and the LTV setting
			// below.
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);

			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			// The body runs once, so the list holds one document; signData returns one response
			// per entry, and those responses are walked afterwards.
			for (int i = 0; i < 1; i++) {
				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
						revocationVerify, cert, null);

				signParameters.setInformation(signReason, signLocation);
				signParameters.setTimeStampSettings(tsaProperties);
				signParameters.setVerifyDocument(true);
				String tsaCertificates = pathResources + "/TSAs/";
				// LTV is given the folder of TSA certificates plus the same TSA and revocation
				// objects used for signing.
				signParameters.setLtv(tsaCertificates, tsaProperties, revocationVerify);
				signParameters.setPdfSignTypeConstants(3);
				lista.add(signParameters);
			}
			// SignFactory.PDF selects the PDF signer, which processes every entry of the list in
			// one signData call.
			Sign s = SignFactory.getSigner(SignFactory.PDF, lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					// Each success writes to the same Firmado.pdf, so with several entries only
					// the last successful result remains on disk.
					UtilsSign.saveSignedFile(pdfSignedPath + "Firmado.pdf", pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					// Messages are printed before failing, so the console shows the codes and
					// texts that caused the rejection.
					fail();
				}
			}
		} catch (Exception e) {
			// Any exception from loading, reading files or signing ends up here and fails the test
			// with its text.
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}

	}
	
	/**
	 * Attaches biometric data to the signature: an XML built from name-value arguments and an
	 * encoded template, plus that XML encrypted for the signer's certificate. No time stamp is set
	 * on the parameters here, although LTV still receives the TSA settings.
	 */
	public void testFirmaElectronicaDatoBiometrico() {
		setup();
		p12Certificate = pathResources + "/certificates/Migracion_sha256_ConSub.p12";
		certificatePassword = "demo";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify revocationVerify = new RevocationVerify("CRL_OCSP", null, "c:/crl/crl",
					null);
			revocationVerify.setKeyStorePath(pathResources + "/keystore/Keystore");

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);

			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();

			// Name-value pairs that become entries of the XML information block.
			Arguments listaArgumentos = new Arguments();
			listaArgumentos.add(new Argument("Nombres", "James"));
			listaArgumentos.add(new Argument("Apellidos", "Rodriguez"));
			listaArgumentos.add(new Argument("Dedo","2"));
			// The long Base64 text is passed as it stands; the first argument, "1", goes to the
			// XML builder with the arguments.
			byte[] xmlFirmaElectronica = UtilsSign.CrearXmlInformacion("1", listaArgumentos, "Rk1SACAyMAAAAAE+AAABQAHgAMUAxQEAAQBkMEB3AaVkAIDxAVRYAECMAYJhAEC5AZZkAEDMAI5yAEBNAXdOAEB3Ab1uAIDKAGdyAIBRAI8SAIDKAYJfAEDmAOphAIC/AXfcAEBQAF6JAEBEASWlAIBEAaRwAECeAcBuAEBlAIWOAEDXAblpAEDlANTcAECeAEnwAICVAIXzAIEBANHcAIApAVuaAICSADd6AIA0AROfAEAuATahAECtAJZ3AEBgAOiQAIDhAX9kAEDEAb9wAIBPAYhhAEDMAP7aAEDSAN7hAIB2AUOXAEDxAbRrAEBbAJ4GAEDUAXfoAEDRAPNkAIAdAS0hAEBQAL4HAEAOAX8AAEDaAZhmAEAOAZl3AIAJAX4HAEBxAVzYAIAOANiXAIAJAXEaAEANAXeSAAAA");
			// The plain XML is also saved under xmlOut so it can be compared with what ends up in
			// the PDF.
			UtilsSign.saveSignedFile(pathResources + "/xmlOut/documento2.xml", xmlFirmaElectronica);
			ArrayList<byte[]> listData = new ArrayList<byte[]>();
			Crypt crypt = new Crypt();
			new Decrypt();
			UtilsSign.getBytesFromFile(pathResources + "/xmln/documento.xml");
			// getEncoded gives the DER form of the signer's X.509 certificate, which crypData
			// receives as the recipient of the encryption.
			byte[] docCrypt = crypt.crypData(xmlFirmaElectronica, cert.getCertificateX509().getEncoded());
			// Order matters to the receiver: the plain XML goes first and the encrypted copy
			// second.
			listData.add(xmlFirmaElectronica);
			listData.add(docCrypt);

			for (int i = 0; i < 1; i++) {
				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
						revocationVerify, cert, null);

				signParameters.setInformation(signReason, signLocation);
				// Unlike the first test, the input document is not verified before signing.
				signParameters.setVerifyDocument(false);
				String tsaCertificates = pathResources + "/TSAs/";
				signParameters.setLtv(tsaCertificates, tsaProperties, revocationVerify);
				signParameters.setBiometricData(listData);
				lista.add(signParameters);
			}
			Sign s = SignFactory.getSigner(SignFactory.PDF, lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "DocumentoFirmadoElectronicamente2" + ".pdf", pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}

	}
	
	/**
	 * Signs with the stamp certificate file and a visible signature image rendered as name and
	 * description, adding time stamp, LTV and an XML metadata block built from arguments and a
	 * phrase.
	 */
	public void testFirmaElectronicaMetaData() {
		setup();
		// These reassign the same texts setup already gave, so changing setup alone does not
		// change this test.
		signReason = "Firmado electrónicamente con clave segura de Nombre Apellido";
		contentSignature = "Firmado electrónicamente con clave segura de Nombre Apellido";
		p12Certificate = pathResources + "/certificates/EstampaPruebas.p12";
		certificatePassword = "Password1";
		pdf2SignPath = pathResources + "/dataIn/CHM-40044_18102016_PQBK.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify revocationVerify = new RevocationVerify("CRL_OCSP", null, "c:/crl/crl",
					null);
			revocationVerify.setKeyStorePath(pathResources + "/keystore/Keystore");

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);

			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();

			Arguments listaArgumentos = new Arguments();
			listaArgumentos.add(new Argument("Cedula", "11111"));
			listaArgumentos.add(new Argument("Nombres", "Nombre"));
			listaArgumentos.add(new Argument("Apellidos", "Apellido"));
			String frase = "Password1";
			byte[] datoEnClaro  = frase.getBytes();
			new BASE64Encoder().encode(datoEnClaro);
			// This overload builds the XML from the arguments and the phrase, with no template
			// string.
			byte[] xmlFirmaElectronica = UtilsSign.CrearXmlInformacion(listaArgumentos,frase);
			
			UtilsSign.saveSignedFile(pathResources + "/Out/documento.xml", xmlFirmaElectronica);
			ArrayList<byte[]> listData = new ArrayList<byte[]>();
			
			Crypt crypt = new Crypt();
			// The encrypted result is not kept; listData holds only the plain XML, and that is
			// what setMetadata receives.
			crypt.crypData(xmlFirmaElectronica, cert.getCertificateX509().getEncoded());
			listData.add(xmlFirmaElectronica);

			List<ImageSettings> imageSettingList = new LinkedList<ImageSettings>();

			// One stamp: field Signature1 on page 1 in the 60 by 40 box at (30, 120), showing the
			// image with the signer name and the description text.
			imageSettingList.add(new ImageSettings(signFieldName , UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false,contentSignature,PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION));

			for (int i = 0; i < 1; i++) {
				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
						revocationVerify, cert, null);

				signParameters.setInformation(signReason, signLocation);
				// The list form of setImageSettings is used here; the later tests use the
				// single-field overload.
				signParameters.setImageSettings(imageSettingList);
				signParameters.setTimeStampSettings(tsaProperties);
				signParameters.setVerifyDocument(false);
				
				String tsaCertificates = pathResources + "/TSAs/";
				signParameters.setLtv(tsaCertificates, tsaProperties, revocationVerify);
				// Metadata here takes the place of the biometric data used in the previous test.
				signParameters.setMetadata(listData);
				lista.add(signParameters);
			}
			Sign s = SignFactory.getSigner(SignFactory.PDF, lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "DocumentoFirmadoElectronicamenteLTV" +".pdf",pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}

	}


	/**
	 * Negative test: signing must be rejected, so success fails the test and a rejection only
	 * prints its messages. An exception also fails this test, unlike the other negative tests,
	 * which treat an exception as a pass.
	 */
	public void testFirmaRevocada() {
		setup();
		p12Certificate = pathResources + "/certificates/USUARIO_PDF.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			// OCSP only, so no CRL location is given.
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
					p, cert, null);
			signParameters.setInformation(signReason, signLocation);
			// Single-field overload: field Signature1 on page 1 in the setup rectangle, showing
			// the description text.
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			// PdfSign is built directly rather than through SignFactory; it receives the same list
			// type.
			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					// The unexpected output is written before failing, so the wrongly signed PDF
					// can be inspected.
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testFirmaRevocada" + ".pdf",
							pp.getResultado());
					fail();
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}
		} catch (Exception e) {
			System.out.println("testFirmaRevocada: " + e.toString());
			fail();
		}

	}

	/**
	 * Negative test with an expired certificate: success fails the test. An exception is printed
	 * and then asserted as true, so an exception counts as a pass.
	 */
	public void testFirmaVencida() {
		setup();
		p12Certificate = pathResources + "/certificates/vencido.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {

			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
					p, cert, null);
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);

			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testFirmaVencida" + ".pdf", pp
							.getResultado());
					fail();
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}
		} catch (Exception e) {
			System.out.println("testFirmaVencida: " + e.toString());
			assertTrue(e.toString(), true);
		}

	}

	/**
	 * Adds a second signature to a PDF that already carries a stamped signature, checking
	 * revocation by CRL only; a rejection or an exception fails the test.
	 */
	public void testCofirmaValida() {
		setup();
		p12Certificate = pathResources + "/certificates/NUEVO_USUARIO.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_ValidoConEstampa.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			// CRL only, with a local CRL location and no OCSP.
			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, "c:/temp/crl/crl", null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
					p, cert, null);

			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				// A rejected response fails the test, as does an exception, with its text.
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testCofirmaValida" + ".pdf", pp
							.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("testCofirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}

	}

	/**
	 * Negative co-signing test on an already signed PDF without a stamp: success fails, while a
	 * rejection or an exception passes.
	 */
	public void testCofirmaRevocado() {
		setup();
		p12Certificate = pathResources + "/certificates/USUARIO_PDF.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_ValidoSinEstampa.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);

			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testCofirmaRevocado" + ".pdf", pp
							.getResultado());
					fail();
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}
		} catch (Exception e) {
			System.out.println("testCofirmaRevocado: " + e.toString());
			assertTrue(e.toString(), true);
		}

	}

	/**
	 * Same as the revoked co-signing test but with the expired certificate; success fails, while a
	 * rejection or an exception passes.
	 */
	public void testCofirmaVencido() {
		setup();
		p12Certificate = pathResources + "/certificates/vencido.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_ValidoSinEstampa.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath), p, cert, null);
			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testCofirmaVencido" + ".pdf", pp
							.getResultado());
					fail();
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}
		} catch (Exception e) {
			System.out.println("testCofirmaVencido: " + e.toString());
			assertTrue(e.toString(), true);
		}

	}

	/**
	 * Co-signs a PDF that already holds one valid and one revoked signature and expects rejection;
	 * success fails, while a rejection or an exception passes.
	 */
	public void testCoFirmaPDFFirmasRevocadas() {
		setup();
		p12Certificate = pathResources + "/certificates/certificado_z49DRX3b.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_FirmaValidadFirmaRevocado.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");
			PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
					p, cert, null);

			signParameters.setInformation(signReason, signLocation);
			signParameters.setImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testCoFirmaPDFFirmasRevocadas" + ".pdf",
							pp.getResultado());
					fail();
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}
		} catch (Exception e) {
			System.out.println("testCoFirmaPDFFirmasRevocadas: " + e.toString());
			assertTrue(e.toString(), true);
		}
	}

	/**
	 * Positive test on an unsigned PDF with field name Signature1a; a rejection or an exception
	 * fails the test.
	 */
	public void testCofirmaPDFSinFirmas() {
		setup();
		p12Certificate = pathResources + "/certificates/NUEVO_USUARIO.p12";
		certificatePassword = "<P12_PASSWORD>";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null, null);
			p.setKeyStorePath(pathResources + "/keystore/Keystore");

			PdfParameters signParameters = new PdfParameters(
					UtilsSign.getBytesFromFile(pdf2SignPath), 
					p, cert, null); 

			signParameters.setInformation(signReason, signLocation);

			// Appending "a" gives the field a name other than the default Signature1.
			signParameters.setImageSettings(signFieldName + "a", UtilsSign.getBytesFromFile(pdf2SignImagePath),
					new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), signPage, false, contentSignature,
					PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			signParameters.setTimeStampSettings(tsaProperties);
			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			lista.add(signParameters);

			Sign s = new PdfSign(lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					// The name resolves to pdftestCoFirmaPDFFirmasRevocadasStamp.pdf, which
					// differs from pdfStamptestCoFirmaPDFFirmasRevocadas.pdf, so the two tests do
					// not overwrite each other's output.
					UtilsSign.saveSignedFile(pdfSignedPath + "pdf" + "testCoFirmaPDFFirmasRevocadas" + "Stamp" + ".pdf",
							pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}
		} catch (Exception e) {
			System.out.println("testCofirmaPDFSinFirmas: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}
	}
	
	/**
	 * Places one signature image on every page where the text "C" is found, offset from the first
	 * match on that page. No time stamp is attached to the parameters, and revocation is checked
	 * by CRL only.
	 */
	public void testFirmaValidaImagenMultipleStringToFind() {
		setup();
		p12Certificate = pathResources + "/certificates/Migracion_sha256_ConSub.p12";
		certificatePassword = "demo";
		pdf2SignPath = pathResources + "/dataIn/Documento_SinFirmar.pdf";

		try {
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate),
					certificatePassword);

			RevocationVerify revocationVerify = new RevocationVerify("CRL_ONLY", null, "C:/crl/crl",
					null);
			revocationVerify.setKeyStorePath(pathResources + "/keystore/Keystore");

			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);

			ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
			for (int i = 0; i < 1; i++) {
				PdfParameters signParameters = new PdfParameters(UtilsSign.getBytesFromFile(pdf2SignPath),
						revocationVerify, cert, null);

				signParameters.setInformation(signReason, signLocation);
				// Opens the same bytes the parameters will sign, only to count pages and locate
				// text.
				PdfReader reader = new	PdfReader(signParameters.getBytesToSign());
				List<ImageSettings> imageSettingList = new LinkedList<ImageSettings>();
				// Overwrites signPage with the page count, which from here on is only the loop
				// bound.
				signPage=reader.getNumberOfPages();
				
				// Holds 1-based page numbers because iText numbers pages from 1; a 3-page file
				// gives {1, 2, 3}.
				int [] paginas=new int [signPage];
				// Keeps setup's corners before the loop overwrites the fields, so each offset
				// starts from the original box.
				int ciix = lowerLeftX, ciiy = lowerLeftY, csdx = upperRightX, csdy = upperRightY;
				for (int j = 0; j < signPage; j++) {
					paginas[j]=j+1;

					LocTextExtractionStrategy location = new LocTextExtractionStrategy();
					location.setUndercontentCharacterSpacing(0.20f);
					location.setUndercontentHorizontalScaling(0.20f);
					String StringToFind = "C";
					// Running the extractor feeds the page content through the strategy; the
					// returned text is discarded, and the locations must be queried only after
					// this call.
					PdfTextExtractor.getTextFromPage(reader, paginas[j], location);
					List<Rectangle> positions = location.GetTextLocations(StringToFind);
					// Pages without a match get no stamp; if no page matches, the list stays empty
					// and the PDF is signed with no image.
					if(positions.isEmpty()==false)
					{
						// Each offset adds to the values from setup (ciix..csdy), so matches on
						// later pages do not build on earlier shifts. Example: a match at left 100
						// and bottom 500 turns lowerLeftX 30 into 130 and lowerLeftY 120 into 620.
						lowerLeftX=(int) positions.get(0).getLeft() + ciix;
						lowerLeftY= (int) positions.get(0).getBottom()+ ciiy;
						// The upper corner is shifted the same way: a match with right 110 and top
						// 512 gives 110 + 90 = 200 and 512 + 160 = 672.
						upperRightX= (int) positions.get(0).getRight() + csdx;
						upperRightY= (int) positions.get(0).getTop()+ csdy;
						System.out.println(lowerLeftX + " " + lowerLeftY + " " + upperRightX  + " " + upperRightY);

						// The page number is appended to the field name, so page 2 gives
						// Signature12 and each stamped page has its own field.
						imageSettingList.add(new ImageSettings(signFieldName + paginas[j],
								UtilsSign.getBytesFromFile(pdf2SignImagePath),
								new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), paginas[j], false,
								contentSignature, PdfSignatureAppearance.RenderingMode.DESCRIPTION));
					}
				}

				// The list is set once, after all pages are scanned, so every stamp goes into the
				// single signing pass.
				signParameters.setImageSettings(imageSettingList);

				lista.add(signParameters);
			}
			Sign s = SignFactory.getSigner(SignFactory.PDF, lista);
			List<ProcessResponseSign> listaR = s.signData();
			for (ProcessResponseSign pp : listaR) {

				if (pp.isExito()) {
					// The output name becomes pdfStamptestFirmaValida.pdf, which differs from the
					// Firmado.pdf written by the first test.
					UtilsSign.saveSignedFile(pdfSignedPath + "pdfStamp" + "testFirmaValida" + ".pdf", pp
							.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("testFirmaValida: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}

	}

}
