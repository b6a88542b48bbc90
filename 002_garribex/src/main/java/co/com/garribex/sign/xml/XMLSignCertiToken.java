/*
 * Signs a batch of XML payloads through a remote signing service, one pool task for each entry in
 * the inherited signatureParameters list. signData sizes a thread pool to that list, submits the
 * tasks, loops until the pool terminates and then returns the shared result list. Each task in
 * processSign builds a JSON request from the certificate credentials, the Base64 payload and XML
 * metadata, and posts it with MSClient. It stores the reply as a ProcessResponseSign in the slot
 * at its entry's position, so the results follow input order.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import net.iharder.Base64;
import co.com.garribex.microservice.MSClient;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.model.MetadataCertiToken;
import co.com.garribex.sign.model.RequestMessage;
import co.com.garribex.sign.model.Response;
import co.com.garribex.sign.utils.SignConstants;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XMLSignCertiToken extends Sign {

	private static final long serialVersionUID = 1L;

	/**
	 * signData replaces this list on every call with one null slot per entry, and the tasks fill
	 * those slots from pool threads, which is why the list is synchronized.
	 */
	List<ProcessResponseSign> listProcessResponseSign;
	
	public XMLSignCertiToken(ArrayList<SignatureParameters> listSignParameters) throws SignatureParametersException{
		
		super(listSignParameters);

	}

	@Override
	public List<ProcessResponseSign> signData()
	{
		// los hilos de firma dejan su resultado en la posicion de sus parametros
		listProcessResponseSign = Collections.synchronizedList(new ArrayList<ProcessResponseSign>(
				Collections.nCopies(signatureParameters.size(), (ProcessResponseSign) null)));
		try
		{
			System.out.println("-- started " + Calendar.getInstance().getTime());
			// An empty parameter list makes newFixedThreadPool throw IllegalArgumentException,
			// which the catch below turns into a null return.
			ExecutorService executor = Executors.newFixedThreadPool(signatureParameters.size());
			for (final SignatureParameters signParameters : signatureParameters) {
				// The Thread serves only as a Runnable; its run executes on a pool thread.
				Thread threads = new Thread(new Runnable() {
					@Override
					public void run() {
						processSign(signParameters, signParameters.getBytesToSign());
					}
				});
				executor.execute(threads);
			}
			executor.shutdown();
			// shutdown still lets the submitted tasks finish, and isTerminated turns true only
			// after all of them have ended, so the list is complete when it is returned.
			while (!executor.isTerminated())
			{
			}
			System.out.println("-- finish him " + Calendar.getInstance().getTime());

			return listProcessResponseSign;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure lands in the Throwable catch and gives a failed result with code 500 and the
	 * exception message. That includes a ClassCastException when the entry is not XmlParameters or
	 * its certificate configuration is not CertificateFromCertiToken.
	 */
	private void processSign(SignatureParameters signParameters, byte[] bytesToSign) {
		ProcessResponseSign processResponse = new ProcessResponseSign();
		Gson gson = new Gson();

		try
		{
			XmlParameters xmlParameters = (XmlParameters) signParameters;
			RequestMessage requestMessage = new RequestMessage();
			requestMessage.setUser(((CertificateFromCertiToken)signParameters.getCertificateConf()).getUser());
			requestMessage.setPassword(((CertificateFromCertiToken)signParameters.getCertificateConf()).getPassword());
			requestMessage.setSerialCertificate(((CertificateFromCertiToken)signParameters.getCertificateConf()).getSerialCertificate());
			requestMessage.setIssuer(((CertificateFromCertiToken)signParameters.getCertificateConf()).getIssuer());
			requestMessage.setHash(Base64.encodeBytes(bytesToSign));
			// The entries are appended to the list held by the parameters object, so they stay
			// there, and signing the same object again adds them again.
			if(xmlParameters.getMetadataCertiToken()==null)
			{
				xmlParameters.setMetadataCertiToken(new ArrayList<MetadataCertiToken>());	
			}		
			MetadataCertiToken metadataTypeXML = new MetadataCertiToken();
			metadataTypeXML.setKey(CommonMetada.Key.TYPE_XML);
			// A null typeXML throws NullPointerException here, which ends as a code 500 result.
			// Any type other than enveloping or enveloped is treated as detached and also adds a
			// REF_URI entry.
			if(xmlParameters.getTypeXML().equals(XmlParameters.TYPE_XML.XML_ENVELOPING))
			{
				metadataTypeXML.setValue(CommonMetada.Value.ENVELOPING);
			}
			else
			{
				if(xmlParameters.getTypeXML().equals(XmlParameters.TYPE_XML.XML_ENVELOPED))
				{
					metadataTypeXML.setValue(CommonMetada.Value.ENVELOPED);
				}
				else
				{
					metadataTypeXML.setValue(CommonMetada.Value.DETACHED);
					MetadataCertiToken metadataRefURI = new MetadataCertiToken();	
					metadataRefURI.setKey(CommonMetada.Key.REF_URI);
					metadataRefURI.setValue(xmlParameters.getRefURI());
					xmlParameters.getMetadataCertiToken().add(metadataRefURI);	
				}
			}
			if (xmlParameters.getXpath() != null)
				xmlParameters.getMetadataCertiToken().add(new MetadataCertiToken(CommonMetada.Key.XPATH, xmlParameters.getXpath()));
			// Resulting order: REF_URI (detached only), XPATH if set, then TYPE_XML and TYPE_HASH.
			xmlParameters.getMetadataCertiToken().add(metadataTypeXML);
			xmlParameters.getMetadataCertiToken().add(new MetadataCertiToken(CommonMetada.Key.TYPE_HASH, CommonMetada.Value.XML));
			requestMessage.setMetada(xmlParameters.getMetadataCertiToken());

			String postData = gson.toJson(requestMessage);
			MSClient microServiceClient = new MSClient(signParameters.getCertiTokenConf().getURL_MS_SIGN());
			String responseFromServer = microServiceClient.sendRequest(postData);
			System.out.println(Calendar.getInstance().getTime() + "\t" + "responseFromServer\t" + responseFromServer);

			Response responseMessage = gson.fromJson(responseFromServer, Response.class);

			// With 200, data holds the signed result in Base64. Any other code becomes the message
			// code as text, with title and data joined by a space as the message.
			if (SignConstants.SUCCESS_CODE == responseMessage.getCode()) {
				processResponse.setExito(true);
				processResponse.setResultado(Base64.decode(responseMessage.getData()));
				// indexOf matches by equals, so two equal entries both write the first matching
				// slot and the other slot stays null.
				listProcessResponseSign.set(signatureParameters.indexOf(signParameters), processResponse);
			}
			else {
				MessageResponse messageResponse = new MessageResponse();
				processResponse.setExito(false);
				messageResponse.setCodigo(String.valueOf(responseMessage.getCode()));
				messageResponse.setMensaje(responseMessage.getTitle() + " " + responseMessage.getData());
				processResponse.addMessage(messageResponse);
				listProcessResponseSign.set(signatureParameters.indexOf(signParameters), processResponse);
			}
		}
		catch (Throwable e) 
		{
			MessageResponse messageResponse = new MessageResponse();
			processResponse.setExito(false);
			messageResponse.setCodigo("500");
			messageResponse.setMensaje(e.getMessage());
			processResponse.addMessage(messageResponse);
			listProcessResponseSign.set(signatureParameters.indexOf(signParameters), processResponse);		
		}

		System.out.println("-- hilo terminado --");
	}	
}
