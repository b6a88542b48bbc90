/*
 * Verifies a signed XML file through the VerifierTestBase helpers and returns the date reported by
 * getDateStamp.
 */
package co.com.garribex.firmadigital.xml;

import co.com.garribex.sign.xml.xades.xades4j.verification.VerifierTestBase;
import co.com.garribex.sign.xml.xades.xades4j.verification.XAdESForm;

import java.util.Date;

import org.junit.Assert;
import org.w3c.dom.Element;

public class XmlVerify extends VerifierTestBase {

	public static Date verifyTBES(String pathDocument, boolean revocationEnabled) throws Exception{
		Element signatureNode = getSigElement(FirmaXadesT.getDocument(pathDocument));
		XAdESForm f = verifySignature(signatureNode, revocationEnabled);
		// JUnit's assertEquals throws AssertionError unless the signature verifies as XAdES-T
		// form.
		Assert.assertEquals(XAdESForm.T, f);
		return getDateStamp();
	}
}
