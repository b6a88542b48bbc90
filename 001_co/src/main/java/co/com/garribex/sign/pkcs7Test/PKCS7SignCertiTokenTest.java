/*
 * Exercises the PKCS#7 signing API end to end with JUnit 4. Each test first calls setup to fill
 * the path, password and time-stamp fields. It then builds a RevocationVerify in CRL-only mode,
 * wraps the input bytes, that checker and a certificate source in PKCS7Parameters, and hands them
 * to a signer from SignFactory or to PKCS7Sign directly. Each returned ProcessResponseSign is
 * checked in turn: successful results are written under the Out resources folder, and failures
 * have their codes and messages printed. Cases cover signing through a configured signing service,
 * time stamping, a revoked certificate, re-signing an existing container and detached output.
 */
package co.com.garribex.sign.pkcs7Test;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.pkcs7.PKCS7Sign;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PKCS7SignCertiTokenTest {

	/**
	 * These fields are filled only by setup. JUnit 4 builds a fresh instance for every test
	 * method, so each test must call setup before reading them, or they are still null.
	 */
	private String pkcs12Path;
	private String pkcs12Password;
	private String pkcs12PathRevocado;
	private String pkcs12PasswordRevocado;
	private String fileToSignPath;
	private String fileToSignName;
	private String signedFilePath;
	private String fileToSignCosigned;
	private String resourcesPath;

	private String tsaURL;
	private String tsaPolicyOID;
	private String hashAlgorithm;
	

	/**
	 * This method carries no JUnit annotation, so it is not run automatically and each test calls
	 * it explicitly. Paths are resolved from the process working directory, so the tests find
	 * their resources only when run from the project root.
	 */
	public void setup() {

		File auxPath = new File("src/test/resources");
		resourcesPath = auxPath.getAbsolutePath();
		pkcs12Path = resourcesPath + "/certificates/Migracion_sha256_ConSub.p12";
		pkcs12Password = "<PKCS12_PASSWORD>";
		pkcs12PathRevocado = resourcesPath + "/certificates/revocado.p12";
		pkcs12PasswordRevocado = "<PKCS12_REVOKED_PASSWORD>";
		
		fileToSignPath = resourcesPath + "/" + "In" + "/";
		fileToSignName = "ArchivoImportante.txt";
		fileToSignCosigned = "Firmado0.p7z";
		signedFilePath = resourcesPath + "/Out/";

		tsaURL = "http://203.0.113.10:9235";
		tsaPolicyOID = "1.3.6.1.4.1.23267.60.1";
		hashAlgorithm = "SHA-256";
	}

	@Test
	public void testAttached() {

		try {
			setup();
			// The certificate comes from the signing service and not from a local keystore. It
			// takes credentials, a numeric identifier and a distinguished name.
			CertificateConfiguration cert = new CertificateFromCertiToken("<CERTITOKEN_USER>", "<CERTITOKEN_PASSWORD>",
					"33762625965577594357411159571113935511",
					"CN=AC SUBORDINADA DEMO GARRIBEX S.A, OU=GARRIBEX S.A. - NIT 830084433 7, O=GARRIBEX S.A. - SOCIEDAD CAMERAL DE CERTIFICACION DIGITAL, C=CO, ST=DISTRITO CAPITAL, L=BOGOTA, STREET=CR 7 N 26-20 P 18-19");
			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, "C:/crl/crl", null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");
			// The two URLs point the signer at the service's sign and certificate-list endpoints.
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("http://203.0.113.20:38090/sign",
					"http://203.0.113.20:38080/certificate/list");

		
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			// Two identical parameter sets are queued from the same input file, so signData is
			// expected to return one response per entry.
			for (int i = 0; i < 2; i++) {
				PKCS7Parameters signParameters = new PKCS7Parameters(
						UtilsSign.getBytesFromFile(resourcesPath + "/" + "In" + "/" + "ArchivoImportante.txt"), p, cert,certiTokenConf,
						true);
				signParameters.setFileNameAndExtension(fileToSignName);
				// The flag on each parameter set goes together with the PKCS7CertiToken signer
				// type requested from the factory below.
				signParameters.setCertiToken(true);
				list.add(signParameters);
			}

			Sign s = SignFactory.getSigner(SignFactory.PKCS7CertiToken, list);

			List<ProcessResponseSign> prs = s.signData();

			for (ProcessResponseSign pp : prs) {

				if(pp.isExito()) {
					// Every successful response is saved to the same output name, so only the last
					// one written remains on disk.
					UtilsSign.saveSignedFile(signedFilePath + "pkcs7Clientes.p7z" , pp.getResultado());
				}else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					Assert.fail();
				}
			}

		} catch (SignException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Test
	public void testTimeStamp() {
		/*
		 * PKCS#7 Prueba con TimeStamp
		 */
		setup();
		CertificateConfiguration certificateConfiguration;
		try {
			certificateConfiguration = new CertificateFromBytes(UtilsSign.getBytesFromFile(pkcs12Path), pkcs12Password);

			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, "C:/crl/crl", null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");

			// The input is an existing .p7z container rather than plain data. The service argument
			// is null because the certificate comes from local PKCS#12 bytes.
			PKCS7Parameters signParameters = new PKCS7Parameters(UtilsSign.getBytesFromFile(resourcesPath
					+ "/" + "In" + "/" + "pkcs7testTimeStampJ5.p7z"), p, certificateConfiguration, null, true);
			signParameters.setFileNameAndExtension(fileToSignName);

			TSAAuthentication autenticacion = new TSAUserPassAuthentication("<TSA_USER>", "<TSA_PASSWORD>");
			TSAProperties tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
			// The TSA properties are stored on the parameters and are also passed to
			// extedsSignature as their own argument.
			signParameters.setTimeStampSettings(tsaProperties);

			// This calls PKCS7Sign statically instead of going through SignFactory, and it works
			// on a single parameter set rather than a list.
			List<ProcessResponseSign> prs = PKCS7Sign.extedsSignature(signParameters, tsaProperties, true);

			// Failed responses here are printed without calling Assert.fail.
			for (ProcessResponseSign pp : prs) {

				if(pp.isExito()) {
					UtilsSign.saveSignedFile(signedFilePath + "pkcs7testTimeStampJ7.p7z" , pp.getResultado());
				}else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
				}
			}


		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Test
	public void testAttachedRevocado() throws Exception {

		try {
			setup();
			// The keystore loaded here is the revoked one, and it is checked against the CRL
			// folder under the test resources.
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(pkcs12PathRevocado), pkcs12PasswordRevocado);
			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, resourcesPath + "/crl", null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");

			PKCS7Parameters signParameters = new PKCS7Parameters(
					UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName), p, cert,null, true);
			signParameters.setFileNameAndExtension(fileToSignName);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(signParameters);
			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);

			List<ProcessResponseSign> prs = s.signData();

			for (ProcessResponseSign pp : prs) {

				// The outcome is inverted here. A successful signature saves its output and then
				// fails the test, so the test passes only when every response reports failure.
				if(pp.isExito()) {
					UtilsSign.saveSignedFile(signedFilePath + "pkcs7testAttachedRevocado.p7z" , pp.getResultado());
					Assert.fail();
				}else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " - " + mm.getMensaje());
					}
				}
			}

		} catch (SignException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Test
	public void testCoSignAttached() throws Exception {

		try {
			setup();
			CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(pkcs12Path),
					pkcs12Password);
			RevocationVerify p = new RevocationVerify("CRL_ONLY", null, resourcesPath + "/crl", null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");

			// The bytes signed are those of Firmado0.p7z, a previously produced container. The
			// file name set next is still that of the plain text file.
			PKCS7Parameters signParameters = new PKCS7Parameters(
					UtilsSign.getBytesFromFile(fileToSignPath + fileToSignCosigned), p, cert, null, true);
			signParameters.setFileNameAndExtension(fileToSignName);
			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(signParameters);
			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);

			List<ProcessResponseSign> prs = s.signData();

			for (ProcessResponseSign pp : prs) {

				if(pp.isExito()) {
					UtilsSign.saveSignedFile(signedFilePath + "pkcs7testCoSignAttachedj.p7z" , pp.getResultado());
				}else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					Assert.fail();
				}
			}

		} catch (SignException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testDetached() throws Exception {

		try {
			setup();

			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			// The loop runs once, so the list holds a single parameter set. Raising the bound
			// queues more signatures of the same file.
			for (int j = 0; j < 1; j++) {
				CertificateConfiguration cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(pkcs12Path),
						pkcs12Password);
				RevocationVerify p = new RevocationVerify("CRL_ONLY", null, resourcesPath + "/crl", null);
				p.setKeyStorePath(resourcesPath + "/keystore/Keystore");


				// The final false is where the attached tests pass true, and the output below
				// takes the .p7m extension.
				PKCS7Parameters signParameters = new PKCS7Parameters(
						UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName), p, cert, null, false);
				signParameters.setFileNameAndExtension(fileToSignName);
				list.add(signParameters);
			}

			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);
			List<ProcessResponseSign> prs = s.signData();

			// The counter numbers the output files in response order, so each detached result gets
			// its own file: pkcs7testDetached0.p7m, then 1, and so on.
			int i = 0;
			for (ProcessResponseSign pp : prs) {

				if(!pp.isExito()) {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " " + mm.getMensaje());
					}
					Assert.fail();
				}else {
					UtilsSign.saveSignedFile(signedFilePath + "pkcs7testDetached" + i + ".p7m" , pp.getResultado());
				}
				i++;
			}


		} catch (SignException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out.println("Fallas al momento de ejecutar la firma digital. \n" + e.getMessage());
			Assert.fail();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
