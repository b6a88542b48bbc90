/*
 * Requests RFC 3161 time stamps from the configured TSA through TimeStampObject and checks them
 * with TimeStampVerify. stamp sends DATA for SHA-256 hashing with a chosen authentication, and
 * verify checks a stamp against raw data. The tests cover all three authentication types, a wrong
 * password, altered data, pre-hashed input and missing data.
 */
package co.com.garribex.kronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.garribex.StandIns;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.verify.TSAVerificationParameters;
import co.com.garribex.kronos.verify.TimeStampVerify;

import java.security.MessageDigest;

import org.junit.Test;

public class TimeStampObjectTest {

	/**
	 * Policy OID requested from the TSA; every response must carry it back unchanged.
	 */
	private static final String POLICY = "1.3.6.1.4.1.23267.60.1";
	private static final byte[] DATA = "Hola mundo".getBytes();

	/**
	 * The false flag means DATA is raw, so TimeStampObject hashes it with SHA-256 before sending.
	 */
	private static ResponseTimeStamp stamp(TSAAuthentication auth) throws Exception {
		return new TimeStampObject(new TSAProperties(StandIns.tsaUrl(), POLICY, DATA, false, "SHA-256", auth)).stampObject();
	}

	/**
	 * The false flag means data is raw and is hashed before it is compared with the stamp.
	 */
	private static ResponseTimeStamp verify(byte[] stamp, byte[] data) throws Exception {
		return new TimeStampVerify(new TSAVerificationParameters(stamp, data, false)).verifyStamp();
	}

	@Test
	public void stampsWithEachAuthenticationAndTheTokenVerifies() throws Exception {
		TSAAuthentication[] auths = { new TSAWithoutAuthentication(),
				new TSAUserPassAuthentication(StandIns.SETTINGS.getProperty("tsa.user"), StandIns.SETTINGS.getProperty("tsa.password")),
				new TSACertAuthentication(StandIns.read("tsa-client.p12"), StandIns.password()) };
		for (TSAAuthentication auth : auths) {
			ResponseTimeStamp resp = stamp(auth);
			assertTrue(resp.isExito());
			assertEquals(POLICY, resp.getResponseTSR().getPolicyId());
			// The stamped hash must equal SHA-256 of DATA, which confirms the raw data was hashed
			// before the request.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), resp.getResponseTSR().getHashedMsg());

			// The full TSR response and the bare token must both verify against DATA.
			assertTrue(verify(resp.getResponseTSR().getTSRstampResponse(), DATA).isExito());
			assertTrue(verify(resp.getResponseTSR().getTSRstampToken(), DATA).isExito());
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndAlteredDataFailsVerification() throws Exception {
		try {
			// Password "otra" must make stampObject throw a KronosException whose message contains
			// 401.
			stamp(new TSAUserPassAuthentication(StandIns.SETTINGS.getProperty("tsa.user"), "otra"));
			fail("la TSA debia rechazar la clave");
		} catch (KronosException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}

		byte[] tsr = stamp(new TSAWithoutAuthentication()).getResponseTSR().getTSRstampResponse();
		// The added "!" changes the digest, so verification must fail with code T121 as its first
		// message.
		ResponseTimeStamp altered = verify(tsr, "Hola mundo!".getBytes());
		assertFalse(altered.isExito());
		assertEquals("T121", altered.getMessageResponse().get(0).getCodigo());
	}

	@Test
	public void hashedDataIsStampedAsGivenAndMissingDataIsRefused() throws Exception {
		// With the true flag the SHA-1 digest is stamped as given; verification also passes true
		// and compares against the same digest.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(DATA);
		ResponseTimeStamp resp = new TimeStampObject(new TSAProperties(StandIns.tsaUrl(), POLICY, digest, true, "SHA-1",
				new TSAWithoutAuthentication())).stampObject();
		assertArrayEquals(digest, resp.getResponseTSR().getHashedMsg());
		assertTrue(new TimeStampVerify(new TSAVerificationParameters(resp.getResponseTSR().getTSRstampToken(), digest, true)).verifyStamp().isExito());

		try {
			// This constructor takes no data, so stampObject must throw a KronosException whose
			// message starts with the text for T111.
			new TimeStampObject(new TSAProperties(StandIns.tsaUrl(), POLICY, "SHA-256", new TSAWithoutAuthentication())).stampObject();
			fail("sin datos no hay estampa");
		} catch (KronosException e) {
			assertTrue(e.getMessage().startsWith(KronosException.getMessage("T111")));
		}
	}

}
