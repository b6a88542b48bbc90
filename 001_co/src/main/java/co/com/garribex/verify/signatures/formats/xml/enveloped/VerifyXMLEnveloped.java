/*
 * Verifies an XML document that carries an enveloped signature, and can return the document with
 * the signature element cut out. extractSigners parses the signed bytes and flags Id attributes.
 * It then unmarshals the first Signature element in the XML signature namespace and records each
 * embedded certificate as a signer. It leaves the validation context and the unmarshalled
 * signature in fields that verifyIntegrity then validates, so extractSigners must run first on the
 * same instance. Failures become a ProcessResponse with exito false and a coded message from the
 * "verify" resource rather than a thrown exception. getClearDocument works on the raw bytes rather
 * than the DOM.
 */
package co.com.garribex.verify.signatures.formats.xml.enveloped;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.xml.KeyValueSelector;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.SignerInfo;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VerifyXMLEnveloped extends VerifySign {

	/**
	 * Bound to the first Signature element and to a KeyValueSelector. It is created in
	 * extractSigners and reused by verifyIntegrity, so both steps share the same key selection and
	 * properties.
	 */
	private DOMValidateContext domValidateContext;
	/**
	 * Set by extractSigners at unmarshal. It stays null if parsing failed earlier, which
	 * verifyIntegrity turns into a V106 response through its NullPointerException catch.
	 */
	private XMLSignature xmlSignature;

	public VerifyXMLEnveloped(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	@Override
	protected ProcessResponse extractSigners() {

		ProcessResponse processResponse = new ProcessResponse();
		
		InputStream is = new ByteArrayInputStream(signParameters.getDocumentSigned());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db;
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();

			Document doc = db.parse(is);
			// Must run before unmarshalling and validation, because a namespace-aware parse does
			// not by itself treat "Id" attributes as IDs for reference lookup.
			registerIds(doc);

			NodeList nodeList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// A document without a signature is turned into a VerifySingException, which the catch
			// below maps to code V20.
			if (nodeList.getLength() == 0) {				
				throw new VerifySingException(GetMessageFromResource.consultarMensajeRespuesta("V20", "verify"));
			}

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			KeyValueSelector keyValueSelector = new KeyValueSelector();
			
			// Create a DOMValidateContext and specify a KeyValue KeySelector
			// and document context.
			domValidateContext = new DOMValidateContext(keyValueSelector, nodeList.item(0));

			// Caching keeps each Reference's dereferenced data on the context after validation, so
			// it can be inspected together with the result.
			domValidateContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
			// JDK 17 rejects rsa-sha1 and file: references by default; these signatures use them.
			domValidateContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

			// unmarshal the XMLSignature
			xmlSignature = fac.unmarshalXMLSignature(domValidateContext);

			KeyInfo keyInfo = xmlSignature.getKeyInfo();

			for (Certificate certs : keyValueSelector.getCerts(keyInfo)) {	
				
				// SignerInfo is filled only with the subject and issuer DN at this point.
				certs.setSignerInfo(new SignerInfo(certs.getSubjectDN(), certs.getIssuerDN()));
				
				// The signers map is inherited from VerifySign and keyed by subject DN, so two
				// certificates with the same subject leave only the later one.
				signers.put(certs.getSubjectDN(), certs);
			}
		} catch (ParserConfigurationException e) {
			// Each catch builds one coded message, with its text from the "verify" resource and
			// the exception's toString as trace, and returns failure at once. Parser setup and
			// malformed XML map to V200, read and unmarshal errors to V106, and a missing
			// signature to V20.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V200");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V200", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
			
		} catch (SAXException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V200");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V200", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
			
		} catch (IOException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V106", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
			
		}  catch (MarshalException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V106", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
			
		} catch (VerifySingException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V20");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V20", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
		
		// Success here means only that the signature was unmarshalled and signers recorded; no
		// cryptographic check has been made yet.
		processResponse.setExito(true);
		return processResponse;
	}

	@Override
	protected ProcessResponse verifyIntegrity() {

		boolean validate = false;
		ProcessResponse processResponse = new ProcessResponse();

		try {
			// Core validation checks the signature value with the key chosen by KeyValueSelector
			// and the digest of every Reference. When no certificate fits the signature method,
			// the key selector failure surfaces as XMLSignatureException.
			validate = xmlSignature.validate(domValidateContext);
		} catch (XMLSignatureException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V200");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V200", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
			
		} catch (NullPointerException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V106", "verify");
			messageResponse.setMensaje(mensaje);
			messageResponse.setTrace(e.toString());
			
			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
		
		if (!validate) {
			boolean sv = false;

			try {
				// Checking the signature value alone tells the two causes apart. A bad value gives
				// code V101. A good value means some Reference digest did not match, which falls
				// through to code V100.
				sv = xmlSignature.getSignatureValue().validate(domValidateContext);

				if (!sv) {
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("V101");
					String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V100", "verify");
					messageResponse.setMensaje(mensaje);
					
					processResponse.setMessageResponse(new ArrayList<>());
					processResponse.getMessageResponse().add(messageResponse);
					processResponse.setExito(false);
					return processResponse;
				}
			} catch (XMLSignatureException e) {
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V100");
				String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V100", "verify");
				messageResponse.setMensaje(mensaje);
				messageResponse.setTrace(e.toString());
				
				processResponse.setMessageResponse(new ArrayList<>());
				processResponse.getMessageResponse().add(messageResponse);
				processResponse.setExito(false);
				return processResponse;
			}

			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V100");
			String mensaje = GetMessageFromResource.consultarMensajeRespuesta("V100", "verify");
			messageResponse.setMensaje(mensaje);

			processResponse.setMessageResponse(new ArrayList<>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}
		
		// Reached only when core validation returned true.
		processResponse.setExito(true);

		return processResponse;
	}

	/** Registers the Id attributes as IDs so that same-document references (#Id) resolve. */
	public static void registerIds(Document doc) {
		// getElementsByTagName("*") returns every element in document order, so Id attributes
		// anywhere in the tree are flagged, including inside the Signature itself.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			// Only the exact attribute name "Id" is registered; "ID" or "id" are left as plain
			// attributes.
			if (((Element) all.item(i)).hasAttribute("Id"))
				((Element) all.item(i)).setIdAttribute("Id", true);
		}
	}

	@Override
	public byte[] getClearDocument() {
		// Works on the original signed bytes, so encoding and formatting outside the removed span
		// are kept unchanged.
		return eliminarFirma(signParameters.getDocumentSigned());
	}

	/**
	 * Cuts from the first opening Signature tag through the '>' of the first closing Signature tag
	 * in the document. For "<a><Signature Id="s">x</Signature></a>", i is 3, j ends on the last
	 * '>' of "</Signature>", and the result is "<a></a>". With no opening tag, i equals the length
	 * and every byte is kept. With no closing tag, j equals the length and only bytes before i
	 * survive. Only the first signature is removed.
	 */
	public static byte[] eliminarFirma(byte[] documentSigned) {
		byte[] ansAux = new byte[documentSigned.length];
		int j = 0;
		int i = 0;

		// i stops on the '<' of the opening tag, or ends at documentSigned.length if nothing
		// matches.
		for (i = 0; i < documentSigned.length; i++) {
			if (eliminarFirma1(documentSigned, i)) {
				break;
			}
		}
		for (j = 0; j < documentSigned.length; j++) {
			if (eliminarFirma2(documentSigned, j)) {
				break;
			}
		}
		// hasta el '>' que cierra </Signature> (con o sin prefijo)
		while (j < documentSigned.length - 1 && documentSigned[j] != '>')
			j++;
		int l = 0;
		// Keep only the bytes outside the <Signature ...>...</Signature> range
		for (int k = 0; k < documentSigned.length; k++) {
			// Both ends are inclusive, so the '<' at index i and the '>' at index j are both
			// dropped.
			if (i > k || k > j) {
				ansAux[l] = documentSigned[k];
				l++;
			}
		}
		// ansAux was sized for the whole input, so the l kept bytes are copied into an array of
		// exact length.
		byte[] ans = new byte[l];
		for (int o = 0; o < l; o++) {
			ans[o] = ansAux[o];
		}
		return ans;
	}

	// "<Signature " o, con prefijo de espacio de nombres, "<ds:Signature "
	public static boolean eliminarFirma1(byte[] documentSigned, int i) {
		// Reads up to 80 bytes after the '<', decoded as ISO-8859-1 so that each byte maps to one
		// char. (?s) lets ".*" cross newlines. The name must be followed by a space, so a bare
		// "<Signature>" does not match. At the last index the window is empty and the match fails.
		return (char) documentSigned[i] == '<' && new String(documentSigned, i + 1, Math.min(80, documentSigned.length - i - 1),
				StandardCharsets.ISO_8859_1).matches("(?s)(\\w+:)?Signature .*");
	}

	// "</Signature>" o "</ds:Signature>"
	public static boolean eliminarFirma2(byte[] documentSigned, int i) {
		// Uses the same 80-byte window and matches at the '<' of the end tag; eliminarFirma then
		// advances j to the closing '>'.
		return (char) documentSigned[i] == '<' && new String(documentSigned, i + 1, Math.min(80, documentSigned.length - i - 1),
				StandardCharsets.ISO_8859_1).matches("(?s)/(\\w+:)?Signature>.*");
	}

}
