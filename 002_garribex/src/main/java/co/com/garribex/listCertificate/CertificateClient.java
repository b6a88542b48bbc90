package co.com.garribex.listCertificate;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.listCertificate.model.Entity;
import co.com.garribex.listCertificate.model.EntityRequest;
import co.com.garribex.listCertificate.model.EntityResponse;
import co.com.garribex.listCertificate.model.ErrorResponse;
import co.com.garribex.microservice.MSClient;
import co.com.garribex.sign.exception.SignException;

import com.google.gson.Gson;

/**
 * Turns a subscriber's identification and password into the list of their active certificates
 * through the certificate-list microservice.
 */
public class CertificateClient {
	private Gson gson;
	
	/**
	 * Este metodo obtiene una lista de certificados activos a partir del nuip y password del suscriptor.
	 *
	 * @param certificateRequest, objeto que contiene el nuip y password del suscriptor.
	 * @return Objeto entity con la lista de certificados.
	 */	
	public EntityResponse getListCertificates(EntityRequest certificateRequest,CertiTokenConfiguration certiTokenConf){
		try {
			if(certificateRequest != null){
				gson = new Gson();
				// A null configuration fails here and is caught by the general handler below, so
				// the caller gets the S0107 message.
				MSClient microServiceClient = new MSClient(certiTokenConf.getURL_MS_LIST_CERTIFICATE());
				String postData = this.gson.toJson(certificateRequest);
				String responseFromServer = microServiceClient.sendRequest(postData);
				Entity certificatesInfo = gson.fromJson(responseFromServer,Entity.class);
				
				// A reply counts as success only with code 200 and a nuip that is not the empty
				// string. A missing nuip (null) still passes.
				if((certificatesInfo != null) &&
						(certificatesInfo.code == 200) &&
						(!"".equals(certificatesInfo.nuip))){
					certificatesInfo.setSuccess(true);
					return certificatesInfo;
				}else{  // Error al consumir el MS.
					// Any other reply, including a null parse, is read again from the same text as
					// an error shape. Its fields come only from the server body.
					ErrorResponse errorResponse = gson.fromJson(responseFromServer,ErrorResponse.class);
					errorResponse.setSuccess(false);
					
					return errorResponse;
				}
			}else{ // El numero de identificacion y la contraseña hash es null.
				ErrorResponse errorResponse = new ErrorResponse();
				errorResponse.setErrorMessage(SignException.getMessage("S0106"));
				errorResponse.setException(SignException.getMessage("S0106"));
				// Every failure path reports 409, whatever the cause. Callers must check success
				// rather than expect distinct codes.
				errorResponse.setStatusCode(409);
				errorResponse.setSuccess(false);
				
				return errorResponse;
			}
			
		} catch (SignException e) {
			ErrorResponse errorResponse = new ErrorResponse();
			errorResponse.setErrorMessage(e.getMessage());
			errorResponse.setException(e.getMessage());
			errorResponse.setStatusCode(409);
			errorResponse.setSuccess(false);
			
			return errorResponse;
		} catch (Exception e) {
			ErrorResponse errorResponse = new ErrorResponse();
			errorResponse.setErrorMessage(SignException.getMessage("S0107"));
			errorResponse.setException(SignException.getMessage("S0107"));
			errorResponse.setStatusCode(409);
			errorResponse.setSuccess(false);
			
			return errorResponse;
		}
	}
	
}
