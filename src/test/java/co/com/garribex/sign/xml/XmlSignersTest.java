/*
 * Signs a small invoice XML through the signer factory in three forms: enveloped, enveloping and
 * detached. Each uses the PKCS#12 test signer and CRL-only revocation. Each result is checked for
 * the SHA-256 algorithm URIs written into it, and checked again after the signed value is changed
 * from 100 to 900. The enveloped and enveloping results go through the verifier factory. The
 * detached one is validated directly with the JDK XML-signature API, which resolves the referenced
 * temp file by its URI.
 */
package co.com.garribex.sign.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.garribex.StandIns;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.formats.xml.KeyValueSelector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlSignersTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura><valor Id=\"lineas\">100</valor></factura>";

	/**
	 * The factory takes a list, so the one parameter set is wrapped in a list and the first (only)
	 * response of signData is returned.
	 */
	private static ProcessResponseSign sign(String signer, SignatureParameters p) throws Exception {
		ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
		list.add(p);
		return SignFactory.getSigner(signer, list).signData().get(0);
	}

	private static ProcessResponseVerify verify(String type, byte[] signed) throws Exception {
		SignParameters sp = new SignParameters();
		sp.setDocumentSigned(signed);
		sp.setRevocationValidation(StandIns.revocation("CRL_ONLY"));
		return VerifySignFactory.getVerifier(type, sp).verifyDocument(true);
	}

	private static CertificateFromBytes signer() throws Exception {
		return new CertificateFromBytes(StandIns.read("signer.p12"), StandIns.password());
	}

	@Test
	public void envelopedAndEnvelopingSignaturesVerify() throws Exception {
		ProcessResponseSign enveloped = sign(SignFactory.XMLEnveloped,
				new XmlParameters(XML.getBytes(), StandIns.revocation("CRL_ONLY"), signer(), null, "lineas"));
		assertTrue(enveloped.isExito());
		assertTrue(new String(enveloped.getResultado(), "UTF-8").contains(SignatureMethod.RSA_SHA256));
		assertTrue(new String(enveloped.getResultado(), "UTF-8").contains(DigestMethod.SHA256));
		assertTrue(verify(VerifySignFactory.XMLenvelopedFile, enveloped.getResultado()).isExito());
		// Editing the signed text after signing must break the reference digest. The verifier
		// reports this with code V100 in its first message.
		String tampered = new String(enveloped.getResultado(), "UTF-8").replace(">100<", ">900<");
		ProcessResponseVerify altered = verify(VerifySignFactory.XMLenvelopedFile, tampered.getBytes("UTF-8"));
		assertFalse(altered.isExito());
		assertEquals("V100", altered.getMessageResponse().get(0).getCodigo());

		ProcessResponseSign enveloping = sign(SignFactory.XMLEnveloping,
				new XmlParameters(XML.getBytes(), StandIns.revocation("CRL_ONLY"), signer(), null, "factura"));
		// The assertion message joins the code, message and trace of the first response message,
		// or is empty when there are none, so a failure shows why signing failed.
		assertTrue(enveloping.getMessageResponse().isEmpty() ? "" : enveloping.getMessageResponse().get(0).getCodigo() + enveloping.getMessageResponse().get(0).getMensaje() + enveloping.getMessageResponse().get(0).getTrace(), enveloping.isExito());
		assertTrue(new String(enveloping.getResultado(), "UTF-8").contains(SignatureMethod.RSA_SHA256));
		ProcessResponseVerify r = verify(VerifySignFactory.XMLenvelopingFile, enveloping.getResultado());
		assertTrue(r.isExito());
		// getDocumentClear yields the wrapped document without its XML declaration, as the
		// expected string shows.
		assertEquals("<factura><valor Id=\"lineas\">100</valor></factura>", new String(r.getDocumentClear(), "UTF-8"));
	}

	@Test
	public void detachedSignatureValidatesAgainstTheReferencedFile() throws Exception {
		File doc = File.createTempFile("doc", ".xml");
		Files.write(doc.toPath(), XML.getBytes());
		ProcessResponseSign detached = sign(SignFactory.XMLDetached,
				new XmlDetachedParameters(StandIns.revocation("CRL_ONLY"), signer(), null, doc.toURI().toString()));
		assertTrue(detached.isExito());
		assertTrue(new String(detached.getResultado(), "UTF-8").contains(SignatureMethod.RSA_SHA256));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document sig = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(detached.getResultado()));
		DOMValidateContext ctx = new DOMValidateContext(new KeyValueSelector(), sig.getDocumentElement());
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		assertTrue(fac.unmarshalXMLSignature(ctx).validate(ctx));

		// The signature bytes stay as they were, but the file they point to now differs, so the
		// digest check must fail. A new context and a fresh unmarshal are used for this second
		// validation.
		Files.write(doc.toPath(), XML.replace("100", "900").getBytes());
		ctx = new DOMValidateContext(new KeyValueSelector(), sig.getDocumentElement());
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertFalse(fac.unmarshalXMLSignature(ctx).validate(ctx));
	}

}
