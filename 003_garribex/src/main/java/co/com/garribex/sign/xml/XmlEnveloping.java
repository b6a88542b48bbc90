/*
 * Produces enveloping XML signatures: for each parameter set it parses the bytes to sign and wraps
 * the document's root element in an Object whose Id is the tag. It signs a reference to that
 * Object using SHA-256, RSA-SHA256 and inclusive canonicalization. The Signature is attached
 * directly to the Document node and the result is serialized to bytes. signData walks the list
 * held by the parent Sign class in order and yields one ProcessResponseSign per entry; a failure
 * caught in any step records a coded error and moves on. Optional verification can replace the
 * signed bytes with its messages.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignatureParametersException;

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
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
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
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Esta clase se utiliza para la firma de archivos XML tipo Enveloping
 */
public class XmlEnveloping extends Sign{

    /**
     * The XmlParameters check follows super storing the list; signData later casts every entry to
     * that type, and an entry of another type throws ClassCastException there.
     */
    public XmlEnveloping(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
        super(signatureParameters);
        validateClassAndParameters(XmlParameters.class);
    }

    @Override
    public List<ProcessResponseSign> signData() throws CertificateException, OperatorCreationException {
        // One entry is added per parameter set, in input order, unless an uncaught exception ends
        // the loop.
        List<ProcessResponseSign> respuesta = new ArrayList<>();
        for (SignatureParameters signatureParameters : signatureParameters) {
            XmlParameters xmlParameters = (XmlParameters) signatureParameters;
            InputStream is = new ByteArrayInputStream(xmlParameters.getBytesToSign());

            // The factory supplies every algorithm object, the Object wrapper and the XMLSignature
            // for this entry.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            DigestMethod digestMethod = null;
            //definir el algoritmo de resumen
            try {
                digestMethod = fac.newDigestMethod(DigestMethod.SHA256, null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                // Codes name the failing step: digest S0500, canonicalization S0501, signature
                // method S0502, parser setup S0503, signing S0504, transformer creation S0505,
                // serialization S0506 and parsing S0507.
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0500", e));
                continue;
            }
            String auxTag = "#";
            // A tag such as "factura" gives the reference URI "#factura", which matches the Id
            // given to the Object below; with no tag the URI is empty and the same empty value
            // becomes the Object's Id.
            if (xmlParameters.tagToSign == null || xmlParameters.tagToSign.isEmpty()){
                auxTag = "";
                // The reference built next has no transforms, because the signed content sits
                // inside the Signature rather than the Signature inside it, so nothing has to be
                // removed before digesting.
                xmlParameters.setTagToSign("");
            }
            //crear la referencia que se define la parte que se firmara, asociada a un tag en particular con el resumen
            Reference reference = fac.newReference(auxTag + xmlParameters.getTagToSign(), digestMethod);

            //definir el algoritmo de canonizacion
            CanonicalizationMethod cm = null;
            try {
                // The same inclusive canonicalization as the enveloped case, applied to SignedInfo
                // before signing.
                cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0501", e));
                continue;
            }

            //definir el método para la firma
            SignatureMethod sm = null;
            try {
                // RSA-SHA256 needs the private key from the certificate configuration to be an RSA
                // key.
                sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0502", e));
                continue;
            }
            List<Reference> references = Collections.singletonList(reference);
            SignedInfo si = fac.newSignedInfo(cm, sm, references);

            // crear el KeyInfo
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            List<Object> x509Content = new ArrayList<>();
            // The signer's subject name and certificate both go into X509Data, so the output
            // carries the key needed to check it.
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
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0503", e));
                continue;
            }

            Document doc = null;

            try {
                // No Id registration is needed here, since the reference points to the Object
                // created below rather than to an element of the parsed input.
                doc = db.parse(is);
            } catch (SAXException |IOException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0507", e));
                continue;
            }

            // The parsed root element becomes the Object's content, so the signed output nests the
            // original document inside the Signature.
            Node invoice = doc.getDocumentElement();
            XMLStructure content = new DOMStructure(invoice);
            // The tag is passed as the Object's Id, which the "#tag" reference resolves to; the
            // mime type and encoding are left unset.
            XMLObject obj = fac.newXMLObject(Collections.singletonList(content), xmlParameters.getTagToSign(),
                    null, null);

            // Create a DOMSignContext and specify the RSA PrivateKey and
        // location of the resulting XMLSignature's parent element
            DOMSignContext dsc = new DOMSignContext
                (xmlParameters.getCertificateConf().getPrivateKey(), doc);
            // con prefijo, el contenido sin espacio de nombres no hereda el de la firma
            dsc.setDefaultNamespacePrefix("ds");
            // Create the XMLSignature, but don't sign it yet.
            XMLSignature signature = fac.newXMLSignature(si, ki, Collections.singletonList(obj), null, null);

            // Marshal, generate (and sign) the enveloping signature
            try {
                // The context's parent is the Document node itself, so the Signature is placed at
                // document level rather than under an existing element, and with the "ds" prefix
                // its elements are written as ds:Signature, ds:SignedInfo, ds:Object and so on.
                signature.sign(dsc);
            } catch (MarshalException | XMLSignatureException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0504", e));
                continue;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = null;
            try {
                trans = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0505", e));
                continue;
            }
            try {
                // A transformer created with no stylesheet copies its input, so the signed DOM is
                // written unchanged into the byte buffer.
                trans.transform(new DOMSource(doc), new StreamResult(out));
            } catch (TransformerException e) {
                respuesta.add(ProcessResponseSign.getBadProcessResponse("S0506", e));
                continue;
            }
            //Aqui se encuentra el archivo ya firmado sin ningún proceso de validacion
            byte[] signByteArray = out.toByteArray();

            // The serialized bytes, not the DOM, are checked with the enveloping verifier and the
            // revocation setting from the same parameters.
            if (xmlParameters.isVerifyDocument()) {
                //Aqui se realiza la validación del documento firmado
                List<MessageResponse> messageVerify = XmlVerify.verifyEnveloping(signByteArray,
                        xmlParameters.getRevocationVerify());
                if (!messageVerify.isEmpty()) { //si no esta bien el documento, devuelve el error y no el documento firmado
                    // Any verification message marks the entry as failed and returns those
                    // messages in place of the signed bytes.
                    ProcessResponseSign processResponse = new ProcessResponseSign();
                    processResponse.setExito(false);
                    processResponse.getMessageResponse().addAll(messageVerify);
                    respuesta.add(processResponse);
                    continue;
                }
            }

            // Reached only when every step succeeded and verification was either off or returned
            // no messages.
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
