package co.com.garribex.sign.pdf;

import com.itextpdf.text.pdf.security.OcspClient;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Respuestas OCSP compartidas entre documentos: la respuesta de un certificado (emisor y serial)
 * se consulta una sola vez.
 */
public class ResponseOcspCache {

	private final Map<String, byte[]> responses = new ConcurrentHashMap<String, byte[]>();

	/**
	 * Cliente OCSP que guarda en esta cache las respuestas del cliente dado.
	 */
	public OcspClient wrap(final OcspClient client) {
		// Without a client there is no OCSP, so null is returned.
		if (client == null)
			return null;
		return new OcspClient() {
			@Override
			public byte[] getEncoded(X509Certificate checkCert, X509Certificate issuerCert, String url) {
				// The key is the issuer name plus the serial, for example CN=CA,O=X#1234.
				// issuerCert and url are not part of the key, so a cached answer is reused for any
				// url.
				String key = checkCert.getIssuerX500Principal().getName() + "#" + checkCert.getSerialNumber();
				byte[] response = responses.get(key);
				if (response == null) {
					response = client.getEncoded(checkCert, issuerCert, url);
					// A null response is not cached, so the next call asks the client again.
					if (response != null)
						responses.put(key, response);
				}
				return response;
			}
		};
	}

}
