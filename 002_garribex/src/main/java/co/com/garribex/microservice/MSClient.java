package co.com.garribex.microservice;

import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.model.Response;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.security.Security;

import javax.ws.rs.core.MediaType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MSClient {

	private String url;
	private String method = "POST";
	private Gson gson;
	private Client client;

	/**
	 * Constructor que recibe la url a donde se va consumir el webService
	 * @param url, la url del microservicio a consumir
	 */
	public MSClient(String url){
		this.url = url;

		// The timeouts are in milliseconds: 1000000 ms is about 16.7 minutes for both connect and
		// read.
		client = Client.create();
		client.setReadTimeout(1000000);
		client.setConnectTimeout(1000000);
	}

	/**
	 * Constructor que recibe la url a donde se va consumir el webService y el metodo con el cual se va ejecutar (Post, Get, ...)
	 * @param url, la url del microservicio a consumir.
	 * @param method, el metodo con el cual se va a consumir el web service.
	 */
	public MSClient(String url,String method){
		this.url = url;
		this.method = method;

		client = Client.create();
		client.setReadTimeout(1000000);
		client.setConnectTimeout(1000000);
	}

	/**
	 * Este metodo envia el <code>request</code> al servicio web definido cuando se instancia al objeto y sobre el verbo que se instancia.
	 * @param request, el request a enviar al servicio.
	 * @return response from service.
	 * @throws SignException
	 */
	public String sendRequest(String request) throws SignException {
		try{
			// Registering a provider that is already installed is ignored by the JCE, so repeated
			// calls do not add duplicates.
			Security.addProvider(new BouncyCastleProvider());
			WebResource webResource = client.resource(this.url);
			ClientResponse response = null;
			this.gson = new Gson();
			
			// The check is exact and case-sensitive. Any other method value, such as "post", sends
			// a GET without the request body.
			if(this.method.equals("POST")){
				response = webResource.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class,request);
			}else{
				response = webResource.type(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
			}
			
			// A 500 does not throw. It returns locally built JSON with code 500 and the reason
			// phrase as data, which callers parse like any reply.
			if(response.getStatus() == 500){
				Response errorResponse = new Response();
				errorResponse.setCode(500);
				errorResponse.setData(response.getStatusInfo().getReasonPhrase());
				return this.gson.toJson(errorResponse);
			}else{
				String entity = response.getEntity(String.class);
				response.close();
				// The client is destroyed after a non-500 reply, so each instance serves one such
				// call.
				client.destroy();
				return entity;
			}			
			
		}catch(ClientHandlerException e){
			throw new SignException(SignException.getMessage("S0305")+" "+e.getMessage());
		}
	}

}
