/*
 * Checks signed documents in several formats. A concrete subclass fills the ordered signer map and
 * checks document integrity. verifyDocument then runs extraction, integrity and, on request,
 * per-signer certificate checks in that order, merging every failure message into one
 * ProcessResponseVerify. Per-signer checks set a revocation date on the shared SignParameters and
 * hand each certificate to a verifier from VerifyCertificatesFactory; for VerifyPDF instances,
 * timestamp signatures are first run through an offline LTV check against a JKS root store. Static
 * helpers create a JKS store file, add CA certificates to it or delete an alias, reopening and
 * rewriting the file under one fixed password.
 */
package co.com.garribex.verify.signatures;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.VerifyCertificatesFactory;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pdf.VerifyPDF;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;
import co.com.garribex.verify.utils.Util;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.LtvVerifier;
import com.itextpdf.text.pdf.security.VerificationOK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * VerifySignFactory builds concrete formats by reflection through a public constructor taking
 * SignParameters, so each subclass must keep that constructor signature.
 */
public abstract class VerifySign {

	/**
	 * Firmantes del archivo
	 */
	protected LinkedHashMap<String, Certificate> signers;

	/**
	 * Parametros requeridos para hacer solicitudes de verificacion
	 */
	protected SignParameters signParameters;

	public VerifySign(SignParameters signParameters) throws VerifySingException {
		// Missing document bytes and a missing revocation setting are rejected up front, since
		// verifySigners later dereferences getRevocationValidation without checking it.
		if (signParameters.getDocumentSigned() == null) {
			throw new VerifySingException(
					"Error al inicializar el verificador de firmas. Debe ingresar los bytes del documento firmado.");
		}

		if (signParameters.getRevocationValidation() == null) {
			throw new VerifySingException(
					"Error al inicializar el verificador de firmas. Debe ingresar el tipo de verificacion de revocaciï¿½n.");
		}

		this.signParameters = signParameters;
		// Starts empty; the subclass's extractSigners is what fills it.
		this.signers = new LinkedHashMap<String, Certificate>();
	}

	/**
	 * Metodo que se encarga de extraer los certificados del objeto firmas, debe
	 * implementarse en las clases no abstractas
	 * 
	 * @return
	 */
	protected abstract ProcessResponse extractSigners();

	/**
	 * Metodo que verifica la integridad de las firmas, es decir verifica que el
	 * documento no haya sufrido cambios
	 * 
	 * @return
	 */
	protected abstract ProcessResponse verifyIntegrity();

	/**
	 * Metodo que verifica cada una de las firmas contenidas en el objeto firmas de
	 * un documento, esta implementacion es la misma para todos los tipos y formatos
	 * de firmas
	 * 
	 * @return
	 */
	protected ProcessResponse verifySigners() {
		ProcessResponse processResponse = new ProcessResponse();
		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
		PdfReader reader = null;

		KeyStore ks = null;
		// Exact class comparison: only VerifyPDF itself, not a subclass of it, gets a PdfReader
		// and the LTV step. An IOException is only printed and leaves reader null.
		if (this.getClass().equals(VerifyPDF.class)) {
			try {
				// The PDF password is passed as bytes in the platform default charset.
				if (this.signParameters.getPdfPasswordCypher() != null) {
					reader = new PdfReader(this.signParameters.getDocumentSigned(),
							this.signParameters.getPdfPasswordCypher().getBytes());
				} else {
					reader = new PdfReader(this.signParameters.getDocumentSigned());
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Set<String> keys = signers.keySet();
		// Walks the keys from last to first by insertion position; with three signers i runs 3, 2,
		// 1 and picks array indexes 2, 1, 0.
		for (int i = keys.size(); i > 0; i--) {

			if (this.getClass().equals(VerifyPDF.class)) {
				try {

					// The root store is reopened on every pass; a null or empty path falls back to
					// the JRE cacerts file.
					ks = loadCacertsKeyStore(null, this.signParameters.getRevocationValidation().getKeyStorePath());

					// The signer map key doubles as the PDF signature name.
					NamedLtvVerifier ltv = new NamedLtvVerifier(reader, keys.toArray()[i - 1].toString());
					// Only a timestamp signature goes through LTV, checked offline over the whole
					// chain without verifying the root certificate. The result list is never read,
					// so only a thrown exception counts as failure. The break then ends the whole
					// loop, so signers at lower positions get no certificate check.
					if (ltv.getPkcs7().isTsp()) {
						ltv.setRootStore(ks);
						ltv.setCertificateOption(LtvVerification.CertificateOption.WHOLE_CHAIN);
						ltv.setOnlineCheckingAllowed(false);
						ltv.setVerifyRootCertificate(false);
						List<VerificationOK> list = new ArrayList<VerificationOK>();
						ltv.verify(list);
						break;
					}
				} catch (GeneralSecurityException e) {
					// A security failure is recorded as V250 plus the exception text, and continue
					// skips this signer's certificate check; any other exception is only printed
					// and falls through to that check.
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("V250");
					messageResponse.setMensaje(
							GetMessageFromResource.consultarMensajeRespuesta("V250", "verify") + e.getMessage());
					// Each failure resets the response list to hold just this message, but the
					// collected messageResponses list replaces it at the end.
					processResponse.setMessageResponse(new ArrayList<MessageResponse>());
					processResponse.getMessageResponse().add(messageResponse);
					processResponse.setExito(false);

					messageResponses.add(messageResponse);
					continue;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Certificate auxCert = signers.get(keys.toArray()[i - 1]);

			CertificateParameters certificateParameters = new CertificateParameters();
			certificateParameters.setCertificateX509(auxCert.getCertificate());

			/** Se valida mediante LTV segun la fecha indicada */
			this.signParameters.getRevocationValidation().setCalendar(new GregorianCalendar());
			// Revocation is judged as of now unless the signer carries a timestamp, in which case
			// the timestamp's time is used. The date is written into the shared revocation object,
			// and each pass resets it first.
			if (auxCert.isTimeStamped()) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(auxCert.getTimeStamp());
				this.signParameters.getRevocationValidation().setCalendar(cal);
			}
			certificateParameters.setRevocationVerify(this.signParameters.getRevocationValidation());

			try {
				// Failures arrive as the two exceptions below: an init failure reports V250, and a
				// certificate failure reports V plus its own code.
				VerifyCertificates verifyCertificates = VerifyCertificatesFactory
						.getVerifier(VerifyCertificatesFactory.certificateFromFileX509, certificateParameters);

				verifyCertificates.verify();

			} catch (VerifyCertificatesInitException initException) {
				/*
				 * Error en la integracion del servicio.
				 */
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V250");
				messageResponse.setMensaje(
						GetMessageFromResource.consultarMensajeRespuesta("V250", "verify") + initException.getMessage());
				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse().add(messageResponse);
				processResponse.setExito(false);

				messageResponses.add(messageResponse);

			} catch (VerifyCertificateException e) {
				/* Existe un error en la verificacion para uno de los certificados */
				DistinguishedName signerDistinguishedName = new DistinguishedName(auxCert.getSubjectDN());
				// The message names the signer by the CN element of its subject DN.
				String signerName = signerDistinguishedName.getElement("CN");

				MessageResponse messageResponse = new MessageResponse();

				// For example, a code of 101 becomes V101.
				messageResponse.setCodigo("V" + e.getCodigo());
				messageResponse.setMensaje("Firma con el Certificado: " + signerName + ". " + e.getDescripcion());

				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse().add(messageResponse);
				processResponse.setExito(false);

				messageResponses.add(messageResponse);
			}
		}
		// Success holds only if no signer added a message, so an empty signer map succeeds.
		if (messageResponses.size() > 0) {
			processResponse.setExito(false);
			processResponse.setMessageResponse(messageResponses);
			return processResponse;
		} else {
			processResponse.setExito(true);
			return processResponse;
		}
	}

	/**
	 * Opens a JKS store from keyStorePath, or from java.home/lib/security/cacerts when the path is
	 * null or empty; a null provider uses the default provider. The two locations use different
	 * fixed passwords. Any failure is wrapped in a plain Exception, and the stream is closed in
	 * finally with close errors ignored.
	 */
	private KeyStore loadCacertsKeyStore(String provider, String keyStorePath) throws Exception {
		FileInputStream fin = null;
		File file;
		boolean propio = false;
		if (keyStorePath == null || keyStorePath.equals("")) {
			file = new File(System.getProperty("java.home"), "lib");
			file = new File(file, "security");
			file = new File(file, "cacerts");
		} else {
			file = new File(keyStorePath);
			propio = true;
		}

		try {
			fin = new FileInputStream(file);
			KeyStore keyStore;
			if (provider == null) {
				keyStore = KeyStore.getInstance("JKS");
			} else {
				keyStore = KeyStore.getInstance("JKS", provider);
			}
			if (!propio)
				keyStore.load(fin, "changeit".toCharArray());
			else
				keyStore.load(fin, "keystore-password".toCharArray());

			return keyStore;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (Exception e) {
				/* no importa */
			}
		}
	}

	/**
	 * Agrega los certificados raiz al KeyStore de la ruta indicada, creandolo si
	 * no existe, y devuelve los alias generados
	 */
	public static ArrayList<String> configureKeyStore(String path, ArrayList<byte[]> caCertificates) throws Exception {

		// Each certificate is parsed as X.509 and stored under the alias Util.generarAlias derives
		// from its bytes. Per the KeyStore contract, an existing trusted-certificate entry under
		// the same alias is overwritten.
		ArrayList<String> aliases = new ArrayList<String>();

		try {

			File f = new File(path);

			KeyStore ks = KeyStore.getInstance("JKS");

			// An existing file is loaded and extended; otherwise an empty store is created. Both
			// branches write the whole store back to path.
			if (f.exists()) {
				FileInputStream fin = new FileInputStream(f);
				ks.load(fin, "keystore-password".toCharArray());
				for (byte[] item : caCertificates) {
					InputStream inputCertificate = new ByteArrayInputStream(item);
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					java.security.cert.Certificate certificate = factory.generateCertificate(inputCertificate);
					ks.setCertificateEntry(Util.generarAlias(item), certificate);
					aliases.add(Util.generarAlias(item));
				}
				ks.store(new FileOutputStream(path), "keystore-password".toCharArray());

				return aliases;
			} else {
				ks.load(null, null);
				for (byte[] item : caCertificates) {
					InputStream inputCertificate = new ByteArrayInputStream(item);
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					java.security.cert.Certificate certificate = factory.generateCertificate(inputCertificate);
					String alias = Util.generarAlias(item);
					ks.setCertificateEntry(alias, certificate);
					aliases.add(alias);
				}
				ks.store(new FileOutputStream(path), "keystore-password".toCharArray());
				return aliases;
			}
		} catch (Exception e) {
			// Only the message is kept, so the original exception type and stack trace are not
			// passed on.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Metodo que se encarga de eliminar un alias de un KeyStore
	 * 
	 * @param path
	 * @param alias
	 * @throws Exception
	 */
	public static void removeCertificate(String path, String alias) throws Exception {
		File f = new File(path);

		// A missing file is reported with this exception; an existing file is loaded, the alias
		// deleted and the store rewritten in place.
		if (f.exists()) {
			FileInputStream fin = new FileInputStream(f);
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(fin, "keystore-password".toCharArray());

			ks.deleteEntry(alias);

			ks.store(new FileOutputStream(path), "keystore-password".toCharArray());
		} else {
			throw new Exception("El alias ingresado no existe o no se pudo eliminar");
		}

	}

	/**
	 * Metodo que se encarga de configurar el KeyStore para actualizar sus
	 * certificados raiz la primera vez sera null
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static void configureKeyStore(String path) throws Exception {

		try {

			File f = new File(path);

			KeyStore ks = KeyStore.getInstance("JKS");

			// An existing file is never overwritten; this method only ever writes a new empty
			// store.
			if (f.exists()) {
				throw new Exception("No puede crear un KeyStore en esta ruta.");
			}

			ks.load(null, null);
			ks.store(new FileOutputStream(path), "keystore-password".toCharArray());

			return;
		} catch (Exception e) {
			// The thrown message gets a prefix, including in the existing-file case above.
			throw new Exception("Ha ocurrido la siguiente excepciï¿½n: " + e.getMessage());
		}

	}

	/**
	 * Ensures an empty store exists at path and leaves an existing file untouched. Nothing about
	 * the path is kept, and errors are printed rather than thrown.
	 */
	public static void setKeyStorePath(String path) {
		try {
			File f = new File(path);
			KeyStore ks = KeyStore.getInstance("JKS");
			if (!f.exists()) {
				ks.load(null, null);
				ks.store(new FileOutputStream(path), "keystore-password".toCharArray());
			}

		} catch (Exception e) {
			System.out.println("Ha ocurrido la siguiente excepciï¿½n." + e.getMessage());
		}
	}

	/**
	 * Metodo que devuelve la lista de signers
	 * 
	 * @return
	 */
	public LinkedHashMap<String, Certificate> getSigners() {
		// Each call runs extractSigners again before returning the same map, so the success branch
		// of verifyDocument re-extracts.
		this.extractSigners();
		return this.signers;
	}

	/**
	 * Metodo que se encarga de hacer las verificaciones pertinentes a la firma del
	 * documento ( parametros de entrada definidos por el usuario )
	 * 
	 * @param verifyCertificates
	 * @return
	 */
	public final ProcessResponseVerify verifyDocument(boolean verifyCertificates) {
		ProcessResponseVerify processResponseVerify = new ProcessResponseVerify();

		ProcessResponse processResponse = new ProcessResponse();
		processResponse.setMessageResponse(new ArrayList<MessageResponse>());

		// Starts as success; each stage below can only turn it to failure and append its messages,
		// creating the list on first need.
		processResponseVerify.setExito(true);

		// An extraction failure does not stop the later stages; integrity and signer checks still
		// run on whatever the map holds.
		processResponse = this.extractSigners();
		if (!processResponse.isExito()) {
			processResponseVerify.setExito(processResponse.isExito());
			processResponseVerify.setMessageResponse(new ArrayList<MessageResponse>());
			processResponseVerify.getMessageResponse().addAll(processResponse.getMessageResponse());
		}

		processResponse = this.verifyIntegrity();
		if (!processResponse.isExito()) {
			processResponseVerify.setExito(processResponse.isExito());
			if (processResponseVerify.getMessageResponse() == null) {
				processResponseVerify.setMessageResponse(new ArrayList<MessageResponse>());
			}
			processResponseVerify.getMessageResponse().addAll(processResponse.getMessageResponse());

		}

		// Certificate checks run only when the caller asks for them.
		if (verifyCertificates) {
			processResponse = this.verifySigners();
			if (!processResponse.isExito()) {
				processResponseVerify.setExito(processResponse.isExito());
				if (processResponseVerify.getMessageResponse() == null) {
					processResponseVerify.setMessageResponse(new ArrayList<MessageResponse>());
				}
				processResponseVerify.getMessageResponse().addAll(processResponse.getMessageResponse());

			}
		}

		// Signer texts, the cleared document and the file name are attached only if every stage
		// passed.
		if (processResponseVerify.isExito()) {

			LinkedHashMap<String, Certificate> signerMap = getSigners();
			for (String key : signerMap.keySet()) {
				Hashtable<String, String> signerDN = signerMap.get(key).getSignerInfo().getSignerDN();
				String signerText = "";
				// Builds key=value pairs each ending in a comma, in Hashtable iteration order,
				// which is not guaranteed; for example, CN=Signer and O=Org give CN=Signer,O=Org,
				// or the reverse order.
				for (String dnKey : signerDN.keySet()) {
					signerText += dnKey + "=" + signerDN.get(dnKey) + ",";
				}

				processResponseVerify.getFirmantes().add(signerText);
			}

			processResponseVerify.setDocumentClear(this.getClearDocument());
			processResponseVerify.setOriginalFileName(this.getOriginalFileName());
			return processResponseVerify;

		} else {
			// no hay documento aclarar
			return processResponseVerify;
		}

	}

	/**
	 * Metodo que se encarga de devolver el documento claro
	 */
	protected byte[] getClearDocument() {
		// Returns null by default; subclasses can override it to supply content.
		return null;
	}

	/**
	 * Metodo que se encarga de devolver el nombre original del archivo firmado
	 * 
	 * @return
	 */
	public String getOriginalFileName() {
		// Returns null unless a subclass overrides it.
		return null;
	}

}
