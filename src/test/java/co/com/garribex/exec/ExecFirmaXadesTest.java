/*
 * Signs XML with ExecFirma in XADES-T and XADES-EPES modes and checks the output with both xades4j
 * and the library's enveloped verifier. file writes inputs as UTF-8 temp files, parse reads output
 * namespace-aware, and xadesVerify checks the first ds:Signature against truststore.jks. The tests
 * cover signing an element by Id with a TSA time stamp under two TSA authentications, two
 * FirmaXadesT instances not affecting each other, an unknown Id, and an EPES signature placed
 * inside a UBL extension.
 */
package co.com.garribex.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.firmadigital.xml.FirmaXadesT;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.formats.xml.enveloped.VerifyXMLEnveloped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.XAdESForm;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;

public class ExecFirmaXadesTest {

	/**
	 * Namespace URIs for XML-DSig and XAdES 1.3.2, used to find the Signature and the XAdES
	 * properties.
	 */
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	static File file(String suffix, String content) throws Exception {
		File f = File.createTempFile("doc", suffix);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static Document parse(File f) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed, or getElementsByTagNameNS would find none of the DSIG or
		// XAdES elements.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
	}

	/** Validates the first ds:Signature with xades4j against the PKI's trust store. */
	static XAdESVerificationResult xadesVerify(Document doc) throws Exception {
		// PKIX validation uses the JKS trust store as its anchors; the false second argument turns
		// off revocation checking.
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(new FileInputStream(StandIns.path("truststore.jks")), "keystore-password".toCharArray());
		Element signature = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
		// Id attributes are registered before verifying, since a same-document reference by Id
		// resolves only once the DOM knows those attributes as IDs.
		VerifyXMLEnveloped.registerIds(doc);
		return new XadesVerificationProfile(new PKIXCertificateValidationProvider(trust, false)).newVerifier().verify(signature, null);
	}

	/**
	 * id goes in the reason slot, policy in the fifteenth argument and stampType in the sixteenth;
	 * the keystore is always signer.p12.
	 */
	static String xades(String type, File in, File out, String timeStamp, String tsaUser, String tsaPassword, String id,
			String policy, String stampType) throws Exception {
		return StandIns.output(ExecFirma::main, type, StandIns.path("conf.xml"), in.getPath(), out.getPath(), StandIns.path("signer.p12"),
				StandIns.password(), timeStamp, tsaUser, tsaPassword, id, "null", "null", "FALSE", policy, stampType, "FALSE", "null",
				"null", "NOT_CERTIFIED");
	}

	/**
	 * Only comprobante has an Id; nota sits outside it, so it is not the element signed by Id.
	 */
	private static final String INVOICE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<factura><comprobante Id=\"comprobante\"><valor>100</valor></comprobante><nota>sin firmar</nota></factura>";

	@Test
	public void xadesTSignsTheElementByIdWithATimeStampFromTheTsa() throws Exception {
		String[][] tsa = { { StandIns.SETTINGS.getProperty("tsa.user"), StandIns.SETTINGS.getProperty("tsa.password"), "USER" },
				{ "null", "null", "CERT" } };
		for (String[] auth : tsa) {
			File out = File.createTempFile("out", ".xml");
			assertTrue(xades("XADES-T", file(".xml", INVOICE), out, "TRUE", auth[0], auth[1], "comprobante", "null", auth[2])
					.trim().endsWith("success"));
			Document doc = parse(out);
			Element signature = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
			// The Signature's parent must be the element whose Id was given, so the signature is
			// placed inside the signed element.
			assertEquals("comprobante", ((Element) signature.getParentNode()).getAttribute("Id"));
			assertEquals(1, doc.getElementsByTagNameNS(XADES, "SignatureTimeStamp").getLength());
			assertEquals(XAdESForm.T, xadesVerify(doc).getSignatureForm());
			ProcessResponseVerify r = ExecFirmaCadesTest.verifier(VerifySignFactory.XMLenvelopedFile, Files.readAllBytes(out.toPath()), null)
					.verifyDocument(true);
			assertTrue(r.isExito());
			// The verifier's clear document must have the Signature removed.
			assertFalse(new String(r.getDocumentClear(), "UTF-8").contains("Signature"));
		}
	}

	@Test
	public void aSecondSignerDoesNotChangeTheKeyOrTsaOfTheFirst() throws Exception {
		// The second instance uses revoked.p12, no TSA keystore and port 1, and is built after the
		// first; signing with the first must still validate with the signer.p12 certificate.
		FirmaXadesT first = new FirmaXadesT(StandIns.read("signer.p12"), StandIns.password(), StandIns.read("tsa-client.p12"),
				StandIns.password(), parse(file(".xml", INVOICE)), "comprobante", StandIns.tsaUrl(), true);
		new FirmaXadesT(StandIns.read("revoked.p12"), StandIns.password(), null, null, parse(file(".xml", INVOICE)), "comprobante",
				"http://127.0.0.1:1/", false);
		X509Certificate signer = new CertificateFromBytes(StandIns.read("signer.p12"), StandIns.password()).getCertificateX509();
		assertEquals(signer, xadesVerify(first.signXmlFromDocument(new Date())).getValidationCertificate());
	}

	@Test
	public void unknownElementIdGivesItsError() throws Exception {
		// ".none" gives an output path that does not exist, so !out.exists() shows nothing was
		// written for the unknown Id.
		File out = new File(File.createTempFile("out", ".xml").getPath() + ".none");
		String printed = xades("XADES-T", file(".xml", INVOICE), out, "TRUE", "null", "null", "noexiste", "null", "CERT");
		assertTrue(printed.contains("No se encontro el elemento a firmar con Id noexiste"));
		assertTrue(!out.exists());
	}

	@Test
	public void xadesEpesGoesIntoTheExtensionContentWithPolicyAndRole() throws Exception {
		// The input has an empty UBLExtensions and no ExtensionContent, so finding the Signature
		// under ExtensionContent shows the signer created that element.
		String ubl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\" "
				+ "xmlns:ext=\"urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2\">"
				+ "<ext:UBLExtensions></ext:UBLExtensions><ID>FV-1</ID></Invoice>";
		File policy = file(".pdf", "Politica de firma de prueba");
		File out = File.createTempFile("out", ".xml");
		// The Id is empty, and the policy argument is an OID and a policy file path separated by a
		// comma; no role is passed, yet ClaimedRole must read "supplier".
		assertTrue(xades("XADES-EPES", file(".xml", ubl), out, "FALSE", "null", "null", "", "2.16.170.1.1.1," + policy.getPath(), "CERT")
				.trim().endsWith("success"));
		Document doc = parse(out);
		Element signature = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
		assertEquals("ExtensionContent", signature.getParentNode().getLocalName());
		assertEquals("supplier", doc.getElementsByTagNameNS(XADES, "ClaimedRole").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagNameNS(XADES, "SignaturePolicyIdentifier").getLength());
	}

}
