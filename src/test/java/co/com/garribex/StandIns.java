package co.com.garribex;

import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import stubs.CertiTokenService;
import stubs.CertificationAuthority;
import stubs.TimeStampAuthority;

/**
 * Test support: the stand-ins of stubs/ started once per test JVM on free ports of 127.0.0.1, over
 * a test PKI made by the stand-in CA in a temporary folder.
 */
public final class StandIns {

	public static final Properties SETTINGS;

	static {
		// Runs once per JVM, on first use of this class. If it fails, every later use of the class
		// fails too.
		try {
			SETTINGS = settings(Files.createTempDirectory("pki").toFile(), "Garribex CA Pruebas");
			// The PKI files are created before any server starts.
			new CertificationAuthority(SETTINGS).makePki();
			new CertificationAuthority(SETTINGS).start();
			new TimeStampAuthority(SETTINGS).start();
			new CertiTokenService(SETTINGS).start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private StandIns() {
	}

	static Properties settings(File dir, String caName) throws IOException {
		Properties p = CertificationAuthority.settings("stubs/stubs.properties");
		p.setProperty("pki.dir", dir.getPath());
		p.setProperty("ca.name", caName);
		for (String port : new String[] { "ca.port", "tsa.port", "certitoken.port" }) {
			// Port 0 picks a free port. The socket is closed before the server binds the port, so
			// the port can be taken in between.
			try (ServerSocket s = new ServerSocket(0)) {
				p.setProperty(port, String.valueOf(s.getLocalPort()));
			}
		}
		return p;
	}

	/** Another CA, not trusted by the main PKI's trust store; its OCSP is not started. */
	public static File otherPki() throws Exception {
		File dir = Files.createTempDirectory("otherpki").toFile();
		// nanoTime gives each call a distinct CA name.
		new CertificationAuthority(settings(dir, "Otra CA Pruebas " + System.nanoTime())).makePki();
		return dir;
	}

	public static String path(String name) {
		return new File(SETTINGS.getProperty("pki.dir"), name).getPath();
	}

	public static String password() {
		return SETTINGS.getProperty("password");
	}

	public static byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(path(name)).toPath());
	}

	public static String tsaUrl() {
		return "http://127.0.0.1:" + SETTINGS.getProperty("tsa.port") + "/";
	}

	/** What a program's main prints on standard output. */
	public static String output(MainMethod main, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		// System.out is restored even if main throws. Anything other threads print meanwhile is
		// captured too.
		try {
			main.run(args);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		// Echoes the captured text to the real output.
		out.print(printed);
		return printed;
	}

	public interface MainMethod {
		void run(String[] args) throws Exception;
	}

	/** Revocation settings over the PKI's CRL folder and trust store. */
	public static RevocationVerify revocation(String type) {
		// CRL checks read the PKI's crl folder, with truststore.jks as the trust store.
		RevocationVerify rv = new RevocationVerify(type, null, path("crl"), null);
		rv.setKeyStorePath(path("truststore.jks"));
		return rv;
	}

}
