/*
 * Signs PDF documents in two phases that share state per document. getHashs opens each document
 * with iText, sets up the signature dictionary and its visible appearance, reserves room for the
 * signature contents and digests the remaining byte ranges. The CMS signature for each digest then
 * arrives either from the caller (joinPDFSignatures) or from an internal PKCS7 hash signer
 * (signData). joinPDF optionally verifies each signature, adds time-stamp tokens, closes the
 * appearance into the signed bytes and optionally applies LTV. The appearance, output stream,
 * signature or error message of each document are kept in its PdfParametersSignature, so getHashs
 * must run before any join. stampData applies LTV to bytes that are already signed.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.authentications.TSAWSTAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.sign.interoperabilidad.SignProcessListener;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.timestamp.RespuestaSolicitudToken;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.signatures.model.Certificate;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.iharder.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Permite realizar la firma electrónica de documentos en formato PDF
 */
public class PdfSign extends Sign implements Serializable {

	private static final long serialVersionUID = -4943054593609026698L;

	private static final Logger logger = LogManager
			.getLogger(PdfSign.class);
	
	/**
	 * Static and lazily created by joinPDF or stampData, so every PdfSign instance and call passes
	 * the same OCSP response cache to LtvVerify.ltv.
	 */
	static ResponseOcspCache ocspCache;

	/**
	 * Object identifier under which joinPDF attaches the time-stamp token to each signer as an
	 * unsigned attribute.
	 */
	private static final String ID_TIME_STAMP_TOKEN = "1.2.840.113549.1.9.16.2.14";

	/**
	 * Constructor para el proceso de firma digital de documentos PDF.
	 * 
	 * @param signatureParameters
	 *            Lista de parametros de firma digital, estructura de pdf
	 *            firmada, certificados
	 * @throws SignatureParametersException
	 */
	public PdfSign(ArrayList<SignatureParameters> signatureParameters)
			throws SignatureParametersException {
		super(signatureParameters);
		// The methods below cast each signature parameter entry to PdfParameters, so the entries
		// are checked against that class here.
		validateClassAndParameters(PdfParameters.class);
	}

	/**
	 * Constructor para el proceso de firma digital de documentos PDF.
	 * 
	 * @param signatureParameters
	 *            Lista de parametros de firma digital, estructura de pdf
	 *            firmada, certificados
	 * @param signProcessListener
	 *            escucha del proceso de firma (no se utiliza)
	 * @throws SignatureParametersException
	 */
	public PdfSign(ArrayList<SignatureParameters> signatureParameters,
			SignProcessListener signProcessListener)
			throws SignatureParametersException {
		// The listener argument is not kept, so construction is the same as with the one-argument
		// constructor.
		super(signatureParameters);
		validateClassAndParameters(PdfParameters.class);
	}

	private PdfReader reader = null;
	private MySignatureEvent sigEvent;

	public MySignatureEvent getSignEvent() {
		return sigEvent;
	}

	public void setSignEvent(MySignatureEvent sigEvent) {
		this.sigEvent = sigEvent;
	}

	/**
	 * Obtiene el hash del contenido segun la lista de parametros de firma.
	 * 
	 * @return Los hashes en base 64 de los documentos separados por '%'
	 * @throws SignException
	 */
	public String getHashs() throws SignException {
		// For each entry in list order, the method builds a reader and a signature stamper and
		// fills the appearance and crypto dictionary. It runs preClose to reserve the Contents
		// hole and then digests everything outside it. The appearance and output stream are stored
		// on the entry for joinPDF. The result is the Base64 digest of each document followed by
		// '%', so two documents give "h1%h2%". split("%") drops the trailing empty piece, which
		// yields exactly two hashes.
		String hashesDocuments = "";

		// Bytes reserved for the encoded CMS. joinPDF uses the same 20002 for its output buffer,
		// so the two values must stay equal.
		int csize = 20002;
		for (SignatureParameters signatureParameters : this.signatureParameters) {

			PdfParameters pdfParameters = (PdfParameters) signatureParameters;

			logger.debug("Inicio for SignatureParameters PDF Id: "
					+ pdfParameters.getId());

			ByteArrayOutputStream msT = new ByteArrayOutputStream();
			PdfReader reader = null;
			PdfStamper stp = null;
			try {

				logger.debug("Inicio crear PdfReader PDF Id: "
						+ pdfParameters.getId());
				// Source precedence: a reader already present on the parameters wins. Otherwise an
				// encrypted PDF is opened with its password, from the in-memory bytes when present
				// or else from the path returned by getSignFielName. An unencrypted PDF is opened
				// the same way without a password.
				if (signatureParameters.getReader() != null)
					reader = signatureParameters.getReader();
				else if (pdfParameters.isCypherPDF()) {
					if (pdfParameters.getBytesToSign() != null)
						reader = new PdfReader(pdfParameters.getBytesToSign(),
								pdfParameters.getPasswordPDF()
										.getBytes());
					else
						reader = new PdfReader(
								pdfParameters.getSignFielName(),
								pdfParameters.getPasswordPDF()
										.getBytes());
				} else {
					if (pdfParameters.getBytesToSign() != null)
						reader = new PdfReader(pdfParameters.getBytesToSign());
					else
						reader = new PdfReader(
								pdfParameters.getSignFielName());
				}
				logger.debug("Fin crear PdfReader PDF Id: "
						+ pdfParameters.getId());

				logger.debug("Inicio crear PdfStamper PDF Id: "
						+ pdfParameters.getId());

				// The last argument turns on append mode unless encryption is requested. In append
				// mode the signature is added as an incremental update; with encryption the
				// document is rewritten. In-memory input needs no temp file; file input gets a
				// temp file in the system temp directory named from the parameters' hashCode.
				if (pdfParameters.getBytesToSign() != null)
					stp = PdfStamper.createSignature(reader, msT, '\0', null,
							!pdfParameters.isEncryption());
				
				else {

					String tmp = System.getProperty("java.io.tmpdir")
							+ "Certifirma\\cerfi"
							+ Integer.toString(signatureParameters.hashCode())
							+ ".tmp";

					stp = PdfStamper.createSignature(reader, msT, '\0',
							new File(tmp), !pdfParameters.isEncryption());
				}

				logger.debug("Fin crear PdfStamper PDF Id: "
						+ pdfParameters.getId());

				logger.debug("PdfStamper setMoreInfo PDF Id: "
						+ pdfParameters.getId());

				// putAll lets a custom property replace an existing Info entry with the same key.
				// The merged map is then written back through setMoreInfo.
				if (pdfParameters.getPersonalProperties() != null) {
					HashMap<String, String> info = reader.getInfo();
					info.putAll(pdfParameters.getPersonalProperties());
					stp.setMoreInfo(info);
				}

				AcroFields af = stp.getAcroFields();

				// Encrypting is refused with S0718 as soon as the document has any signed field.
				if (!af.getSignatureNames().isEmpty()
						&& pdfParameters.isEncryption())

					throw new SignException(SignException.getMessage("S0718"));

				logger.debug("PdfStamper setEncryption PDF Id: "
						+ pdfParameters.getId());
				
				// The else binds to the inner if, so both branches run only when encryption is on.
				// With noAllowCopy no passwords are given and only printing is allowed. Otherwise
				// the user password serves as both user and owner password with the configured
				// permissions. Both use 128-bit standard encryption.
				if (pdfParameters.isEncryption())
					if (pdfParameters.isNoAllowCopy())
						stp.setEncryption(null, null,
								PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
					else
						stp.setEncryption(pdfParameters.getUserPassword()
								.getBytes(), pdfParameters.getUserPassword()
								.getBytes(), pdfParameters.getPermissions(), PdfWriter.STANDARD_ENCRYPTION_128);

			} catch (DocumentException e) {

				throw new SignException(SignException.getMessage("S0701"));

			} catch (IOException e1) {

				throw new SignException(SignException.getMessage("S0700"));
			}

			logger.debug("PdfStamper getSignatureAppearance PDF Id: "
					+ pdfParameters.getId());
			PdfSignatureAppearance sap = stp.getSignatureAppearance();

			logger.debug("PdfSignatureAppearance setSignDate PDF Id: "
					+ pdfParameters.getId());
			// Read once here and copied into the dictionary date at 293, so the appearance and the
			// signature dictionary carry the same instant.
			sap.setSignDate(Calendar.getInstance());

			logger.debug("PdfSignatureAppearance setReason PDF Id: "
					+ pdfParameters.getId());
			sap.setReason(pdfParameters.getSignReason());

			logger.debug("PdfSignatureAppearance setLocation PDF Id: "
					+ pdfParameters.getId());
			sap.setLocation(pdfParameters.getSignLocation());

			logger.debug("PdfSignatureAppearance setCertificate PDF Id: "
					+ pdfParameters.getId());
			sap.setCertificate(pdfParameters.getCertificateConf()
					.getCertificateX509());

			logger.debug("PdfSignatureAppearance setImageSettingList PDF Id: "
					+ pdfParameters.getId());
			// With PDF-by-parts and exactly one image setting, the signature goes into the
			// existing field named by that setting. The same condition is passed to
			// applyImageSettings as fieldChosen, so it does not place a new rectangle.
			if (pdfParameters.getImageSettingList() != null
					&& pdfParameters.getImageSettingList().size() == 1
					&& pdfParameters.isPdfByParts()) {
				sap.setVisibleSignature(pdfParameters.getImageSettingList()
						.get(0).getSignFielName());

				sap.setSignatureGraphic(pdfParameters.getImageSettingList()
						.get(0).getImage());
				sap.setLayer2Text(pdfParameters.getImageSettingList().get(0)
						.getContentSignature());
				sap.setAcro6Layers(pdfParameters.getImageSettingList().get(0)
						.isImageValidation());
				sap.setRenderingMode(pdfParameters.getImageSettingList().get(0)
						.getRenderingSignature());
			}

			if (pdfParameters.isSignVisible())
				try {
					applyImageSettings(stp, sap, pdfParameters.getImageSettingList(),
							pdfParameters.isPdfByParts() && pdfParameters.getImageSettingList().size() == 1);
				} catch (DocumentException e) {
					throw new SignException(SignException.getMessage("S0703") + " " + e.getMessage());
				}

			logger.debug("PdfSignatureAppearance setCertificationLevel PDF Id: "
					+ pdfParameters.getId());
			// The same value is compared with 1 in joinPDF to decide whether LTV is applied.
			sap.setCertificationLevel(pdfParameters.getPdfSignTypeConstants());

			logger.debug("PdfSignature PDF Signature Container Id: "
					+ pdfParameters.getId());
			PdfSignature dic;
			
			// The exact, case-sensitive name "SHA-256" selects Adobe.PPKLite with
			// adbe.pkcs7.detached. Any other name, including "sha-256", selects Adobe.PPKMS with
			// adbe.pkcs7.sha1. signData passes the matching flag to PKCS7Parameters.
			if (pdfParameters.getHashAlgorithm().equals("SHA-256"))
				dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			else			
				dic = new PdfSignature(PdfName.ADOBE_PPKMS, PdfName.ADBE_PKCS7_SHA1);

			dic.setDate(new PdfDate(sap.getSignDate()));

			if (sap.getReason() != null) {
				dic.setReason(sap.getReason());
			}
			if (sap.getLocation() != null) {
				dic.setLocation(sap.getLocation());
			}

			logger.debug("PdfSignature dicBiometricData PDF Id: "
					+ pdfParameters.getId());
			// Biometric entries and metadata entries share one dictionary but keep separate
			// counters starting at 1. Two biometric entries and one metadata entry give
			// BiometricData1, BiometricData2 and Metadata1. Both lists are iterated directly, so
			// neither may be null.
			PdfDictionary dicMetadata;
			int i = 1;
			dicMetadata = new PdfDictionary();
			for (byte[] biometricData : pdfParameters.getBiometricData()) {
				dicMetadata.put(new PdfName("BiometricData" + i), new PdfString(
						biometricData));
				i++;
			}
			
			logger.debug("PdfSignature dicMetadata PDF Id: "
					+ pdfParameters.getId());
			i = 1;
			for (byte[] metadata : pdfParameters.getMetadata()) {
				dicMetadata.put(new PdfName("Metadata" + i), new PdfString(
						metadata));
				i++;
			}

			// The custom sub-dictionary is added only when at least one entry was written.
			if (dicMetadata.getKeys().size() > 0)
				dic.put(new PdfName("ElectronicSignatureGarribex"),
						dicMetadata);

			logger.debug("PdfSignatureAppearance setPdfSignature Dictionary PDF Id: "
					+ pdfParameters.getId());
			sap.setCryptoDictionary(dic);

			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// The Contents value is written as hex, two characters per byte plus the two
			// delimiters: 20002 * 2 + 2 = 40006.
			exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
			try {

				logger.debug("PdfSignatureAppearance inicio preClose PDF Id: "
						+ pdfParameters.getId());
				
				// preClose writes the whole document except the Contents hole. After this the
				// range stream exists, and the appearance can only be completed later by
				// close(dic) in joinPDF.
				sap.preClose(exc);

				logger.debug("PdfSignatureAppearance fin preClose PDF Id: "
						+ pdfParameters.getId());

			} catch (IOException e) {
				throw new SignException(SignException.getMessage("S0702"));
			} catch (DocumentException e) {
				throw new SignException(
						SignException.getMessage("S0703") + " "
								+ e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new SignException(
						SignException.getMessage("S0703") + " "
								+ e.getMessage());
			}

			logger.debug("PdfParameters setSap PDF Id: "
					+ pdfParameters.getId());
			// Keeping the appearance and its output stream on the entry lets joinPDF finish this
			// same document in a later call.
			pdfParameters.getPdfParametersSignature().setSap(sap);
			pdfParameters.getPdfParametersSignature().setOut(msT);

			long startTime = System.currentTimeMillis();
			logger.debug("inicio calculo hash PDF Id: " + pdfParameters.getId());
			MessageDigest sha = null;
			try {
				// The configured name goes straight to MessageDigest; a name the JDK does not know
				// gives S0704.
				sha = MessageDigest.getInstance(pdfParameters
						.getHashAlgorithm());
			} catch (NoSuchAlgorithmException e) {
				throw new SignException(
						SignException.getMessage("S0704"));
			}

			try {
				// The range stream yields the bytes on both sides of the reserved Contents hole,
				// which are exactly what the signature covers.
				InputStream s = sap.getRangeStream();
				int read = 0;
				byte[] buff = new byte[8192];
				while ((read = s.read(buff, 0, buff.length)) > 0) {
					sha.update(buff, 0, read);
				}
				s.close();
				// close has no effect on a ByteArrayOutputStream, so the stored stream still
				// receives the final bytes when joinPDF closes the appearance.
				msT.close();

			} catch (IOException e) {
				throw new SignException(
						SignException.getMessage("S0705") + " "
								+ e.getMessage());
			}

			long estimatedTime = System.currentTimeMillis() - startTime;

			logger.debug("fin calculo hash PDF Id: " + pdfParameters.getId()
					+ ", TIEMPO HASH: " + estimatedTime);

			// The raw digest is Base64-encoded here, not a CMS structure; signData decodes it back
			// to bytes.
			hashesDocuments += Base64.encodeBytes(sha.digest()) + "%";
		}

		return hashesDocuments;
	}

	/**
	 * Permite unir las firmas almacenadas en la lista de parametros de firma en
	 * los documentos de dichos parametros
	 * 
	 * @param base64Signatures
	 *            Firmas separadas por '%' en base 64
	 * @return El documento base convertido en un objeto con los datos
	 *         resultado (el documento firmado), mensajes de error en caso de
	 *         existir una exepcion y la información proporcionada para firma
	 * @throws SignException
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	public List<ProcessResponseSign> joinPDFSignatures(String base64Signatures)
			throws SignException, CertificateException,
			OperatorCreationException {

		logger.debug("Inicio joinSignatures con parametros");

		// Signatures pair with entries by position, in the order getHashs produced the digests.
		// "a%b%" gives two pieces, and any other count than the number of entries is rejected with
		// S0714.
		String[] signatures = base64Signatures.split("%");

		if (signatures.length != signatureParameters.size())
			throw new SignException(SignException.getMessage("S0714"));

		int i = 0;
		for (SignatureParameters signatureParameters : this.signatureParameters) {
			PdfParameters pdfParameters = (PdfParameters) signatureParameters;

			logger.debug("Inicio joinSignatures for con parametros PDF Id: "
					+ pdfParameters.getId());

			byte[] cms = null;
			try {
				// A piece that is not valid Base64 stores an S0718 message and no signature on its
				// entry, and joinPDF later reports that entry as failed.
				cms = Base64.decode(signatures[i]);
			} catch (IOException e1) {

				MessageResponse message = new MessageResponse();
				message.setCodigo("S0718");
				message.setMensaje(SignException.getMessage("S0718"));
				message.setTrace(SignException.getStackTrace(e1));

				pdfParameters.getPdfParametersSignature().setMessage(message);

				// The index advances before continue so that later pieces stay aligned with their
				// entries.
				i++;
				continue;
			}

			pdfParameters.getPdfParametersSignature().setSignature(cms);

			i++;

			logger.debug("Fin for joinSignatures con parametros PDF Id: "
					+ pdfParameters.getId());
		}

		return joinPDF();

	}

	/**
	 * Une en los documentos las firmas obtenidas de cada uno de los parametros
	 * de firma digital
	 * 
	 * @return Objeto con los datos de respuesta de la firma de los documentos
	 *         en los parametros de firma
	 * @throws SignException
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	public List<ProcessResponseSign> joinPDFSignatures() throws SignException,
			CertificateException, OperatorCreationException {

		logger.debug("Inicio joinSignatures sin parametros");

		for (SignatureParameters signatureParameters : this.signatureParameters) {

			PdfParameters pdfParameters = (PdfParameters) signatureParameters;

			logger.debug("Inicio for joinSignatures sin parametros PDF Id: "
					+ pdfParameters.getId());

			byte[] cms = null;
			// Uses the signed-hash response stored on each entry by the caller; only code 200 is
			// treated as success.
			if (signatureParameters.getHahsSigned().getCode() == 200) {
				try {
					cms = Base64.decode(signatureParameters.getHahsSigned()
							.getData());
				} catch (IOException e) {

					MessageResponse message = new MessageResponse();
					message.setCodigo("S0718");
					message.setMensaje(SignException.getMessage("S0718"));
					message.setTrace(SignException.getStackTrace(e));

					pdfParameters.getPdfParametersSignature().setMessage(
							message);

					continue;

				}
			} else {

				MessageResponse message = new MessageResponse();
				// On any other code the message is built from the response's title and data, and
				// the null signature stored at 510 makes joinPDF report this entry with that
				// message.
				message.setCodigo(String.valueOf(signatureParameters
						.getHahsSigned().getCode()));
				message.setMensaje(signatureParameters.getHahsSigned()
						.getTitle()
						+ " "
						+ signatureParameters.getHahsSigned().getData());

				pdfParameters.getPdfParametersSignature().setMessage(message);

			}

			pdfParameters.getPdfParametersSignature().setSignature(cms);

			logger.debug("Fin for joinSignatures sin parametros PDF Id: "
					+ pdfParameters.getId());
		}

		return joinPDF();
	}

	/**
	 * Realiza el join con las firmas de cada parametro de firma
	 * 
	 * @return El documento base convertido en un objeto con los datos
	 *         resultado (el documento firmado), mensajes de error en caso de
	 *         existir una exepcion y la información proporcionada para firma
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	private List<ProcessResponseSign> joinPDF() throws CertificateException,
			OperatorCreationException {

		// Turns each prepared entry into exactly one ProcessResponseSign, in entry order. An entry
		// fails with its stored message when it has no signature or already carries a message.
		// Otherwise the signature is optionally verified and time-stamped, written into the
		// reserved Contents hole, and the final bytes either go through LTV or become the
		// successful result. Errors are caught per entry, so one failing document does not stop
		// the others.
		logger.debug("Inicio join");

		if (ocspCache == null)
			ocspCache = new ResponseOcspCache();

		ResponseTimeStamp resp = null;
		List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();

		int csize = 20002;
		signatureLoop:
		for (SignatureParameters signatureParameters : this.signatureParameters) {

			logger.debug("Inicio for joinPDF Id: "
					+ signatureParameters.getId());

			ProcessResponseSign processResponse = new ProcessResponseSign();
			PdfParameters pdfParameters = (PdfParameters) signatureParameters;

			// This path expects a message to have been stored whenever no signature was, as
			// signData and joinPDFSignatures do, because the message text and trace are read here.
			if (pdfParameters.getPdfParametersSignature().getSignature() == null) {

				MessageResponse messageResponse = new MessageResponse();
				processResponse.setId(pdfParameters.getId());
				processResponse.setExito(false);
				messageResponse.setCodigo("S0711");
				messageResponse.setMensaje(SignException
						.getMessage("S0711")
						+ " "
						+ pdfParameters.getPdfParametersSignature()
								.getMessage().getMensaje());
				messageResponse.setTrace(pdfParameters
						.getPdfParametersSignature().getMessage().getTrace());
				processResponse.addMessage(messageResponse);

				respuesta.add(processResponse);
			} else {

				logger.debug("for VerifyDocument joinPDF Id: "
						+ signatureParameters.getId());

				if (pdfParameters.isVerifyDocument()) {

					// The password given for verification is the original PDF password when the
					// input was encrypted. Otherwise it is the user password set for the new
					// encryption. A non-empty result list marks the entry as failed.
					List<MessageResponse> messageVerify = PdfSignVerify
							.verifyPDF(pdfParameters.getId(),
									pdfParameters.getPdfParametersSignature()
											.getSignature(), pdfParameters
											.getPdfParametersSignature()
											.getSap(), pdfParameters
											.getRevocationVerify(),
									pdfParameters.isCypherPDF()
											|| pdfParameters.isEncryption(),
									pdfParameters.isCypherPDF() ? pdfParameters
											.getPasswordPDF() : pdfParameters
											.getUserPassword());

					if (!messageVerify.isEmpty()) {

						processResponse.setId(pdfParameters.getId());
						processResponse.setExito(false);
						processResponse.getMessageResponse().addAll(
								messageVerify);

						respuesta.add(processResponse);
						continue;

					} else {

						// Signer data is read from the static map on PdfSignVerify that verifyPDF
						// fills, and each signer's certificate is passed in turn to
						// setSignCertificates.
						LinkedHashMap<String, Certificate> signersPDF = PdfSignVerify.signers;

						for (String key : signersPDF.keySet()) {

							processResponse.setSignCertificates(signersPDF
									.get(key).getCertificate());
						}
					}

				}

				// A null message means no earlier step failed for this entry.
				if (pdfParameters.getPdfParametersSignature().getMessage() == null) {

					PdfSignatureAppearance sap = pdfParameters
							.getPdfParametersSignature().getSap();

					PdfDictionary dic = new PdfDictionary();

					// The buffer is zero-filled and exactly csize bytes, the size reserved by
					// preClose, so the signature is copied to its start and the zeros pad the rest
					// of the hole.
					byte[] outc = new byte[csize];

					logger.debug("for isTimeStamp joiPDF Id: "
							+ signatureParameters.getId());

					// For each signer in the CMS, the signature value is time-stamped and the
					// token attached as an unsigned attribute, then the CMS is rebuilt with the
					// new signer infos.
					if (pdfParameters.isTimestamp()) {

						CMSSignedData sd = null;
						try {
							sd = new CMSSignedData(pdfParameters
									.getPdfParametersSignature().getSignature());
						} catch (CMSException e) {

							respuesta.add(ProcessResponseSign.getBadProcessResponse("S0706", e));
							continue;

						}

						Iterator<SignerInformation> signerIterator;

						ArrayList<SignerInformation> newSigners = new ArrayList<SignerInformation>();

						for (signerIterator = sd.getSignerInfos().getSigners()
								.iterator(); signerIterator.hasNext();) {

							SignerInformation si = signerIterator.next();
							byte[] signedDigest = si.getSignature();

							byte[] encoded = null;

							boolean error = false;

							logger.debug("for isTimeStamp is instanceof TSAWSTAuthentication joinPDF Id: "
									+ signatureParameters.getId());

							// Two time-stamp paths: WST authentication returns a code and raw
							// token, where only T0000 counts as success. Any other authentication
							// returns a TSR response whose token and time are both used.
							if (pdfParameters.getTsaProperties()
									.getAuthentication() instanceof TSAWSTAuthentication) {

								try {
									// The token is requested over this signer's signature value.
									// It is set on the entry's shared TSA properties before each
									// request.
									pdfParameters.getTsaProperties()
											.setBytesToStamp(signedDigest, false);

									TimeStampObject timeStamper = new TimeStampObject(
											pdfParameters.getTsaProperties());

									RespuestaSolicitudToken respuestaSolicitud = timeStamper
											.getStampWSTimeStamp();

									if (respuestaSolicitud.getCodigo().equals(
											"T0000")) {

										encoded = respuestaSolicitud
												.getEstampa();

									} else {

										MessageResponse messageResponse = new MessageResponse();
										processResponse.setId(pdfParameters
												.getId());
										processResponse.setExito(false);
										messageResponse
												.setCodigo(respuestaSolicitud
														.getCodigo());
										messageResponse
												.setMensaje(SignException
														.getMessage("ST115")
														+ " "
														+ respuestaSolicitud
																.getMensaje());
										processResponse
												.addMessage(messageResponse);

										respuesta.add(processResponse);

										error = true;
									}

								} catch (MalformedURLException e) {

									MessageResponse messageResponse = new MessageResponse();
									processResponse.setId(pdfParameters
											.getId());
									processResponse.setExito(false);
									messageResponse.setCodigo("ST116");
									messageResponse
											.setMensaje(SignException
													.getMessage("ST116")
													+ " "
													+ e.getMessage());
									messageResponse
											.setTrace(SignException
													.getStackTrace(e));
									processResponse
											.addMessage(messageResponse);

									respuesta.add(processResponse);

									error = true;

								} catch (Exception e) {

									MessageResponse messageResponse = new MessageResponse();
									processResponse.setId(pdfParameters
											.getId());
									processResponse.setExito(false);
									messageResponse.setCodigo("ST115");
									messageResponse
											.setMensaje(SignException
													.getMessage("ST115")
													+ " "
													+ e.getMessage());
									messageResponse
											.setTrace(SignException
													.getStackTrace(e));
									processResponse
											.addMessage(messageResponse);

									respuesta.add(processResponse);

									error = true;

								}

								// continue signatureLoop abandons the whole document, not only
								// this signer, because its failed response has already been added.
								if (error)
									continue signatureLoop;

							} else {

								long startTime = System.currentTimeMillis();

								try {
									pdfParameters.getTsaProperties()
											.setBytesToStamp(signedDigest, false);

									TimeStampObject timeStamper = new TimeStampObject(
											pdfParameters.getTsaProperties());

									resp = timeStamper.stampObject();

								} catch (KronosException e) {

									MessageResponse messageResponse = new MessageResponse();
									processResponse.setId(pdfParameters
											.getId());
									processResponse.setExito(false);
									messageResponse.setCodigo("S0707");
									messageResponse
											.setMensaje(SignException
													.getMessage("S0707")
													+ " "
													+ e.getMessage());
									messageResponse
											.setTrace(SignException
													.getStackTrace(e));
									processResponse
											.addMessage(messageResponse);

									respuesta.add(processResponse);

									error = true;

								} finally {

									long estimatedTime = System
											.currentTimeMillis() - startTime;
									logger.debug("for end isTimeStamp is not instanceof TSAWSTAuthentication tiempo: "
											+ estimatedTime
											+ ", PDF Id: "
											+ signatureParameters.getId());
								}

								if (error)
									continue signatureLoop;

								// resp is method-level, so it still holds this stamp when the
								// non-LTV branch reads its time at 942.
								encoded = resp.getResponseTSR()
										.getTSRstampToken();

								processResponse.setTimeStamp(resp
										.getResponseTSR().getTimeStamp());

							}

							ASN1Encodable obj = null;
							try {
								obj = new ASN1InputStream(encoded)
										.readObject();
							} catch (IOException e) {

								respuesta.add(ProcessResponseSign.getBadProcessResponse("S0708", e));
								continue signatureLoop;

							}

							// The table holds only the time-stamp attribute, and
							// replaceUnsignedAttributes substitutes it for whatever unsigned
							// attributes the signer had.
							DERSet derSet = new DERSet(obj);
							Hashtable<String, Attribute> ht = new Hashtable<String, Attribute>();
							Attribute unsignAtt = new Attribute(new ASN1ObjectIdentifier(
									ID_TIME_STAMP_TOKEN), derSet);
							ht.put(ID_TIME_STAMP_TOKEN, unsignAtt);

							AttributeTable unsignedAtts = new AttributeTable(ht);

							newSigners.add(SignerInformation
									.replaceUnsignedAttributes(si, unsignedAtts));
						}

						SignerInformationStore newSignerInformationStore = new SignerInformationStore(
								newSigners);

						// replaceSigners keeps the original content and certificates of the CMS
						// and swaps in the updated signer infos.
						CMSSignedData newSd = CMSSignedData.replaceSigners(sd,
								newSignerInformationStore);

						try {

							// The encoded CMS, now larger by the tokens, must still fit in the
							// csize bytes reserved by getHashs.
							System.arraycopy(newSd.getEncoded(), 0, outc, 0,
									newSd.getEncoded().length);

						} catch (IOException e) {

							respuesta.add(ProcessResponseSign.getBadProcessResponse("S0709", e));
							continue;

						}

					} else {

						System.arraycopy(pdfParameters
								.getPdfParametersSignature().getSignature(), 0,
								outc, 0, pdfParameters
										.getPdfParametersSignature()
										.getSignature().length);
					}

					// Hex writing matches the hex placeholder reserved in preClose (40006
					// characters for 20002 bytes).
					dic.put(PdfName.CONTENTS, new PdfString(outc)
							.setHexWriting(true));

					try {

						logger.debug("for inicio close SAP joinPDF Id: "
								+ pdfParameters.getId());

						// close fills the Contents hole and finishes writing the document into the
						// output stream stored by getHashs.
						sap.close(dic);

						logger.debug("for fin close SAP PDF Id: "
								+ pdfParameters.getId());

					} catch (IOException e) {

						respuesta.add(ProcessResponseSign.getBadProcessResponse("S0710", e));
						continue;

					} catch (DocumentException e) {

						respuesta.add(ProcessResponseSign.getBadProcessResponse("S0710", e));
						continue;

					}

					InputStream decodedInput = new ByteArrayInputStream(
							pdfParameters.getPdfParametersSignature().getOut()
									.toByteArray());

					byte[] byFileData = null;

					try {

						// On a ByteArrayInputStream, available() is the number of unread bytes, so
						// this single read copies the whole signed document.
						byFileData = new byte[decodedInput.available()];
						decodedInput.read(byFileData, 0, decodedInput
								.available());
						decodedInput.close();

					} catch (IOException e) {

						respuesta.add(ProcessResponseSign.getBadProcessResponse("S0711", e));
						continue;

					}

					// LTV runs only when requested and the certification level is not 1.
					// LtvVerify.ltv builds this entry's response itself. TSA certificates are used
					// when present and non-empty, otherwise the X509 list. A password is passed
					// only when the document was encrypted here.
					if (pdfParameters.isLtvValidation()
							&& pdfParameters.getPdfSignTypeConstants() != 1) {

						logger.debug("for inicio LTV joinPDF Id: "
								+ pdfParameters.getId());

						if(pdfParameters.isEncryption()){
							if(pdfParameters.getLtvTsaCertificates() != null && !pdfParameters.getLtvTsaCertificates().equals("")) {
								respuesta.add(LtvVerify.ltv(pdfParameters.getId(),
										byFileData,
										pdfParameters.getLtvTsaCertificates(),
										pdfParameters.getLtvTsaProperties(),
										pdfParameters.getRevocationVerify(), ocspCache, pdfParameters.getUserPassword()));
							} else {
								respuesta.add(LtvVerify.ltv(pdfParameters.getId(),
										byFileData,
										pdfParameters.getLtvX509Certificates(),
										pdfParameters.getLtvTsaProperties(),
										pdfParameters.getRevocationVerify(), ocspCache, pdfParameters.getUserPassword()));
							}
						} else {
							if(pdfParameters.getLtvTsaCertificates() != null && !pdfParameters.getLtvTsaCertificates().equals("")) {
								respuesta.add(LtvVerify.ltv(pdfParameters.getId(),
										byFileData,
										pdfParameters.getLtvTsaCertificates(),
										pdfParameters.getLtvTsaProperties(),
										pdfParameters.getRevocationVerify(), ocspCache, null));
							} else {
								respuesta.add(LtvVerify.ltv(pdfParameters.getId(),
										byFileData,
										pdfParameters.getLtvX509Certificates(),
										pdfParameters.getLtvTsaProperties(),
										pdfParameters.getRevocationVerify(), ocspCache, null));
							}
						}
						
						logger.debug("for fin LTV joinPDF Id: "
								+ pdfParameters.getId());

					} else {

						logger.debug("for sin LTV joinPDF Id: "
								+ pdfParameters.getId());

						// Only the TSR path has a response to read the stamp time from; both paths
						// mark the result as time-stamped.
						if (pdfParameters.isTimestamp()) {
							// Con un servicio WSTS no hay respuesta TSR de la
							// cual tomar el timeStamp
							if (!(pdfParameters.getTsaProperties()
									.getAuthentication() instanceof TSAWSTAuthentication))
								processResponse
										.setTimeStamp(resp.getResponseTSR()
												.getTimeStamp());
							processResponse.setTimeStamped(true);

						}

						processResponse.setId(pdfParameters.getId());
						processResponse.setExito(true);
						processResponse.setResultado(byFileData);
						respuesta.add(processResponse);
					}

					logger.debug("Fin for joinPDF Id: "
							+ signatureParameters.getId());

				} else {
					// Reports the message stored by an earlier step, with no time stamp.
					processResponse.setExito(false);
					processResponse.setId(pdfParameters.getId());
					processResponse.addMessage(pdfParameters
							.getPdfParametersSignature().getMessage());
					processResponse.setTimeStamp(null);
					respuesta.add(processResponse);
				}

			}
		}
		
		return respuesta;
	}

	/**
	 * Genera la firma digital de los documentos de los parametros de firma.
	 * 
	 * @return Objeto con los datos de respuesta de la firma de los documentos
	 *         en los parametros de firma
	 * @throws SignException
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 */
	@Override
	public List<ProcessResponseSign> signData() throws SignException,
			CertificateException, OperatorCreationException {

		// Full internal flow: digest every document, wrap each digest in PKCS7 parameters, sign
		// the batch with the PKCS7 hash signer, store each signature or error on its entry, then
		// let joinPDF build the documents and responses.
		logger.debug("Inicio");

		logger.debug("Inicio Calculo hashes documentos");

		// "h1%h2%" splits into two hashes; a count other than the number of entries is rejected
		// with S0714.
		String[] hashs = getHashs().split("%");

		logger.debug("Fin Calculo hashes documentos");

		if (hashs.length != signatureParameters.size())
			throw new SignException(SignException.getMessage("S0714"));

		ArrayList<SignatureParameters> list = new ArrayList<SignatureParameters>();
		// the PDF parameters whose PKCS7 parameters are in list, in the same order
		ArrayList<PdfParameters> listPdf = new ArrayList<PdfParameters>();

		MessageResponse message = new MessageResponse();
		for (int i = 0; i < signatureParameters.size(); i++) {

			PdfParameters pdfParameters = (PdfParameters) signatureParameters
					.get(i);
			// A new message per entry, so a failure recorded on one entry cannot be overwritten by
			// a later one.
			message = new MessageResponse();

			logger.debug("Inicio for crear PKCS7Parameters PDF Id: "
					+ pdfParameters.getId());

			byte[] cms = null;
			try {
				cms = Base64.decode(hashs[i]);
			} catch (IOException e) {

				message.setCodigo("S0712");
				message.setMensaje(SignException.getMessage("S0712"));
				message.setTrace(SignException.getStackTrace(e));

				pdfParameters.getPdfParametersSignature().setMessage(message);

				continue;

			}

			try {

				// The last argument is true for any algorithm other than "SHA-256", matching the
				// adbe.pkcs7.sha1 dictionary chosen at 288.
				PKCS7Parameters signParameters = new PKCS7Parameters(cms,
						pdfParameters.getRevocationVerify(),
						pdfParameters.getCertificateConf(),
						pdfParameters.getCertiTokenConf(), 
						!"SHA-256".equals(pdfParameters.getHashAlgorithm()));
				
				signParameters.setVerifyDocument(pdfParameters
						.isVerifyDocument());
				signParameters.setId(pdfParameters.getId());
				signParameters.setHashAlgorithm(pdfParameters.getHashAlgorithm());

				list.add(signParameters);
				listPdf.add(pdfParameters);
			} catch (VerifyCertificateException vce) {

				message.setCodigo("S0713");
				message.setMensaje(SignException.getMessage("S0713") + " "
						+ vce.getMessage());
				message.setTrace(SignException.getStackTrace(vce));

				pdfParameters.getPdfParametersSignature().setMessage(message);
				continue;

			} catch (VerifyCertificatesInitException vcie) {

				message.setCodigo("S0713");
				message.setMensaje(SignException.getMessage("S0713") + " "
						+ vcie.getMessage());
				message.setTrace(SignException.getStackTrace(vcie));

				pdfParameters.getPdfParametersSignature().setMessage(message);
				continue;

			}

			logger.debug("Fin for crear PKCS7Parameters PDF Id: "
					+ pdfParameters.getId());
		}

		// The entries are signed as a batch through the PKCS7 hash signer. The i index below lets
		// an exception be attributed to the entries not yet processed.
		Sign signer = null;
		List<ProcessResponseSign> prs;
		int i = 0;
		try {

			logger.debug("Crear objeto PKCS7Sign");

			signer = SignFactory.getSigner(SignFactory.PKCS7Hash, list);

			logger.debug("Inicio PKCS7Sign.signData()");

			prs = signer.signData();

			logger.debug("Fin PKCS7Sign.signData()");

			// prs is read by the same index as listPdf, so the signer's results must come back in
			// the order of list.
			for (i = 0; i < listPdf.size(); i++) {

				PdfParameters pdfParameters = listPdf.get(i);

				logger.debug("Inicio procesar respuesta PKCS7Sign.signData() PDF Id: "
						+ pdfParameters.getId());

				if (prs.get(i).isExito()) {
					pdfParameters.getPdfParametersSignature().setSignature(
							prs.get(i).getResultado());
				} else {
					// Only the first message of a failed result is kept on the entry.
					pdfParameters.getPdfParametersSignature().setMessage(
							(prs.get(i).getMessageResponse().get(0)));
				}

				logger.debug("Fin procesar respuesta PKCS7Sign.signData() PDF Id: "
						+ pdfParameters.getId());
			}

		} catch (Exception e) {

			// Entries already processed keep their result. For example, if signer.signData throws,
			// i is still 0 and all entries get this S0713 message; if processing fails at entry 2
			// of 3, entries 2 and 3 get it.
			message = new MessageResponse();
			message.setCodigo("S0713");
			message.setMensaje(SignException.getMessage("S0713") + " "
					+ e.getMessage());
			message.setTrace(SignException.getStackTrace(e));

			for (; i < listPdf.size(); i++)
				listPdf.get(i).getPdfParametersSignature().setMessage(message);

		}

		logger.debug("Return joinPDF()");

		// joinPDF runs even when every entry failed, turning the stored messages into failure
		// responses.
		return joinPDF();
	}

	/**
	 * Aplica el proceso LTV a los documentos de los parametros de firma
	 * @return objeto con los datos de respuesta de la firma de los documentos
	 *         en los parametros de firma
	 * @throws SignException
	 */
	public List<ProcessResponseSign> stampData() throws SignException {

		// Applies LTV to already signed bytes, one response per entry in order. Opening each
		// document first means that a document that cannot be read ends the whole call with S0700
		// or S0701, and no responses are returned.
		logger.debug("Inicio");

		List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();

		if (ocspCache == null)
			ocspCache = new ResponseOcspCache();

		try {

			for (SignatureParameters signatureParameters : this.signatureParameters) {

				PdfParameters pdfParameters = (PdfParameters) signatureParameters;

				logger.debug("Inicio for SignatureParameters PDF Id: "
						+ pdfParameters.getId());

				ByteArrayOutputStream msT = new ByteArrayOutputStream();
				PdfReader reader = null;
				PdfStamper stp = null;

				reader = new PdfReader(pdfParameters.getBytesToSign());

				stp = PdfStamper.createSignature(reader, msT, '\0', null,
						!pdfParameters.isEncryption());

				stp.getAcroFields();
				stp.getSignatureAppearance();

				// LTV works on the original bytes with the TSA certificates and no password; the
				// final true argument selects this stamping mode of LtvVerify.ltv.
				respuesta.add(LtvVerify.ltv(pdfParameters.getId(),
						pdfParameters.getBytesToSign(),
						pdfParameters.getLtvTsaCertificates(),
						pdfParameters.getLtvTsaProperties(),
						pdfParameters.getRevocationVerify(), ocspCache, null, true));


				logger.debug("Fin for SignatureParameters PDF Id: "
						+ pdfParameters.getId());
			}


		} catch (DocumentException e) {

			throw new SignException(SignException.getMessage("S0701"));

		} catch (IOException e1) {

			throw new SignException(SignException.getMessage("S0700"));
		}

		logger.debug("Return respuesta");

		return respuesta;

	}

	/**
	 * Configura la firma visible: la primera pagina de la primera configuracion es el widget de la
	 * firma; las demas paginas reciben una anotacion con la misma apariencia, en la misma revision.
	 * Con fieldChosen la firma ya usa un campo existente del documento.
	 */
	private static void applyImageSettings(PdfStamper stp, PdfSignatureAppearance sap, List<ImageSettings> list,
			boolean fieldChosen) throws DocumentException {
		// app stays null until the first page is handled, so only the first page of the first
		// setting configures the signature widget. Each later page, in that setting or the next,
		// gets a stamp annotation that reuses the captured appearance. For example, one setting
		// with pages {1, 3} gives the widget on page 1 and a stamp on page 3.
		PdfTemplate app = null;
		for (ImageSettings is : list) {
			// A non-empty page array wins; otherwise the single page number is used.
			int[] pages = is.getSignPages() != null && is.getSignPages().length > 0 ? is.getSignPages()
					: new int[] { is.getSignPage() };
			for (int page : pages) {
				if (app == null) {
					if (!fieldChosen)
						sap.setVisibleSignature(is.getRectangle(), page, is.getSignFielName());
					Image image = is.getImage();
					if (image != null)
						sap.setSignatureGraphic(image);
					sap.setLayer2Text(is.getContentSignature());
					sap.setAcro6Layers(is.isImageValidation());
					// For example, GRAPHIC or GRAPHIC_AND_DESCRIPTION with no image, or
					// NAME_AND_DESCRIPTION with no certificate, falls back to DESCRIPTION.
					PdfSignatureAppearance.RenderingMode mode = is.getRenderingSignature();
					// Sin certificado no hay nombre que mostrar, y sin imagen no hay grafico.
					if (mode == PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION ? sap.getCertificate() == null
							: mode != PdfSignatureAppearance.RenderingMode.DESCRIPTION && image == null)
						mode = PdfSignatureAppearance.RenderingMode.DESCRIPTION;
					sap.setRenderingMode(mode);
					// The appearance template is built only after the rendering mode and contents
					// are set, so the later stamps copy the final look.
					app = sap.getAppearance();
					continue;
				}
				// Each stamp gets its own copy of that setting's rectangle, placed on the given
				// page in the same revision as the signature.
				PdfAnnotation stamp = PdfAnnotation.createStamp(stp.getWriter(), new Rectangle(is.getRectangle()), null, "Firma");
				// Marked printable, locked and read-only so the copies print with the document and
				// cannot be moved or edited.
				stamp.setFlags(PdfAnnotation.FLAGS_PRINT | PdfAnnotation.FLAGS_LOCKED | PdfAnnotation.FLAGS_READONLY);
				stamp.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
				stp.addAnnotation(stamp, page);
			}
		}
	}

	@Override
	public List<ProcessResponseSign> signStream() {
		// Returns null; PDF signing goes through signData or the two-phase getHashs and
		// joinPDFSignatures calls.
		return null;
	}

	@Override
	public List<ProcessResponseSign> signStream(Boolean coSign) {
		return null;
	}

}
