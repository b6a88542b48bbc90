package co.com.garribex.sign.xml.xades.xades4j.production;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesSignatureResult;
import xades4j.production.XadesSigner;
import xades4j.properties.SignatureTimeStampProperty;
import xades4j.properties.UnsignedSignatureProperty;

/**
 * Firma enveloped de un documento XML: la firma queda dentro del elemento firmado, o dentro del
 * ultimo ext:ExtensionContent en una factura electronica (FE).
 */
public class Enveloped {

	private final XadesSigner signer;

	public Enveloped(XadesSigner signer) {
		this.signer = signer;
	}

	/**
	 * Firma el elemento tagToSign (todo el documento si esta vacio) y deja en stampDate la hora de
	 * la estampa de tiempo de la firma.
	 */
	public void sign(Document doc, String tagToSign, Date stampDate) throws XAdES4jException {
		Element element = element(doc, tagToSign);
		XadesSignatureResult result = signer.sign(references(doc, element), element);
		// If there are several SignatureTimeStampProperty entries, the last one wins. If there are
		// none, stampDate keeps its value.
		for (UnsignedSignatureProperty property : result.getQualifyingProperties().getUnsignedProperties().getSigProps()) {
			if (property instanceof SignatureTimeStampProperty) {
				// stampDate is changed in place, and the caller's Date object carries the result.
				stampDate.setTime(((SignatureTimeStampProperty) property).getTime().getTime());
			}
		}
	}

	/**
	 * Firma el elemento tagToSign (todo el documento si esta vacio); con isFE la firma se ubica en
	 * el ultimo ext:ExtensionContent. El rol del firmante lo agrega el perfil de firma.
	 */
	public void sign(Document doc, String tagToSign, boolean isFE, String role) throws XAdES4jException {
		Element element = element(doc, tagToSign);
		Element parent = element;
		if (isFE) {
			NodeList contents = doc.getElementsByTagName("ext:ExtensionContent");
			// The prefixed name ext:ExtensionContent is matched literally. The signature goes in
			// the last such element.
			parent = (Element) contents.item(contents.getLength() - 1);
		}
		signer.sign(references(doc, element), parent);
	}

	/**
	 * El elemento cuyo atributo Id es tagToSign, o el primero con ese nombre de etiqueta.
	 */
	private static Element element(Document doc, String tagToSign) {
		if (tagToSign == null || tagToSign.isEmpty()) {
			return doc.getDocumentElement();
		}
		// An Id match anywhere, in document order, wins over a tag-name match.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (tagToSign.equals(e.getAttribute("Id"))) {
				return e;
			}
		}
		NodeList byName = doc.getElementsByTagName(tagToSign);
		// A tag-name match must also carry an Id, because the reference points to it as #Id.
		if (byName.getLength() > 0 && ((Element) byName.item(0)).hasAttribute("Id")) {
			return (Element) byName.item(0);
		}
		throw new IllegalArgumentException("No se encontro el elemento a firmar con Id " + tagToSign);
	}

	private static SignedDataObjects references(Document doc, Element element) {
		String uri = "";
		// The root is referenced with an empty URI, meaning the whole document. Any other element
		// needs Id registered as an ID attribute so that #Id resolves.
		if (element != doc.getDocumentElement()) {
			element.setIdAttribute("Id", true);
			uri = "#" + element.getAttribute("Id");
		}
		// The enveloped transform leaves the signature out of the digest, because the signature
		// sits inside the signed content.
		return new SignedDataObjects(new DataObjectReference(uri).withTransform(new EnvelopedSignatureTransform()));
	}

}
