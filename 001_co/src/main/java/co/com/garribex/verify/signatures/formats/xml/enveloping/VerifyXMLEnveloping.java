/*
 * Verifies enveloping XML signatures by reusing the enveloped verifier and changing only how the
 * signed content is recovered. getClearDocument parses the signed document and serializes the
 * children of its first ds:Object as the clear content.
 */
package co.com.garribex.verify.signatures.formats.xml.enveloping;

import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.xml.enveloped.VerifyXMLEnveloped;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Verificador de firmas XML enveloping: el documento firmado va dentro del ds:Object de la firma.
 */
public class VerifyXMLEnveloping extends VerifyXMLEnveloped {

	public VerifyXMLEnveloping(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	/**
	 * El contenido del primer ds:Object de la firma.
	 */
	@Override
	public byte[] getClearDocument() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// External entities and external DTD loading are switched off, so parsing reads only
			// the bytes given.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signParameters.getDocumentSigned()));
			// Matched by namespace in document order, so the prefix does not matter. With no
			// ds:Object, item(0) is null and the method returns null.
			Node object = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Each child, including text and whitespace nodes, is written in turn to the same
			// buffer without an XML declaration, so the result is the concatenation of the
			// fragments.
			for (Node child = object.getFirstChild(); child != null; child = child.getNextSibling()) {
				transformer.transform(new DOMSource(child), new StreamResult(out));
			}
			return out.toByteArray();
		} catch (Exception e) {
			// Any parse or transform failure yields null instead of an exception, so callers must
			// check for null.
			return null;
		}
	}

}
