/*
 * Drives signing through a CertiToken service, both from the ExecListCertificate and ExecFirma
 * command-line entry points and from the SignFactory API, and then checks that the results verify.
 * The signer's serial number and issuer are read from the local signer.p12, so the request names
 * the same certificate that the listing assertions look for. firma builds the ExecFirma arguments
 * for PADES and CADES files. The XML test builds CertiToken parameters directly. Results are
 * checked with the verify helpers of ExecFirmaPadesTest and ExecFirmaCadesTest.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.signatures.VerifySignFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CertiTokenTest {

	private static final String USER = "1234567890";

	/**
	 * Reloads signer.p12 as PKCS12 on each call and returns the certificate under its first alias;
	 * an empty store would make nextElement throw NoSuchElementException.
	 */
	private static X509Certificate signerCertificate() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(StandIns.path("signer.p12")), StandIns.password().toCharArray());
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	/**
	 * Decimal string of the serial number, the same form the listing output is matched against as
	 * "Serial = ...".
	 */
	private static String serial() throws Exception {
		return signerCertificate().getSerialNumber().toString();
	}

	private static String issuer() throws Exception {
		return signerCertificate().getIssuerX500Principal().toString();
	}

	/**
	 * Same argument order as the local-keystore tests, except that USER goes where they pass a
	 * .p12 path and "TRUE" followed by serial and issuer goes where they pass "FALSE", "null",
	 * "null".
	 */
	private static String firma(String type, File in, File out) throws Exception {
		return StandIns.output(ExecFirma::main, type, StandIns.path("conf.xml"), in.getPath(), out.getPath(), USER, StandIns.password(),
				"FALSE", "null", "null", "Aprobado", "Bogota", "null", "FALSE", "null", "CERT", "TRUE", serial(), issuer(), "NOT_CERTIFIED");
	}

	@Test
	public void listCertificatesPrintsTheUsersCertificateOrTheError() throws Exception {
		String printed = StandIns.output(ExecListCertificate::main, USER, StandIns.password(), StandIns.path("conf.xml"));
		assertTrue(printed.contains("CN = Juan Perez"));
		assertTrue(printed.contains("Serial = " + serial()));
		assertTrue(printed.contains("issuer = " + issuer()));

		// Same user with the wrong password "otra": the output must hold the Spanish
		// wrong-user-or-password message instead of a listing.
		printed = StandIns.output(ExecListCertificate::main, USER, "otra", StandIns.path("conf.xml"));
		assertTrue(printed.contains("Error al obtener la lista de Certificados: Usuario o clave incorrectos."));
	}

	@Test
	public void padesAndCadesAreSignedByTheService() throws Exception {
		File pdf = File.createTempFile("out", ".pdf");
		// Success is judged only by the trimmed output ending in "success"; the file is then
		// checked separately by the PDF verifier.
		assertTrue(firma("PADES", ExecFirmaPadesTest.pdf(1), pdf).trim().endsWith("success"));
		assertTrue(ExecFirmaPadesTest.verify(pdf).isExito());

		File doc = File.createTempFile("doc", ".txt");
		Files.write(doc.toPath(), "Contrato".getBytes());
		File p7z = File.createTempFile("out", ".p7z");
		assertTrue(firma("CADES", doc, p7z).trim().endsWith("success"));
		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.PKCS7AttachedFile, Files.readAllBytes(p7z.toPath()), null)
				.verifyDocument(true).isExito());
	}

	@Test
	public void xmlIsSignedByTheServiceInTheOrderOfTheDocuments() throws Exception {
		// 40000 valor elements make the first document far larger than the second; both go into
		// one batch, and only index 1 is checked.
		StringBuilder large = new StringBuilder("<factura>");
		for (int i = 0; i < 40000; i++)
			large.append("<valor>").append(i).append("</valor>");
		String[] documents = { large.append("</factura>").toString(), "<factura><valor>corta</valor></factura>" };
		ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
		for (String document : documents) {
			// Each parameter envelops a signature for the /factura element and sends it to the
			// /sign endpoint on the port read from the certitoken.port setting;
			// setCertiToken(true) marks it for the CertiToken path.
			XmlParameters p = new XmlParameters(document.getBytes(), StandIns.revocation("CRL_ONLY"),
					new CertificateFromCertiToken(USER, StandIns.password(), serial(), issuer()),
					new CertiTokenConfiguration("http://127.0.0.1:" + StandIns.SETTINGS.getProperty("certitoken.port") + "/sign", ""),
					XmlParameters.TYPE_XML.XML_ENVELOPED, "/factura");
			p.setCertiToken(true);
			list.add(p);
		}
		// signData returns one response per parameter; the assertions below read index 1 as the
		// second document's result.
		List<ProcessResponseSign> signed = SignFactory.getSigner(SignFactory.XMLCertiToken, list).signData();
		assertTrue(signed.get(1).isExito());
		// The short document's "corta" value must be inside result 1, so the results keep the
		// input order even though the first document is much larger.
		assertTrue(new String(signed.get(1).getResultado(), "UTF-8").contains("<valor>corta</valor>"));
		assertTrue(ExecFirmaCadesTest.verifier(VerifySignFactory.XMLenvelopedFile, signed.get(1).getResultado(), null).verifyDocument(true).isExito());
	}

}
