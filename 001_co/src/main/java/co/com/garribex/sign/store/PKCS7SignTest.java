/*
 * JUnit tests that sign files with PKCS#7 through SignFactory, using PKCS#12 certificates read
 * from the test resources. Each test first calls setup to build absolute paths under
 * src/test/resources. It then builds PKCS7Parameters from the file bytes, a RevocationVerify
 * configured with "OCSP_ONLY" and a shared keystore, and a CertificateFromBytes. Successful
 * results are written under the Out folder. Failures print each MessageResponse code and message.
 */
package co.com.garribex.sign.store;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PKCS7SignTest {
	private String pkcs12Path;
	private String pkcs12Password;
	private String pkcs12Path2;
	private String pkcs12Password2;
	private String pkcs12PathRevocado;
	private String pkcs12PasswordRevocado;
	private String pkcs12PathVencido;
	private String pkcs12PasswordVencido;
	private String fileToSignPath;
	private String fileToSignName;
	private String signedFilePath;
	private String fileToSignCosigned;
	private String resourcesPath;

	/**
	 * This has no JUnit lifecycle annotation, so each test calls it explicitly as its first step.
	 * Paths resolve against the process working directory.
	 */
	public void setup() {
		File auxPath = new File("src/test/resources");
		resourcesPath = auxPath.getAbsolutePath();

		pkcs12Path = resourcesPath + "/certificates/certificadoUsuarioA.p12";
		pkcs12Password = "<PKCS12_PASSWORD>";

		pkcs12Path2 = resourcesPath + "/certificates/NUEVO_USUARIO_B.p12";
		pkcs12Password2 = "<PKCS12_PASSWORD_2>";
		
		pkcs12PathRevocado = resourcesPath + "/certificates/revocado.p12";
		pkcs12PasswordRevocado = "<PKCS12_PASSWORD_REVOCADO>";
		

		pkcs12PathVencido = resourcesPath + "/certificates/vencido.p12";
		pkcs12PasswordVencido = "<PKCS12_PASSWORD_VENCIDO>";

		fileToSignPath = resourcesPath + "/In/";
		fileToSignName = "ArchivoImportante.txt";
		// This file is already signed and serves as the input for co-signing.
		fileToSignCosigned = "ArchivoImportante.txt.p7z";

		signedFilePath = resourcesPath + "/Out/";

	}

	@Test
	public void testAttached() {

	}

	@Test
	public void testAttachedRevocado() throws Exception {
		try {
			// The revoked certificate is expected to be rejected, so a successful result counts as
			// a test failure.
			setup();
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(pkcs12PathRevocado),
					pkcs12PasswordRevocado);

			// The last three constructor arguments are null. Only the verification mode string and
			// the keystore path set below configure it.
			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null,
					null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");
			PKCS7Parameters signParameters = new PKCS7Parameters(
					UtilsSign.getBytesFromFile(fileToSignPath + fileToSignName),
					p, cert, null, true);
			signParameters.setFileNameAndExtension(fileToSignName);

			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(signParameters);

			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);
			List<ProcessResponseSign> prs = s.signData();

			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(
							signedFilePath + "pkcs7testAttachedRevocado.p7z",
							pp.getResultado());

					// The signed output is written before the test fails, so the file can still be
					// inspected afterwards.
					Assert.fail();
				} else {
					// A failed response is the expected outcome here, and its messages are printed
					// only for reading.
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " "
								+ mm.getMensaje());
					}
				}
			}

		} catch (SignException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
			Assert.fail();
		} catch (Exception e) {
			// A general Exception is printed without failing the test. Only SignException and
			// CertificateInitException fail it.
			e.printStackTrace();
		}

	}

	@Test
	public void testCoSignAttached() throws Exception {

		try {
			setup();
			CertificateConfiguration cert = new CertificateFromBytes(
					UtilsSign.getBytesFromFile(pkcs12Path), pkcs12Password);

			RevocationVerify p = new RevocationVerify("OCSP_ONLY", null, null,
					null);
			p.setKeyStorePath(resourcesPath + "/keystore/Keystore");
			// The input is the existing .p7z, so the new signature is added over a file that is
			// already signed.
			PKCS7Parameters signParameters = new PKCS7Parameters(
					UtilsSign.getBytesFromFile(fileToSignPath
							+ fileToSignCosigned), p, cert, null, true);
			// The recorded name is the original .txt name, not the name of the .p7z that was
			// actually read.
			signParameters.setFileNameAndExtension(fileToSignName);

			ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
			list.add(signParameters);

			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);
			List<ProcessResponseSign> prs = s.signData();

			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(signedFilePath
							+ "pkcs7testCoSignAttached.p7z", pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " "
								+ mm.getMensaje());
					}
					Assert.fail();
				}
			}

		} catch (SignException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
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

			// Builds five separate parameter sets from the same certificate and file. Each one
			// gets its own certificate and verifier objects, and all five are passed to a single
			// signer.
			for (int j = 0; j < 5; j++) {
				CertificateConfiguration cert = new CertificateFromBytes(
						UtilsSign.getBytesFromFile(pkcs12Path), pkcs12Password);

				RevocationVerify p = new RevocationVerify("OCSP_ONLY", null,
						null, null);
				p.setKeyStorePath(resourcesPath + "/keystore/Keystore");
				PKCS7Parameters signParameters = new PKCS7Parameters(
						UtilsSign.getBytesFromFile(fileToSignPath
								+ fileToSignName), p, cert, null, true);
				signParameters.setFileNameAndExtension(fileToSignName);

				list.add(signParameters);
			}

			Sign s = SignFactory.getSigner(SignFactory.PKCS7, list);
			List<ProcessResponseSign> prs = s.signData();
			int i = 0;
			// The index i counts responses in the order they are returned. Outputs are therefore
			// named pkcs7testDetached0.p7z through pkcs7testDetached4.p7z.
			for (ProcessResponseSign pp : prs) {
				if (pp.isExito()) {
					UtilsSign.saveSignedFile(signedFilePath
							+ "pkcs7testDetached" + i + ".p7z",
							pp.getResultado());
				} else {
					for (MessageResponse mm : pp.getMessageResponse()) {
						System.out.println(mm.getCodigo() + " "
								+ mm.getMensaje());
					}
					// Any unsuccessful response fails the whole test, even if earlier responses
					// succeeded.
					Assert.fail();
				}
				i++;
			}

		} catch (SignException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
			Assert.fail();
		} catch (CertificateInitException e) {
			System.out
					.println(("Fallas al momento de ejecutar la firma digital. \n" + e
							.getMessage()));
			Assert.fail();
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other tests, any other exception here also fails the test and reports its
			// message.
			Assert.fail(e.getMessage());
		}
	}

}
