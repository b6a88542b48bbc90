/*
 * Signs PDF content through a remote signing microservice: a PdfSign from SignFactory computes the
 * hashes, each hash is signed remotely in parallel, and the signer then assembles the signed PDFs.
 * signData splits the signer's hash string on '%' and pairs the n-th hash with the n-th
 * SignatureParameters, submitting one processSign task per pair to a fixed pool. Each task stores
 * the parsed service Response, or a code-500 Response on any failure, on its own parameters object
 * via setHahsSigned. joinPDFSignatures runs only after the pool has terminated.
 */
package co.com.garribex.sign.pdf;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFSignHashCertiToken extends Sign {

	private static final long serialVersionUID = -7541799914194570147L;


	public PDFSignHashCertiToken(ArrayList<SignatureParameters> listSignParameters) throws SignatureParametersException {
		super(listSignParameters);
	}


	@Override
	public List<ProcessResponseSign> signData()
	{
		String arrayHashs="";
		// One pool thread per signature entry, so all hash requests can be in flight at once; an
		// empty list makes newFixedThreadPool throw, which the catch below turns into a null
		// result.
		final ExecutorService executor = Executors.newFixedThreadPool(signatureParameters.size());
		try {
			PdfSign signer = (PdfSign) SignFactory
					.getSigner(SignFactory.PDF, signatureParameters);
			arrayHashs = signer.getHashs();
			// one hash per signature, separated by '%'
			String[] hashs=arrayHashs.split("%");
			// Position i ties each parameters entry to the hash at the same position, so the
			// signer must return hashes in list order.
			int i=0;
			for (final SignatureParameters signParameters : this.signatureParameters) {
				final String hash=hashs[i];
		        i++;
		        Thread thread=new Thread(new Runnable() {
		            public void run() {
		            	processSign(signParameters,hash);
		            }
		        });
		        executor.execute(thread);
		    }
			this.signatureParameters.clear();
			this.signatureParameters = null;
			executor.shutdown();
			
		    // Waits until every task has finished, so each entry carries its signed-hash response
		    // before the signatures are joined.
		    while (!executor.isTerminated()) {
		    }
		    return signer.joinPDFSignatures();
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void processSign(final SignatureParameters signParameters, String hash) {
		try {
			RequestMessage requestMessage=new  RequestMessage();
			// Any failure here, including a certificate configuration that is not a
			// CertificateFromCertiToken, is caught below and recorded as a code-500 Response
			// carrying the exception message.
			requestMessage.setUser(((CertificateFromCertiToken)signParameters.getCertificateConf()).getUser());
			requestMessage.setPassword(((CertificateFromCertiToken)signParameters.getCertificateConf()).getPassword());
			requestMessage.setSerialCertificate(((CertificateFromCertiToken)signParameters.getCertificateConf()).getSerialCertificate());
			requestMessage.setIssuer(((CertificateFromCertiToken)signParameters.getCertificateConf()).getIssuer());
			if(signParameters.getMetadataCertiToken()==null)
				signParameters.setMetadataCertiToken(new ArrayList<MetadataCertiToken>());
			MetadataCertiToken typeHashMetadata=new MetadataCertiToken(CommonMetada.Key.TYPE_HASH, CommonMetada.Value.PDF);
			// The TYPE_HASH/PDF entry is appended to the entry's own metadata list, which is
			// created first if absent.
			signParameters.getMetadataCertiToken().add(typeHashMetadata);
			requestMessage.setMetada(signParameters.getMetadataCertiToken());
			requestMessage.setHash(hash);
			Gson gson = new Gson(); 
			String postData = gson.toJson(requestMessage);
			MSClient microServiceClient= new MSClient(signParameters.getCertiTokenConf().getURL_MS_SIGN());
			String responseFromServer=microServiceClient.sendRequest(postData);
			signParameters.setHahsSigned(gson.fromJson(responseFromServer, Response.class));
		}catch(Throwable e)
		{
			Response response=new Response();
			response.setCode(500);
			response.setData(e.getMessage());
			signParameters.setHahsSigned(response);
		}
		
	}

}
