/*
 * Requests an RFC 3161 time stamp for the data held in a TSAProperties. Both public methods run
 * the same steps. request() builds the query from the digest of the data, send() posts it over
 * HTTP and parses the reply, granted() checks the PKI status, and validate() matches the reply to
 * the query. stampObject reports every failure as a KronosException. getStampWSTimeStamp instead
 * returns a refused stamp as a coded result holding the DER token. The authentication object
 * decides whether the query goes with an HTTP Basic header, wrapped in a CMS signature, or as it
 * is.
 */
package co.com.garribex.kronos;

import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTSR;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.timestamp.RespuestaSolicitudToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Cliente RFC 3161: pide a la TSA la estampa de tiempo de los datos de TSAProperties. Con
 * TSAUserPassAuthentication se autentica con HTTP Basic; con TSACertAuthentication envia la
 * solicitud firmada (CMS) con el certificado cliente.
 */
public class TimeStampObject {

	private TSAProperties properties;

	public TimeStampObject(TSAProperties properties) {
		this.properties = properties;
	}

	public ResponseTimeStamp stampObject() throws KronosException {
		TimeStampRequest request = request();
		TimeStampResponse response = send(request);
		if (!granted(response)) {
			// A refused stamp becomes an exception whose text is the T103 message followed by the
			// TSA's own status string.
			throw new KronosException(KronosException.getMessage("T103") + " " + response.getStatusString());
		}
		try {
			// Throws TSPException unless the token answers this exact query, with the same imprint
			// and nonce; that exception is reported as T104.
			response.validate(request);
			ResponseTimeStamp result = new ResponseTimeStamp();
			// Both the response and its token are kept, so the caller can take either DER
			// encoding.
			result.setResponseTSR(new ResponseTSR(response, response.getTimeStampToken()));
			result.setExito(true);
			return result;
		} catch (TSPException | IOException e) {
			throw new KronosException(KronosException.getMessage("T104") + " " + e.getMessage());
		}
	}

	public RespuestaSolicitudToken getStampWSTimeStamp() throws Exception {
		TimeStampRequest request = request();
		TimeStampResponse response = send(request);
		if (!granted(response)) {
			// Unlike stampObject, a refusal comes back as a T103 result with a null token instead
			// of an exception; validation failures below still throw.
			return new RespuestaSolicitudToken("T103", KronosException.getMessage("T103") + " " + response.getStatusString(), null);
		}
		response.validate(request);
		// Only the DER-encoded token goes back, not the whole TimeStampResp.
		return new RespuestaSolicitudToken("T0000", "OK", response.getTimeStampToken().getEncoded());
	}

	private static boolean granted(TimeStampResponse response) {
		// Only PKIStatus GRANTED (0) and GRANTED_WITH_MODS (1) count as success; every other
		// status is a refusal.
		return response.getStatus() == PKIStatus.GRANTED || response.getStatus() == PKIStatus.GRANTED_WITH_MODS;
	}

	private TimeStampRequest request() throws KronosException {
		// Properties built without data, and never given any through setBytesToStamp, fail here as
		// T111 before any hashing or network call.
		if (properties.data == null) {
			throw new KronosException(KronosException.getMessage("T111"));
		}
		byte[] digest;
		ASN1ObjectIdentifier algorithm;
		try {
			// With isHashed the bytes are sent as they are and must already be the hashAlgorithm
			// digest; otherwise they are hashed here. The same JCA name, such as "SHA-256", also
			// yields the OID written into the query.
			digest = properties.isHashed ? properties.data : MessageDigest.getInstance(properties.hashAlgorithm).digest(properties.data);
			algorithm = new DefaultDigestAlgorithmIdentifierFinder().find(properties.hashAlgorithm).getAlgorithm();
		} catch (NoSuchAlgorithmException | NullPointerException e) {
			// A NoSuchAlgorithmException or NullPointerException from either lookup is reported as
			// T112 together with the algorithm name given.
			throw new KronosException(KronosException.getMessage("T112") + " " + properties.hashAlgorithm);
		}
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the TSA to put its signing certificate in the token, which TimeStampVerify later
		// uses to check the signature.
		generator.setCertReq(true);
		// A policy is requested only when one is set and non-empty; otherwise the TSA applies its
		// default.
		if (properties.policyOID != null && !properties.policyOID.isEmpty()) {
			generator.setReqPolicy(new ASN1ObjectIdentifier(properties.policyOID));
		}
		// A random 64-bit nonce, from 0 to 2^64−1, that the TSA must echo back and that validate
		// compares.
		return generator.generate(algorithm, digest, new BigInteger(64, new SecureRandom()));
	}

	private TimeStampResponse send(TimeStampRequest request) throws KronosException {
		try {
			// The body starts as the DER query and, with certificate authentication, is replaced
			// by its CMS wrapper below.
			byte[] body = request.getEncoded();
			HttpURLConnection con = (HttpURLConnection) new URL(properties.getURL()).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			TSAAuthentication authentication = properties.getAuthentication();
			if (authentication instanceof TSAUserPassAuthentication) {
				TSAUserPassAuthentication user = (TSAUserPassAuthentication) authentication;
				// For example, "u" and "p" become "Basic dTpw". getBytes() uses the platform
				// default charset.
				con.setRequestProperty("Authorization", "Basic "
						+ Base64.getEncoder().encodeToString((user.getUsername() + ":" + user.getPassword()).getBytes()));
			} else if (authentication instanceof TSACertAuthentication) {
				// The Content-Type stays application/timestamp-query even though the body is now
				// CMS SignedData.
				body = signRequest(body, (TSACertAuthentication) authentication);
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			// Any status other than 200 ends as T101 with the HTTP code, and the body is not read.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new KronosException(KronosException.getMessage("T101") + " HTTP " + con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				// The body is parsed as a DER TimeStampResp; malformed data is reported as T104.
				return new TimeStampResponse(in);
			} catch (TSPException e) {
				throw new KronosException(KronosException.getMessage("T104") + " " + e.getMessage());
			}
		} catch (KronosException e) {
			// Coded KronosExceptions pass through unchanged. Any other failure, such as a bad URL,
			// I/O or signing, becomes T100 with its message.
			throw e;
		} catch (Exception e) {
			throw new KronosException(KronosException.getMessage("T100") + " " + e.getMessage());
		}
	}

	/**
	 * CMS SignedData con la solicitud como contenido, firmado con la primera llave del PKCS#12
	 * del cliente e incluyendo su cadena.
	 */
	private static byte[] signRequest(byte[] request, TSACertAuthentication authentication) throws Exception {
		// Registers Bouncy Castle so the "BC" provider name below resolves. A second registration
		// has no effect.
		Security.addProvider(new BouncyCastleProvider());
		char[] password = authentication.getPasswordCertificate().toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same password opens the keystore and, further down, the private key.
		ks.load(new ByteArrayInputStream(authentication.getCertificateBytes()), password);
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Aliases are visited in keystore order, and entries holding only certificates are
			// skipped. The first key entry found signs.
			if (ks.isKeyEntry(alias)) {
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				// The signature algorithm is always SHA256withRSA, so the key must be RSA.
				generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
						.build("SHA256withRSA", (PrivateKey) ks.getKey(alias, password), (X509Certificate) ks.getCertificate(alias)));
				// The signer's full chain goes into the SignedData so the TSA can build the path.
				generator.addCertificates(new JcaCertStore(Arrays.asList(ks.getCertificateChain(alias))));
				// The value true encapsulates the query inside the SignedData, so the TSA reads it
				// from there.
				return generator.generate(new CMSProcessableByteArray(request), true).getEncoded();
			}
		}
		// Reached only when no alias holds a private key.
		throw new KronosException(KronosException.getMessage("T100") + " El certificado cliente no tiene llave privada.");
	}

}
