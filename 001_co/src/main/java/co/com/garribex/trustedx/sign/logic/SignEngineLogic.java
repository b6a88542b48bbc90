package co.com.garribex.trustedx.sign.logic;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign.CommonMetada;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.model.MetadataCertiToken;
import co.com.garribex.sign.model.RequestMessage;
import co.com.garribex.sign.model.Response;
import co.com.garribex.sign.pdf.PdfSign;
import co.com.garribex.sign.utils.UtilsSign;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Firma por token virtual: envia cada hash del PDF al servicio del token con el usuario y la clave
 * del token, y une al documento los CMS que este devuelve.
 */
public class SignEngineLogic {

	private String url;
	private String user;
	private String password;

	/**
	 * Must be called before signCms; url, user and password are used on every request.
	 */
	public void setInformationVirtualToken(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Firma los hashes (Base64 separados por '%') de pdf.getHashs() con el mismo PdfSign. Una falla
	 * de red se propaga con su causa.
	 */
	public List<ProcessResponseSign> signCms(String hashes, PdfSign pdf) throws Exception {
		// split drops trailing empties, so "A%B%" gives two hashes; the count must equal the
		// signature parameters.
		String[] hashList = hashes.split("%");
		if (hashList.length != pdf.signatureParameters.size()) {
			throw new SignException(SignException.getMessage("S0714"));
		}
		Gson gson = new Gson();
		// One client serves all requests and is destroyed after the loop.
		Client client = Client.create();
		// The i-th hash goes to the i-th signature parameter, so the order must match
		// pdf.getHashs().
		for (int i = 0; i < hashList.length; i++) {
			RequestMessage request = new RequestMessage();
			request.setUser(user);
			// Only the result of generatePasswordSha256 is put in the request.
			request.setPassword(UtilsSign.generatePasswordSha256(password));
			request.setHash(hashList[i]);
			List<MetadataCertiToken> metadata = new ArrayList<MetadataCertiToken>();
			// Every hash is tagged with PDF as its hash type.
			metadata.add(new MetadataCertiToken(CommonMetada.Key.TYPE_HASH, CommonMetada.Value.PDF));
			request.setMetada(metadata);
			ClientResponse response = client.resource(url).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class,
					gson.toJson(request));
			// joinPDFSignatures runs only after every parameter has received its Response.
			pdf.signatureParameters.get(i).setHahsSigned(gson.fromJson(response.getEntity(String.class), Response.class));
			response.close();
		}
		client.destroy();
		return pdf.joinPDFSignatures();
	}

}
