/*
 * Produces enveloped XML signatures: for each parameter set it parses the bytes to sign, builds a
 * SHA-256 / RSA-SHA256 signature with inclusive canonicalization and the enveloped-signature
 * transform, and appends the Signature element under the document's root. It then serializes the
 * result back to bytes. The constructor hands the parameter list to the parent Sign class, and
 * signData walks that list in order, producing one ProcessResponseSign per entry. A failure caught
 * in any step becomes an error response with its own code, and the loop moves on to the next
 * entry. When requested, the signed bytes are verified again before they are returned.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.signatures.formats.xml.enveloped.VerifyXMLEnveloped;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.operator.OperatorCreationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Esta clase se utiliza para la firma de archivos XML tipo Enveloped
 */
public class XmlEnveloped extends Sign {

    /**
     * The XmlParameters check runs only after super has stored the list, and signData casts every
     * entry to XmlParameters.
     */
    public XmlEnveloped(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
        super(signatureParameters);
        validateClassAndParameters(XmlParameters.class);
    }

    @Override
    public List<ProcessResponseSign> signData() throws CertificateException, OperatorCreationException {
        // Each pass through the loop body either adds one error entry and continues, or adds the
        // signed bytes at the end, so the i-th response belongs to the i-th parameter set unless
        // an uncaught exception ends the call.
        List<ProcessResponseSign> respuesta = new ArrayList<>();
        for (SignatureParameters signatureParameters : signatureParameters) {
            // An entry that is not an XmlParameters makes this cast throw ClassCastException,
            // which ends the whole call instead of producing an error entry.
            XmlParameters xmlParameters = (XmlParameters) signatureParameters;
            InputStream is = new ByteArrayInputStream(xmlParameters.getBytesToSign());
            // A new DOM factory is obtained for each entry; the digest, transform,
            // canonicalization and signature method objects below all come from it, as does the
            // XMLSignature built later.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

            //definir el algoritmo de resumen
            DigestMethod digestMethod = null;
            try {
                digestMethod = fac.newDigestMethod(DigestMethod.SHA256, null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                // Codes name the failing step: digest S0400, transform S0401, canonicalization
                // S0402, signature method S0403, parser setup S0404, signing S0405, transformer
                // creation S0406, serialization S0407 and parsing S0408.
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0400", e));
                continue;
            }

            //definir el tipo de transformacion del documento
            Transform transform = null;
            try {
                // The enveloped transform strips the Signature element from the referenced content
                // before digesting, so putting the signature inside the document it signs does not
                // change the digest.
                transform = fac.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0401", e));
                continue;
            }
            List<Transform> transforms = Collections.singletonList(transform);
            String auxTag = "#";
            // With no tag the reference URI is the empty string, which in XML Signature means the
            // whole document; a tag such as "factura" becomes "#factura", pointing to the element
            // whose Id is "factura".
            if (xmlParameters.tagToSign == null || xmlParameters.tagToSign.isEmpty()){
                auxTag = "";
                // Resetting to an empty string changes the caller's parameter object and keeps a
                // null tag from being concatenated into the URI "null".
                xmlParameters.setTagToSign("");
            }
            //crear la referencia con la que se define la parte que se firmara, asociada a un tag en particular con el resumen y el tipo de transformacion
            Reference reference = fac.newReference(auxTag + xmlParameters.tagToSign,
                    digestMethod, transforms, null, null);

            //definir el algoritmo de canonizacion
            CanonicalizationMethod cm = null;
            try {
                // Inclusive canonicalization without comments is applied to SignedInfo before it
                // is signed, and its URI is written into SignedInfo so a verifier can repeat it.
                cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0402", e));
                continue;
            }

            //definir el método para la firma
            SignatureMethod sm = null;
            try {
                // RSA-SHA256 needs the private key from the certificate configuration to be an RSA
                // key.
                sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0403", e));
                continue;
            }
            List<Reference> references = Collections.singletonList(reference);
            SignedInfo si = fac.newSignedInfo(cm, sm, references);

            // crear el KeyInfo
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            List<Object> x509Content = new ArrayList<>();
            // The X509Data holds both the subject distinguished name as a string and the
            // certificate itself, so the signed output carries the signer's public key.
            x509Content.add(xmlParameters.getCertificateConf().getCertificateX509().getSubjectX500Principal().getName());
            x509Content.add(xmlParameters.getCertificateConf().getCertificateX509());
            X509Data xd = kif.newX509Data(x509Content);
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

            // cargar el documento a firmar
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // XML Signature processing depends on namespaces, so the parser must keep them.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = null;
            try {
                // no resolver entidades ni DTD externas
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0404", e));
                continue;
            }

            Document doc = null;

            try {
                // Id registration must come after parsing and before sign, because the "#tag"
                // reference is resolved while signing.
                doc = db.parse(is);
                // registrar los atributos Id para que la referencia #Id se resuelva
                VerifyXMLEnveloped.registerIds(doc);
            } catch (SAXException |IOException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0408", e));
                continue;
            }

            // Create a DOMSignContext and specify the RSA PrivateKey and
            // location of the resulting XMLSignature's parent element
            DOMSignContext dsc = new DOMSignContext(xmlParameters.getCertificateConf().getPrivateKey(),
                    doc.getDocumentElement());

            // Because the context names only a parent node, the Signature element is appended as
            // the last child of the root element.
            XMLSignature signature = fac.newXMLSignature(si, ki);

            // Marshal, generate (and sign) the enveloped signature
            try {
                // Signing digests the transformed reference content, signs the canonicalized
                // SignedInfo, and inserts the Signature into doc in place.
                signature.sign(dsc);
            } catch (MarshalException | XMLSignatureException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0405", e));
                continue;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = null;
            try {
                trans = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0406", e));
                continue;
            }
            try {
                // A transformer created with no stylesheet copies its input, so the mutated DOM,
                // signature included, is written unchanged into the byte buffer.
                trans.transform(new DOMSource(doc), new StreamResult(out));
            } catch (TransformerException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0407", e));
                continue;
            }

            //Aqui se encuentra el archivo ya firmado sin ningún proceso de validacion
            byte[] signByteArray = out.toByteArray();

            // Verification reads the serialized bytes rather than the in-memory DOM, so it checks
            // exactly what would be returned, using the revocation setting from the same
            // parameters.
            if (xmlParameters.isVerifyDocument()) {
                //Aqui se realiza la validación del documento firmado
                List<MessageResponse> messageVerify = XmlVerify.verifyEnveloped(signByteArray,
                        xmlParameters.getRevocationVerify());
                if (!messageVerify.isEmpty()) { //si no esta bien el documento, devuelve el error y no el documento firmado
                    // An empty message list counts as success; any message marks the entry as
                    // failed, carrying those messages and no signed bytes.
                    ProcessResponseSign processResponse = new ProcessResponseSign();
                    processResponse.setExito(false);
                    processResponse.getMessageResponse().addAll(messageVerify);
                    respuesta.add(processResponse);
                    continue;
                }
            }

            // Reached only when no step failed and verification was either off or returned no
            // messages.
            respuesta.add(new ProcessResponseSign(signByteArray));
        }
        return respuesta;
    }


    @Override
    public List<ProcessResponseSign> signStream() {
        return null;
    }

    @Override
    public List<ProcessResponseSign> signStream(Boolean coSign) {
        return null;
    }

}
