package co.com.garribex.adapters;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.firmadigital.utils.OS;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.sign.xml.XmlParameters;

import java.net.URL;

import xades4j.XAdES4jException;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.providers.ValidationDataException;
import xades4j.providers.impl.TSAHttpData;

/**
 * Esta clase constituye es el adaptador entre la librería de firma xades4j y el firmador Sign4j. 
 * El trabajo del Adaptador es tomar los parámetros recibidos por el firmador, verificar que se encuentren presentes todos los parámetros requeridos
 * para el tipo de firma utilizado y prepararlos para que puedan ser consumidos por la librería de firma.
 * 
 *
 */
public class  XadesTToSign4JAdapter extends Xades4jToSign4JAdapter {

	
	/**
	 * Se le indica al constructor el tipo de firma (XadesTToSign4JAdapter)
	 * @param xmlParameters Parametros necesarios, obtenidos por el firmador para la realización del generador.
	 */
	public XadesTToSign4JAdapter(XmlParameters xmlParameters) {
		super(xmlParameters);
		// XAdES-T carries a signature time-stamp, so this adapter is flagged as time-stamped.
		isTimeStamped = true ;
	}
	

	/**
	 * Firma el documento y devuelve los respectivos errores
	 */
	@Override
	public ProcessResponseSign signDocument() {
		
		try {
			signer.sign(signedDataObjs, signatureParent);
		} catch (ValidationDataException e) {
			// Validation data failures are caught before the general xades4j exception, which
			// would also match them.
			return ProcessResponseSign.getBadProcessResponse("S0813", e);
		} catch (XAdES4jException e) {
			return ProcessResponseSign.getBadProcessResponse("S0807", e);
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
	
	/**
	 * Adapta los parametros del TimeStamp
	 */
	@Override
	public ProcessResponseSign adaptTimeStampParameters() {
		
		TSAProperties tsaProps = this.xmlParameters.getTsaProperties();
		
		if (tsaProps.getAuthentication() instanceof TSAWithoutAuthentication){
			// Without authentication, the username and password stay unset and are not checked below.
			tsaData = new TSAHttpData(tsaProps.getURL());
		} else if (tsaProps.getAuthentication() instanceof TSAUserPassAuthentication){
			tsaData = new TSAHttpData(tsaProps.getURL(),((TSAUserPassAuthentication) tsaProps.getAuthentication()).getUsername(),((TSAUserPassAuthentication) tsaProps.getAuthentication()).getPassword());
		} else {
			return ProcessResponseSign.getBadProcessResponse("S0802",new Exception());
		}
			
		//Comprobacion de la existencia de datos para el TSA
		boolean withoutAuth = tsaProps.getAuthentication() instanceof TSAWithoutAuthentication;
		if (withoutAuth || (tsaData.getUsername() != null) && !"".equals(tsaData.getUsername())) {
			if (withoutAuth || (tsaData.getPassword() != null) && !"".equals(tsaData.getPassword())) {
				if ((tsaData.getUrl() != null) && !"".equals(tsaData.getUrl())) {
					
					try{
						// The URL is parsed only to check its syntax; no connection is made here.
						new URL(tsaData.getUrl());
					}catch(Exception e){
				        return ProcessResponseSign.getBadProcessResponse("S0818",new Exception(tsaData.getUrl()));
					}
					
				} else return ProcessResponseSign.getBadProcessResponse("S0817",new Exception("URL"));
			} else return ProcessResponseSign.getBadProcessResponse("S0817",new Exception("Password"));
		} else return ProcessResponseSign.getBadProcessResponse("S0817",new Exception("Nombre de usuario"));
		
		ProcessResponseSign rta = new ProcessResponseSign();
		rta.setExito(true);
		return rta;
	}
	
	/**
	 * Realiza el proceso completo
	 */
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
		
		// The time-stamp data must be ready before the signer profile is built, because the
		// profile binds tsaData.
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

	
	/**
	 * Adapta los parametros del firmador
	 */
	@Override
	public ProcessResponseSign adaptSignerAndValidationDataProvider() {

		//Configuracion del perfil de la firma final
		try {
			
			// Binding TSAHttpData lets xades4j reach the time-stamp authority while signing.
			XadesSigningProfile xsp = new XadesTSigningProfile(kp)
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
}
