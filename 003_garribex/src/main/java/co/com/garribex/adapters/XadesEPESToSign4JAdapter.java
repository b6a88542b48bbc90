package co.com.garribex.adapters;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.sign.utils.XMLUtils;
import co.com.garribex.sign.xml.XmlParameters;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesEpesSigningProfile;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.properties.IdentifierType;
import xades4j.properties.ObjectIdentifier;
import xades4j.properties.SignaturePolicyBase;
import xades4j.properties.SignaturePolicyIdentifierProperty;
import xades4j.properties.SignerRoleProperty;
import xades4j.properties.SigningTimeProperty;
import xades4j.providers.SignaturePolicyInfoProvider;
import xades4j.providers.SignaturePropertiesCollector;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.ValidationDataException;

/**
 * Esta clase constituye es el adaptador entre la librería de firma xades4j y el firmador Sign4j. 
 * El trabajo del Adaptador es tomar los parámetros recibidos por el firmador, verificar que se encuentren presentes todos los parámetros requeridos
 * para el tipo de firma utilizado y prepararlos para que puedan ser consumidos por la librería de firma.
 * 
 *
 */
public class XadesEPESToSign4JAdapter extends Xades4jToSign4JAdapter{

	/**
	 * Se le indica al constructor el tipo de firma (XadesEPESToSign4JAdapter)
	 * @param xmlParameters Parametros necesarios, obtenidos por el firmador para la realización del generador.
	 */
	public XadesEPESToSign4JAdapter(XmlParameters xmlParameters) {
		// Only the constructor differs among the adapters: this profile produces no time-stamp, so
		// the flag stays false.
		super(xmlParameters);
		isTimeStamped = false ;
	}
	
	/**
	 * Se toman los parametros existentes, necesarios para la firma, y guardan disponibles para su consumo. Se hacen comprobaciones varias a estos datos
	 */
	@Override
	public ProcessResponseSign adaptGeneralParameters(boolean isVerifyDocument) {
		Element elementToSign = null;
		String refUri;

		// Caso donde se indica el elemento a firmar
		if (xmlParameters.getTagToSign() != null && !xmlParameters.getTagToSign().equals("")) {
			
			// Only the first element with this tag name is signed, even when the document holds
			// several.
			elementToSign = (Element) doc.getElementsByTagName(xmlParameters.getTagToSign()).item(0);
			
			if(elementToSign == null){
				
				String msg = (xmlParameters.getTagToSign() == null) ? "''" : xmlParameters.getTagToSign();
				return ProcessResponseSign.getBadProcessResponse("S0804",new Exception(msg));
				
			}else if (elementToSign.hasAttribute("Id")) {
				refUri = "#" + elementToSign.getAttribute("Id");
			} else {
				// Without an Id, only the root element can be referenced, through the empty URI
				// that covers the whole document. Any deeper element without an Id is rejected
				// with S0805.
				if (elementToSign.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
					refUri = "";
				} else {
					String msg = (xmlParameters.getTagToSign() == null) ? "''" : xmlParameters.getTagToSign();
					return ProcessResponseSign.getBadProcessResponse("S0805",new Exception(msg));
				}
			}
		} else {
			// With no tag given, the whole document is signed through the empty URI.
			elementToSign = doc.getDocumentElement();
			refUri = "";
		}

		// The enveloped transform leaves the Signature element out of the digest. Without it, a
		// signature placed inside the signed content would invalidate itself.
		DataObjectDesc dataObjRef = new DataObjectReference(refUri)
				.withTransform(new EnvelopedSignatureTransform());
		signedDataObjs = new SignedDataObjects(new DataObjectDesc[] { dataObjRef });
		
		//Verificamos si se ingreso una expresion XPATH
		if (xmlParameters.getXpath() == null || "".equals(xmlParameters.getXpath())) {
			
			signatureParent = doc.getDocumentElement();
		} else {
			signatureParent = null;
			try {
				// The XPath may create the target element, so the document can change here before
				// signing.
				signatureParent = XMLUtils.getOrCreateElementFromXpath(doc, xmlParameters.getXpath());
			} catch (Exception e) {
				return ProcessResponseSign.getBadProcessResponse("S0819",e);
			}
			// A null result is reported as an XPath syntax error, with the same code as a thrown
			// exception.
			if (signatureParent == null) {
				return ProcessResponseSign.getBadProcessResponse("S0819",new Exception("Error de sintaxis de XPath"));
			}
		}
		
		//si se llego aqui, se devuelve una respuesta exitosa
		ProcessResponseSign respuesta = new ProcessResponseSign();
		// Fields set above (signedDataObjs, signatureParent) are read later by signDocument. This
		// method must succeed before signing.
		respuesta.setExito(true);
		return respuesta;
	}
	
	/**
	 * Se toman los parametros existentes, necesarios para la firma, y guardan disponibles para su consumo. Se hacen comprobaciones varias a estos datos
	 */
	@Override
	public ProcessResponseSign adaptSignerAndValidationDataProvider() {
		
		//Configurando la firma para que use la Politica de Firma
		if (xmlParameters.getSigPolicyId() == null || xmlParameters.getSigPolicyId().trim().isEmpty()) {
			return ProcessResponseSign.getBadProcessResponse("S0820", new Exception("Identificador de la pol\u00c3\u00adtica"));
		}
		
		if (xmlParameters.getPolicyDocumentStream() == null) {
			return ProcessResponseSign.getBadProcessResponse("S0820",new Exception("Bytes de la pol\u00c3\u00adtica"));
		}
		
		SignaturePolicyInfoProvider policyInfoProvider = new SignaturePolicyInfoProvider() {
			@Override
			public SignaturePolicyBase getSignaturePolicy() {															
				ObjectIdentifier objectIdentifier;
				// A non-blank description makes the identifier a URI-qualified one. Otherwise only
				// the bare policy id is used.
				if(		xmlParameters.getPolicyDescription() != null &&
						!xmlParameters.getPolicyDescription().trim().isEmpty()){
					objectIdentifier = new ObjectIdentifier(xmlParameters.getSigPolicyId(), IdentifierType.URI,xmlParameters.getPolicyDescription());
				}else{
					objectIdentifier = new ObjectIdentifier(xmlParameters.getSigPolicyId());
				}
				// The policy document stream is passed as is; xades4j reads it to compute the
				// policy hash.
				return new SignaturePolicyIdentifierProperty(objectIdentifier, xmlParameters.getPolicyDocumentStream());
			}
		};
		
		try {
			XadesSigningProfile xsp = new XadesEpesSigningProfile(kp,policyInfoProvider);
			// Signed properties: signer role only when present, and signing time always.
			xsp.withSignaturePropertiesProvider(new SignaturePropertiesProvider(){
				public void provideProperties(SignaturePropertiesCollector signedPropsCol)
				{
					if( xmlParameters.getRole() != null && !xmlParameters.getRole().isEmpty()){
						signedPropsCol.setSignerRole(new SignerRoleProperty(new String[] {xmlParameters.getRole()}));
					}
					signedPropsCol.setSigningTime(new SigningTimeProperty());
				}
			}).withAlgorithmsProviderEx(getAlgorithmsProvider());
			// The signer captures the key provider kp, so adaptKeyingProvider must have run
			// earlier.
			signer = xsp.newSigner();
			
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0803", e);				
		}
		ProcessResponseSign rta = new ProcessResponseSign();
		rta.setExito(true);
		return rta;
	}
	
	/**
	 * Firma el documento y devuelve los respectivos errores
	 */
	@Override
	public ProcessResponseSign signDocument() {
		try {
			// Signs into the DOM in place. The result is the whole document serialized after the
			// signature is attached.
			signer.sign(signedDataObjs, signatureParent);
		} catch (ValidationDataException e) {
			// Validation data failures are caught before the general xades4j exception, because
			// the general type would also match them.
			return ProcessResponseSign.getBadProcessResponse("S0813",e);
		} catch (XAdES4jException e) {
			return ProcessResponseSign.getBadProcessResponse("S0807",e);
		}

		try {
			ProcessResponseSign respuesta = new ProcessResponseSign();
			respuesta.setExito(true);
			respuesta.setResultado(OS.outputDocumentByte(doc));
			return respuesta;
		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0400",e);
		}
	}
	
	/**
	 * Realiza el proceso completo
	 */
	@Override
	public ProcessResponseSign getSignedDocument(boolean isVerifyDocument) {
		
		// Each step returns its failure response at once, and later steps rely on state left by
		// earlier ones. Keep this order: document, keys, general parameters, signer, then sign.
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
		
		ProcessResponseSign signerAdaptionResult = this.adaptSignerAndValidationDataProvider();
		if(!signerAdaptionResult.isExito()){
			return signerAdaptionResult;
		}
		
		return signDocument();
	}
	
}
