/*
 * Produces a detached XML signature for each entry in signatureParameters. Each result is a
 * standalone document whose root is ds:Signature, and its single reference points to the URI from
 * getUriXml(). Results keep input order with one entry per parameter set. A failure in one entry
 * becomes an S0104 error response while the remaining entries are still signed.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * Firma XML detached: una ds:Signature independiente cuya referencia apunta al documento en
 * getUriXml().
 */
public class XmlDetached extends Sign {

	private static final long serialVersionUID = 1L;

	public XmlDetached(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		super(signatureParameters);
		// signData casts each entry to XmlDetachedParameters; a wrong type there would surface as
		// a caught ClassCastException for that entry.
		validateClassAndParameters(XmlDetachedParameters.class);
	}

	@Override
	public List<ProcessResponseSign> signData() {
		List<ProcessResponseSign> respuesta = new ArrayList<>();
		for (SignatureParameters signatureParameters : this.signatureParameters) {
			XmlDetachedParameters xmlParameters = (XmlDetachedParameters) signatureParameters;
			try {
				XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
				// The referenced content is fetched by dereferencing this URI when sign() runs and
				// is digested with SHA-256 without transforms; the sign context has no base URI
				// set.
				Reference reference = fac.newReference(xmlParameters.getUriXml(),
						fac.newDigestMethod(DigestMethod.SHA256, null));
				// SignedInfo uses inclusive C14N without comments and RSA-SHA256, so a non-RSA
				// private key makes sign() throw, which yields an S0104 response.
				SignedInfo si = fac.newSignedInfo(
						fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
						fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
				KeyInfoFactory kif = fac.getKeyInfoFactory();
				List<Object> x509Content = new ArrayList<>();
				// X509Data carries both the subject name string from getName() and the certificate
				// itself.
				x509Content.add(xmlParameters.getCertificateConf().getCertificateX509().getSubjectX500Principal().getName());
				x509Content.add(xmlParameters.getCertificateConf().getCertificateX509());

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				// The document starts empty; sign() appends ds:Signature as its root element.
				Document doc = dbf.newDocumentBuilder().newDocument();
				fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content))))
						.sign(new DOMSignContext(xmlParameters.getCertificateConf().getPrivateKey(), doc));

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A default identity Transformer serializes the document without any output
				// properties set.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
				respuesta.add(new ProcessResponseSign(out.toByteArray()));
			} catch (Exception e) {
				// The exception is turned into an error response and the loop moves to the next
				// entry.
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0104", e));
			}
		}
		return respuesta;
	}

}
