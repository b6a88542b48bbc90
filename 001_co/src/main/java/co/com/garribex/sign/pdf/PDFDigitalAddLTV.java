/*
 * JUnit 3 tests that run LtvVerify.ltv on sample signed PDFs from src/test/resources and write
 * each successful result to dataOut. Both tests use the fields filled by setup, build
 * RevocationVerify with the same arguments and point LtvVerify at the TSAs folder for TSA root
 * certificates. They differ in input file, output name and TSA authentication: one uses a PKCS#12
 * certificate, the other user, password, certificate serial and issuer. A failed response prints
 * each message code and text before the test fails.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSACertiTokenAuthentication;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class PDFDigitalAddLTV extends TestCase {

	private String pdf2SignPath;
	private String tsaURL;
	private String tsaPolicyOID;
	private String pathResources;

	private String certificatePathStamp;
	private String certificateStampPass;

	private String hashAlgorithm;

	/**
	 * JUnit 3 calls setUp, not this lowercase setup, before each test, so every test calls it
	 * explicitly as its first step.
	 */
	public void setup() {
		File fileAux = new File("src/test/resources");
		pathResources = fileAux.getAbsolutePath();
		tsaURL = "http://203.0.113.10:9235";
		tsaPolicyOID="1.3.6.1.4.1.23267.60.1";
		certificatePathStamp = pathResources + "/certificates/Titular_Ilimitado.p12";
		certificateStampPass = "CHANGE_ME";

		hashAlgorithm = "SHA-256";
	}

	public void testFirmaValida() {
		setup();
		pdf2SignPath = pathResources + "/dataIn/cartaSign.pdf";
		try {
			
				RevocationVerify revocationVerify = new RevocationVerify("CRL_OCSP", null, "c:/crl/crl", null);
				revocationVerify.setKeyStorePath(pathResources + "/keystore/" + "Keystore");
				
				// The PKCS#12 file bytes and their password authenticate this client to the TSA.
				TSAAuthentication autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

				TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
				
				// Carpeta donde estan los certificados raices de la TSA - para verificar el LTV
				String tsaCertificates = pathResources + "/TSAs/";

				// Only one response is collected, so the loop runs once and its outcome decides
				// the test.
				List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
				respuesta.add(LtvVerify.ltv(UtilsSign.getBytesFromFile(this.pdf2SignPath), tsaCertificates, tsaProperties, revocationVerify, null));
				for (ProcessResponseSign pp : respuesta) {
					if (pp.isExito()) {
						UtilsSign.saveSignedFile(pathResources + "/dataOut/cartaSignAddLTV.pdf", pp.getResultado());
					} else {
						for (MessageResponse mm : pp.getMessageResponse()) {
							System.out.println(mm.getCodigo() + " " + mm.getMensaje());
						}
						fail();
					}
				}

			
		} catch (Exception e) {
			// Exceptions thrown outside ltv, such as reading the input or saving the output, end
			// up here and fail the test with the exception text.
			e.printStackTrace();
			System.out.println("Error: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}
	}

	public void testFirmaValidaLTV_TSACertiToken() {
		setup();

		// This local tsaURL shadows the field set in setup and is used only by this test.
		String tsaURL = "http://203.0.113.10:9235";
		
		// Datos de autenticacion de CertiToken
		String user = "USER_ID_PLACEHOLDER";
		String password = "PASSWORD_PLACEHOLDER";
		String serialCertificate = "1234567890";
		
		String issuer = "CN=AC SUBORDINADA DEMO EJEMPLO S.A, OU=EJEMPLO S.A. - NIT 000000000 0, O=EJEMPLO S.A. - AUTORIDAD DE PRUEBAS, C=CO, ST=DISTRITO CAPITAL, L=BOGOTA, STREET=CALLE 1 N 1-1" ;
		
		// Authenticates with user, password, certificate serial and issuer DN instead of a key
		// file; the first argument is an empty string.
		TSACertiTokenAuthentication tsaCertiTokenAuthentication = new TSACertiTokenAuthentication("", user, password, serialCertificate,issuer);
		
		pdf2SignPath = pathResources + "/dataIn/pdfFirmaValida0.pdf";

		try {

			RevocationVerify revocationVerify = new RevocationVerify("CRL_OCSP",null, "c:/crl/crl", null);
			revocationVerify.setKeyStorePath(pathResources + "/keystore/" + "Keystore");
		
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, tsaCertiTokenAuthentication);
			
			// Carpeta donde estan los certificados raices de la TSA - para verificar el LTV
			String tsaCertificates = pathResources + "/TSAs/";

			List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
			respuesta.add(LtvVerify.ltv(UtilsSign.getBytesFromFile(this.pdf2SignPath), tsaCertificates, tsaProperties, revocationVerify, null));
			for (ProcessResponseSign pp : respuesta) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(pathResources + "/dataOut/cartaSignAddLTV3.pdf", pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					fail();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error: " + e.toString());
			fail("Problemas Firmado el documento en formato PDF - " + e.toString());
		}
	}

}
