package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * STAND-IN (stub, not part of the program): an RFC 3161 time-stamp authority on 127.0.0.1, port
 * "tsa.port" of stubs/stubs.properties, with the TSA certificate of the stand-in CA's PKI. It takes
 * a DER TimeStampReq, or one wrapped in a CMS SignedData signed by a client certificate of that
 * CA; an Authorization: Basic header must carry "tsa.user"/"tsa.password" (else 401).
 */
public class TimeStampAuthority {

	public static final String POLICY = "1.3.6.1.4.1.23267.60.1";

	private final Properties settings;
	private HttpServer server;
	private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

	public TimeStampAuthority(Properties settings) {
		Security.addProvider(new BouncyCastleProvider());
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		TimeStampAuthority tsa = new TimeStampAuthority(CertificationAuthority.settings(args.length > 0 ? args[0] : "stubs/stubs.properties"));
		tsa.start();
		System.out.println("TSA: http://127.0.0.1:" + tsa.settings.getProperty("tsa.port") + "/");
	}

	public void start() throws Exception {
		File dir = new File(settings.getProperty("pki.dir", "PKI"));
		char[] password = settings.getProperty("password").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (InputStream in = new FileInputStream(new File(dir, "tsa.p12"))) {
			ks.load(in, password);
		}
		PrivateKey key = (PrivateKey) ks.getKey("tsa", password);
		X509Certificate[] chain = Arrays.copyOf(ks.getCertificateChain("tsa"), 2, X509Certificate[].class);
		PublicKey caKey;
		try (InputStream in = new FileInputStream(new File(dir, "ca.cer"))) {
			caKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", key, chain[0]), sha1,
				new ASN1ObjectIdentifier(POLICY));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		tokens.setTSA(new GeneralName(X500Name.getInstance(chain[0].getSubjectX500Principal().getEncoded())));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED,
				Collections.singleton(new ASN1ObjectIdentifier(POLICY)));
		String basic = "Basic " + Base64.getEncoder().encodeToString(
				(settings.getProperty("tsa.user") + ":" + settings.getProperty("tsa.password")).getBytes());

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("tsa.port"))), 0);
		server.createContext("/", exchange -> {
			try {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization != null && !authorization.equals(basic)) {
					CertificationAuthority.reply(exchange, 401, "Usuario o clave de la TSA incorrectos".getBytes());
					return;
				}
				TimeStampRequest request = request(exchange, caKey);
				if (request == null) {
					CertificationAuthority.reply(exchange, 401, "Solicitud firmada por un certificado no valido".getBytes());
					return;
				}
				byte[] answer;
				synchronized (this) {
					serial = serial.add(BigInteger.ONE);
					answer = responses.generate(request, serial, new Date()).getEncoded();
				}
				exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
				CertificationAuthority.reply(exchange, 200, answer);
			} catch (Exception e) {
				CertificationAuthority.reply(exchange, 400, String.valueOf(e.getMessage()).getBytes());
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The request, unwrapped from its CMS when signed; null when the signature or its certificate does not verify. */
	private static TimeStampRequest request(HttpExchange exchange, PublicKey caKey) throws Exception {
		byte[] body = exchange.getRequestBody().readAllBytes();
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(body);
		} catch (Exception plain) {
			return new TimeStampRequest(body);
		}
		for (Object o : signed.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) o;
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
			try {
				cert.verify(caKey);
				cert.checkValidity();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return new TimeStampRequest((byte[]) signed.getSignedContent().getContent());
	}

}
