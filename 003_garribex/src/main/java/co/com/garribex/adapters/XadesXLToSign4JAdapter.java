package co.com.garribex.adapters;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.sign.xml.XmlParameters;

import java.security.cert.CertStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xades4j.XAdES4jException;
import xades4j.production.XadesCSigningProfile;
import xades4j.production.XadesFormatExtenderProfile;
import xades4j.production.XadesSignatureFormatExtender;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.AttrAuthoritiesCertValuesProperty;
import xades4j.properties.AttributeCertificateRefsProperty;
import xades4j.properties.AttributeRevocationRefsProperty;
import xades4j.properties.AttributeRevocationValuesProperty;
import xades4j.properties.CertificateValuesProperty;
import xades4j.properties.RevocationValuesProperty;
import xades4j.properties.SigAndRefsTimeStampProperty;
import xades4j.properties.UnsignedProperties;
import xades4j.properties.UnsignedSignatureProperty;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;
import xades4j.providers.ValidationDataException;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.providers.impl.TSAHttpData;
import xades4j.providers.impl.ValidationDataFromCertValidationProvider;

/**
 * Esta clase constituye es el adaptador entre la librería de firma xades4j y el firmador Sign4j. 
 * Este Xades es un caso especial, donde no es realmente posible prepara todos los parametros para utilizar mas adelante
 * En culmina el proceso con la creación de la firma, ya que el documento varia entre pasos,
 * el trabajo del Adaptador es tomar los parámetros recibidos por el firmador, verificar que se encuentren presentes todos los parámetros requeridos
 * para el tipo de firma utilizado y prepararlos para que puedan ser consumidos por la librería de firma.
 * 
 *
 */
public class XadesXLToSign4JAdapter extends Xades4jToSign4JAdapter {

	
	/**
	 * Se le indica al constructor el tipo de firma (XadesXLToSign4JAdapter)
	 * @param xmlParameters Parametros necesarios, obtenidos por el firmador para la realización del generador.
	 */
	public XadesXLToSign4JAdapter(XmlParameters xmlParameters) {
		super(xmlParameters);
		isTimeStamped = true ;
	}
		
	/**
	 * Builds a XAdES-C signer whose validation data comes from PKIX path building. It checks
	 * against the anchor, the given certificates and CRLs, and the TSA certificates. vdp is kept
	 * because signDocument reuses it for the TSA certificates.
	 */
	@Override
	public ProcessResponseSign adaptSignerAndValidationDataProvider() {

		//Configuración del perfil de la firma final
		try {
			//Configuración del Provider para el certificado
			final CertificateValidationProvider cvp = 
					new PKIXCertificateValidationProvider(anchor, true, checkMode, client, new CertStore[] {certsAndCRLs, TSACerts});
			
			vdp = new ValidationDataFromCertValidationProvider(cvp);

			XadesSigningProfile xsp = new XadesCSigningProfile(kp, vdp)
					.withBinding(TSAHttpData.class, tsaData)
					.withAlgorithmsProviderEx(getAlgorithmsProvider());
			signer = xsp.newSigner();
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0803", e);
		}

		ProcessResponseSign rta = new ProcessResponseSign();
		rta.setExito(true);
		return rta;
	}
	
	/**
	 * Firma el documento y lo extiende con las referencias y valores de validación del firmante y de las TSA
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ProcessResponseSign signDocument() {
		
		try {
			signer.sign(signedDataObjs, signatureParent);
		} catch (ValidationDataException e) {
			return ProcessResponseSign.getBadProcessResponse("S0813", e);
		} catch (XAdES4jException e) {
			return ProcessResponseSign.getBadProcessResponse("S0807", e);
		}

		// After the base signature, the signature is extended in two passes: references to the TSA
		// data first, then the values and a SigAndRefs time-stamp.
		int i;
		ValidationData vData = null;
		Collection<UnsignedSignatureProperty> usp = new ArrayList<UnsignedSignatureProperty>();
		HashSet<X509Certificate> signerCerts = new HashSet<X509Certificate>();
		HashSet<X509CRL> signerCRLs = new HashSet<X509CRL>();
		HashSet<OCSPResp> signerOCSPRs = new HashSet<OCSPResp>();
		// Sets remove duplicates among the certificates, CRLs and OCSP responses gathered during
		// validation.
		signerCerts.addAll(signer.getValidationData().getCerts());
		signerCRLs.addAll(signer.getValidationData().getCrls());
		signerOCSPRs.addAll(signer.getValidationData().getOCSPRs());
		
		//Retiramos el certificado de la firma
		X509Certificate xSignerCertificate=null;
		try {
			@SuppressWarnings("rawtypes")
			Enumeration em = signerCertificate.aliases();
			
			// If the store holds several aliases, the certificate of the last one is the one
			// removed.
			while(em.hasMoreElements()) {
				String certificateAlias = (String) em.nextElement();
				xSignerCertificate = (X509Certificate)signerCertificate.getCertificate(certificateAlias);
			}
			
			//Borramos el certificado de la firma del conjunto signercerts
			signerCerts.remove(xSignerCertificate);
		}
		catch(Exception e){}
		

		HashSet<X509Certificate> allTSACerts = new HashSet<X509Certificate>();
		HashSet<X509CRL> allTSACRLs = new HashSet<X509CRL>();
		HashSet<OCSPResp> allTSAOCSPRs = new HashSet<OCSPResp>();
		

		// Se obtienen los datos de validación de los certificados de las TSA
		for (X509Certificate X509cert : listContentTSAs){
			LinkedList<X509Certificate> l=new LinkedList<X509Certificate>();
			l.add(X509cert);
			try {
				// Each TSA certificate is validated on its own chain.
				vData = vdp.getValidationData(l);
			} catch (ValidationDataException e) {
				return ProcessResponseSign.getBadProcessResponse("S0803", e);
			}
			allTSACerts.addAll(vData.getCerts());
			// Certificates and CRLs already in the signer's data are removed, so they are not
			// written twice. OCSP responses are not filtered this way.
			allTSACerts.removeAll(signerCerts);
			allTSACRLs.addAll(vData.getCrls());
			allTSACRLs.removeAll(signerCRLs);
			allTSAOCSPRs.addAll(vData.getOCSPRs());
		}
				
		 
		usp.add(new AttributeCertificateRefsProperty(allTSACerts));
		 
		// Revocation refs are added only when at least one CRL or OCSP response exists for the
		// TSAs.
		if ( (allTSACRLs.isEmpty() == false) || (allTSAOCSPRs.isEmpty() == false)){
			usp.add(new AttributeRevocationRefsProperty(allTSACRLs, allTSAOCSPRs));
		}
		
		Element signatureNode = null;
		XMLSignature sig =null;
		XadesSignatureFormatExtender instance = null;
		try {
			
			//Recuperamos la firma									
			NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			// The last Signature element in document order is taken as the one just produced.
			signatureNode = ((Element)nl.item(nl.getLength()-1));
			// The signature is looked up and wrapped again before each pass, because the first
			// pass changes the DOM.
			sig = new XMLSignature(signatureNode, signatureNode.getOwnerDocument().getBaseURI());
			
			instance = new XadesFormatExtenderProfile().getFormatExtender();
			instance.enrichSignature(sig,new UnsignedProperties(usp));
			
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0807", e);
		}	
		
		usp = new ArrayList<UnsignedSignatureProperty>();
		usp.add(new CertificateValuesProperty(signerCerts));
		usp.add(new RevocationValuesProperty(signerCRLs, signerOCSPRs));
		usp.add(new AttrAuthoritiesCertValuesProperty(allTSACerts));
		if ( (allTSACRLs.isEmpty() == false) || (allTSAOCSPRs.isEmpty() == false)){
		       usp.add(new AttributeRevocationValuesProperty(allTSACRLs, allTSAOCSPRs));
		}
		 // This time-stamp is added last, after the values it covers are in place.
		 usp.add(new SigAndRefsTimeStampProperty());
		 
		 try{
			 //Recuperamos la Firma
			 NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			 signatureNode = ((Element)nl.item(nl.getLength()-1));
             sig = new XMLSignature(signatureNode, signatureNode.getOwnerDocument().getBaseURI());
			 // Only this pass needs the TSA binding, because it requests a time-stamp.
			 instance = new XadesFormatExtenderProfile()
					.withBinding(TSAHttpData.class, tsaData)
					.getFormatExtender();
			 instance.enrichSignature(sig,new UnsignedProperties(usp));
			 
		} catch (Exception e) {			 
			return ProcessResponseSign.getBadProcessResponse("S0807", e);
		}
				 
		// Se añaden al documento las firmas de signatureElementList
		
		for (i = 0; i < signatureElementList.size(); i++) {
			Element root = doc.getDocumentElement();
			// Copies of the stored signature elements are appended under the root after the
			// extension, so the time-stamps above do not cover them.
			root.appendChild (doc.adoptNode (signatureElementList.get(i).cloneNode(true)));
		}
		
		try {
			ProcessResponseSign respuesta = new ProcessResponseSign();
			respuesta.setExito(true);
			respuesta.setResultado(OS.outputDocumentByte(doc));
			return respuesta;
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0400", e);
		}
	}
	@Override
	public ProcessResponseSign getSignedDocument(boolean isVerifyDocument) {
		
		ProcessResponseSign documentAdaptionResult = prepareDocument();
		if(!documentAdaptionResult.isExito()){
			return documentAdaptionResult;
		}
		
		ProcessResponseSign kpAdaptionResult = adaptKeyingProvider();
		if(!kpAdaptionResult.isExito()){
			return kpAdaptionResult;
		}
		
		ProcessResponseSign parameterAdaptionResult = this.adaptGeneralParameters(isVerifyDocument);
		if(!parameterAdaptionResult.isExito()){
			return parameterAdaptionResult;
		}
		
		ProcessResponseSign timeStampAdaptionResult = this.adaptTimeStampParameters();
		if(!timeStampAdaptionResult.isExito()){
			return timeStampAdaptionResult;
		}		
		
		ProcessResponseSign signerAdaptionResult = this.adaptSignerAndValidationDataProvider();
		if(!signerAdaptionResult.isExito()){
			return signerAdaptionResult;
		}
		
		return signDocument();
	}
		
}
