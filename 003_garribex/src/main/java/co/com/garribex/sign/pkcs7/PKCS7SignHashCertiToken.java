/*
 * Signs a batch of hashes in PKCS7 form by posting each one to a remote signing microservice from
 * its own pool thread. signData asks SignFactory for a PKCS7SignHash signer, splits that signer's
 * hash string, and pairs the i-th hash with the i-th SignatureParameters entry. processSign builds
 * a JSON RequestMessage from the entry's certificate credentials, metadata and hash, then stores
 * the parsed reply back on the same entry through setHahsSigned. After the pool has terminated,
 * joinPKCS7Signatures on the signer builds the returned list.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.microservice.MSClient;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.Sign.CommonMetada;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.model.MetadataCertiToken;
import co.com.garribex.sign.model.RequestMessage;
import co.com.garribex.sign.model.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PKCS7SignHashCertiToken extends Sign {

	private static final long serialVersionUID = 1L;

	public PKCS7SignHashCertiToken(ArrayList<SignatureParameters> listSignParameters) throws SignatureParametersException {
		super(listSignParameters);
	}

	@Override
	public List<ProcessResponseSign> signData() {
		try {
			String hashs = "";
			// One pool thread per signature parameter; an empty list makes newFixedThreadPool
			// throw IllegalArgumentException, which the catch turns into a failed response.
			ExecutorService executor = Executors.newFixedThreadPool(this.signatureParameters.size());
			PKCS7SignHash signer = (PKCS7SignHash) SignFactory.getSigner(SignFactory.PKCS7Hash, this.signatureParameters);

			hashs = signer.getHashs();

			// Entries are separated by '%', and each one keeps only the text before its first '$'
			// (escaped because split takes a regex). For "h1$a%h2$b" the parameters get "h1" and
			// "h2" in list order. If there are fewer entries than parameters, an
			// ArrayIndexOutOfBoundsException is raised and reported as S0304.
			String[] arrayHashs = hashs.split("%");

			int i = 0;
			for (SignatureParameters signParameters : this.signatureParameters) {
				String hash = arrayHashs[i].split("\\$")[0];
				i++;
				Thread threads = new Thread(new Runnable() {
					@Override
					public void run() {
						processSign(signParameters, hash);

					}
				});
				executor.execute(threads);

			}
			// Each submitted task holds its own parameter reference, so clearing the list here
			// does not affect the tasks. Because the field ends up null, a second signData call on
			// this instance fails and returns S0304.
			this.signatureParameters.clear();
			this.signatureParameters = null;
			executor.shutdown();
			// Wait until all threads are finish
			while (!executor.isTerminated()) {
			}

			return signer.joinPKCS7Signatures();

		} catch (Exception e) {
			e.printStackTrace();
			List<ProcessResponseSign> failed = new ArrayList<ProcessResponseSign>();
			failed.add(ProcessResponseSign.getBadProcessResponse("S0304", e));
			return failed;
		}
	}

	private void processSign(SignatureParameters signParameters, String hash) {
		// HTML escaping is off, so characters such as '=' in Base64 hashes are sent literally
		// rather than as unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		try {
			RequestMessage requestMessage = new RequestMessage();
			requestMessage.setUser(((CertificateFromCertiToken) signParameters.getCertificateConf()).getUser());
			requestMessage.setPassword(((CertificateFromCertiToken) signParameters.getCertificateConf()).getPassword());
			requestMessage.setSerialCertificate(((CertificateFromCertiToken) signParameters.getCertificateConf()).getSerialCertificate());
			requestMessage.setIssuer(((CertificateFromCertiToken) signParameters.getCertificateConf()).getIssuer());
			if (signParameters.getMetadataCertiToken() == null) {
				signParameters.setMetadataCertiToken(new ArrayList<MetadataCertiToken>());
			}
			// A TYPE_HASH=PKCS7 entry is appended to the entry's own metadata list, so that list
			// is changed in place and grows by one on every call.
			MetadataCertiToken typeHashMetadata = new MetadataCertiToken(CommonMetada.Key.TYPE_HASH, CommonMetada.Value.PKCS7);
			signParameters.getMetadataCertiToken().add(typeHashMetadata);
			requestMessage.setMetada(signParameters.getMetadataCertiToken());
			requestMessage.setHash(hash);
			String postData = gson.toJson(requestMessage);
			MSClient microServiceClient = new MSClient(signParameters.getCertiTokenConf().getURL_MS_SIGN());
			String responseFromServer = microServiceClient.sendRequest(postData);
			signParameters.setHahsSigned(gson.fromJson(responseFromServer, Response.class));

		} catch (Throwable e) {
			Response response = new Response();
			response.setCode(500);
			response.setData(e.getMessage());
			signParameters.setHahsSigned(response);
		}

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
