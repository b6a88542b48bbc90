/*
 * Asks an OCSP responder for the status of one certificate issued by issuer. ocspRequest builds a
 * request with a SHA-1 certificate id and a random nonce and posts it over HTTP, through an HTTP
 * proxy with Basic credentials when one is configured. It then checks the HTTP status, the OCSP
 * status, the responder signature through verifyResponder, and the nonce, before reading the entry
 * for that certificate id. Failures reach the caller as OcspException; a good, revoked or unknown
 * status comes back as an OcspResponse.
 */
package co.com.garribex.verify.certificates.ocsp;

import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;
import co.com.garribex.verify.certificates.ocsp.model.OcspResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Cliente OCSP (RFC 6960): consulta por POST el estado de un certificado y valida la respuesta
 * firmada por su emisor o por un respondedor delegado por el.
 */
public class OcspClient {

	private X509Certificate cert;
	private X509Certificate issuer;
	private String url;
	/**
	 * Connections are direct unless the proxy constructor replaced this.
	 */
	private Proxy proxy = Proxy.NO_PROXY;
	private String proxyAuthorization;

	public OcspClient(X509Certificate cert, X509Certificate issuer, String url) {
		this.cert = cert;
		this.issuer = issuer;
		this.url = url;
	}

	public OcspClient(X509Certificate cert, X509Certificate issuer, String url, String proxyHost, String proxyPort,
			String proxyUser, String proxyPassword) {
		this(cert, issuer, url);
		// The port string is parsed as a decimal number, so "8080" gives 8080 and a non-number
		// throws NumberFormatException from the constructor.
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
		// The Proxy-Authorization header is sent only when a proxy user is given.
		if (proxyUser != null && !proxyUser.isEmpty()) {
			this.proxyAuthorization = "Basic "
					+ Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes());
		}
	}

	public OcspResponse ocspRequest() throws OcspException {
		try {
			// The id is the SHA-1 hashes of the issuer's name and public key plus the serial
			// number. The same object later picks the matching single response, so issuer must be
			// the real issuer.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			OCSPReqBuilder builder = new OCSPReqBuilder();
			builder.addRequest(id);
			// The extension value is an OCTET STRING wrapping the DER OCTET STRING of the 16 nonce
			// bytes. It is non-critical, so responders that ignore nonces still answer.
			builder.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
					new DEROctetString(new DEROctetString(nonce).getEncoded()))));
			OCSPReq request = builder.build();

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
			if (proxyAuthorization != null) {
				con.setRequestProperty("Proxy-Authorization", proxyAuthorization);
			}
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.getEncoded());
			}
			// Any HTTP status other than 200 stops here, before the body is parsed.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OcspException("El servidor OCSP respondio HTTP " + con.getResponseCode());
			}
			OCSPResp resp;
			try (InputStream in = con.getInputStream()) {
				resp = new OCSPResp(in);
			}
			// OCSPResp.SUCCESSFUL is 0; statuses such as unauthorized or tryLater carry no basic
			// response to read.
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new OcspException("El servidor OCSP respondio con estado " + resp.getStatus());
			}
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			verifyResponder(basic);
			Extension echo = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			// A response with no nonce is accepted. When one is present, its inner octets must
			// equal the bytes that were sent.
			if (echo != null && !Arrays.equals(nonce, DEROctetString.getInstance(echo.getParsedValue()).getOctets())) {
				throw new OcspException("El nonce de la respuesta OCSP no corresponde a la solicitud.");
			}
			for (SingleResp single : basic.getResponses()) {
				// Entries for other certificates are skipped, and the first matching entry decides
				// the result.
				if (!single.getCertID().equals(id)) {
					continue;
				}
				OcspResponse response = new OcspResponse();
				Object status = single.getCertStatus();
				if (status == CertificateStatus.GOOD) {
					response.setMessage("Certificado vigente");
				} else if (status instanceof RevokedStatus) {
					response.setRevoke(true);
					response.setRevokeDate(((RevokedStatus) status).getRevocationTime());
					response.setMessage("Certificado revocado");
				} else {
					response.setUnknow(true);
					response.setMessage("Estado del certificado desconocido para el servidor OCSP.");
				}
				return response;
			}
			throw new OcspException("La respuesta OCSP no contiene el certificado consultado.");
		} catch (OcspException e) {
			// OcspExceptions raised above keep their message, and any other exception is wrapped
			// with its own message.
			throw e;
		} catch (Exception e) {
			throw new OcspException("Error en la consulta OCSP: " + e.getMessage());
		}
	}

	/**
	 * La respuesta debe estar firmada por el emisor, o por un certificado que el emisor haya
	 * expedido para firmar respuestas OCSP.
	 */
	private void verifyResponder(BasicOCSPResp basic) throws Exception {
		JcaContentVerifierProviderBuilder verifier = new JcaContentVerifierProviderBuilder();
		// First case: the issuer's own key signed the response.
		if (basic.isSignatureValid(verifier.build(issuer.getPublicKey()))) {
			return;
		}
		for (X509CertificateHolder responder : basic.getCerts()) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
			// Delegated case: a certificate carried in the response has the OCSPSigning extended
			// key usage, is signed by the issuer's key and verifies the response. The first one
			// passing all three checks ends the search.
			if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
					&& responder.isSignatureValid(verifier.build(issuer.getPublicKey()))
					&& basic.isSignatureValid(verifier.build(responder))) {
				return;
			}
		}
		// Reached when neither the issuer nor any carried certificate verifies the response.
		throw new OcspException("La firma de la respuesta OCSP no es valida.");
	}

}
