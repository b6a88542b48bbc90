/*
 * Adds long-term validation data to an already signed PDF and then seals the result with a
 * document timestamp. ltv loads TSA root certificates from a folder and opens the PDF with an
 * append-mode signature stamper. It then asks iText's LtvVerification to add revocation data for
 * each signature field, using the CRL and OCSP options from the revocation settings. When a
 * verification is reported, ltv calls timestamp on the same stamper, which reserves space, sends
 * the signed byte ranges to the TSA and embeds the returned token. Failures while opening,
 * verifying, timestamping or copying come back as coded ProcessResponseSign failures rather than
 * as exceptions.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDeveloperExtension;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.CertificateUtil;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOffline;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Esta clase se encarga de añadir el LTV a un documento PDF firmado
 *
 */
public class LtvVerify {

	/**
	 * Responsable de realizar la opearacion add LTV
	 * 
	 * @param bytesToLTV
	 *            // bytes del archivo al cual se el realizara el proceso de LTV
	 * @param tsaCertificates
	 *            // Carpeta donde estan los certificados raices de la TSA
	 * @param ltvTsaProperties
	 *            // Propiedades de la TSA
	 * @param ltvRevocationVerify
	 *            //Propiedades de revocacion
	 * @param passwordPDF
	 *            // Contraseña del PDF, o null si no tiene
	 * @return retorna un obejto {@link ProcessResponseSign}
	 */
	public static ProcessResponseSign ltv(byte[] bytesToLTV, String tsaCertificates, TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify, String passwordPDF) {

		File directory = new File(tsaCertificates);
		// Only files whose names end in .cer or .crt, in any letter case, are picked as TSA root
		// certificates; other files in the folder are ignored.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".cer") || name.toLowerCase().endsWith(".crt")) {
					return true;
				} else {
					return false;
				}
			}
		};
		File[] fileList = directory.listFiles(filter);
		List<X509Certificate> tsaCertsBC = new ArrayList<X509Certificate>();

		// Each matching file is parsed as an X.509 certificate, and the whole list is handed to
		// addVerification for every signature.
		for (File file : fileList) {
			X509Certificate tsaCert = CertificateUtil.loadX509CertificateFromFile(file);
			tsaCertsBC.add(tsaCert);
		}

		ProcessResponseSign process = new ProcessResponseSign();
		MessageResponse message = new MessageResponse();

		PdfReader pdfReader = null;
		ByteArrayOutputStream outLtv = new ByteArrayOutputStream();
		PdfStamper stamper = null;
		try {
			if (passwordPDF != null) {
				pdfReader = new PdfReader(bytesToLTV, passwordPDF.getBytes());
			} else {
				pdfReader = new PdfReader(bytesToLTV);
			}
			// '\0' keeps the PDF version, a null temp file keeps the work in memory, and true
			// appends a new revision so existing signatures stay intact; the complete output is
			// only in outLtv after timestamp closes the appearance.
			stamper = PdfStamper.createSignature(pdfReader, outLtv, '\0', null, true);

		} catch (DocumentException e) {
			// S0700 marks a structural PDF error, and S0701 marks an I/O failure while reading,
			// which includes a wrong password.
			return ProcessResponseSign.getBadProcessResponse("S0700", e);
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0701", e);
		}

		LtvVerification verification = stamper.getLtvVerification();
		AcroFields acroFields = stamper.getAcroFields();
		boolean verified = false;
		// Revocation data is added per signature field, and verified keeps only the value from the
		// last field processed; with no signatures it stays false, which leads to S0717.
		for (String sigName : acroFields.getSignatureNames()) {
			CrlClient crlClient = null;
			LtvVerification.Level level = null;
			// Level selection traced: CRL alone gives Level.CRL with an offline CRL client; OCSP
			// alone gives Level.OCSP but still builds the CRL client from the same folder; both
			// flags give OCSP_OPTIONAL_CRL; neither leaves both clients and the level null.
			if (ltvRevocationVerify.isCrl()) {
				crlClient = new CrlClientOffline(ltvRevocationVerify.getCrlPathDirectory());
				level = LtvVerification.Level.CRL;
			}

			OcspClientBouncyCastle ocspClient = null;
			if (ltvRevocationVerify.isOcsp()) {
				ocspClient = new OcspClientBouncyCastle();
				crlClient = new CrlClientOffline(ltvRevocationVerify.getCrlPathDirectory());
				level = LtvVerification.Level.OCSP;
			}
			if (ltvRevocationVerify.isOcsp() && ltvRevocationVerify.isCrl()) {
				level = LtvVerification.Level.OCSP_OPTIONAL_CRL;
			}
			try {
				// WHOLE_CHAIN requests revocation data for every certificate in the signer's
				// chain, and CertificateInclusion.YES also stores those certificates in the
				// document.
				verified = verification.addVerification(sigName, tsaCertsBC, ocspClient, crlClient, LtvVerification.CertificateOption.WHOLE_CHAIN, level, LtvVerification.CertificateInclusion.YES);
			} catch (Exception e) {
				return ProcessResponseSign.getBadProcessResponse("S0715", e);
			}
		}

		// Only a reported verification continues to the document timestamp; otherwise the response
		// carries S0717 and success is never set.
		if (verified) {

			PdfSignatureAppearance signatureAppearance = stamper.getSignatureAppearance();
			try {
			
				ltvTsaProperties.setBytesToStamp(bytesToLTV,false);
				// A null field name lets iText choose the name of the new timestamp field.
				timestamp(signatureAppearance, ltvTsaProperties, null);
			} catch (Exception e) {
				return ProcessResponseSign.getBadProcessResponse("S0716", e);
			}

			// For a ByteArrayInputStream, available() equals the remaining length, so the array
			// receives the full stamped output.
			InputStream decodedInput = new ByteArrayInputStream(outLtv.toByteArray());
			byte[] byFileData = null;
			try {
				byFileData = new byte[decodedInput.available()];
				decodedInput.read(byFileData, 0, decodedInput.available());
				decodedInput.close();
			} catch (IOException e) {
				return ProcessResponseSign.getBadProcessResponse("S0711", e);
			}
			process.setExito(true);
			process.setResultado(byFileData);
			return process;

		}

		message.setCodigo("S0717");
		message.setMensaje(SignException.getMessage("S0717"));
		process.addMessage(message);

		return process;

	}

	/**
	 * Turns the pending signature appearance into an invisible RFC 3161 document timestamp on page
	 * 1. It reserves csize bytes for the token and collects every byte outside that gap from
	 * getRangeStream. Those bytes go to the TSA through TimeStampObject, and the encoded token is
	 * written zero-padded into the gap. preClose must run before getRangeStream, and close must
	 * follow; TSA errors surface as IOException.
	 */
	public static void timestamp(PdfSignatureAppearance appearance, TSAProperties tsa, String signatureName) throws IOException, DocumentException, GeneralSecurityException {
		int csize = 20002;
		appearance.addDeveloperExtension(PdfDeveloperExtension.ESIC_1_7_EXTENSIONLEVEL5);
		appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, signatureName);
		PdfSignature signature = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ETSI_RFC3161);
		signature.put(PdfName.TYPE, PdfName.DOCTIMESTAMP);
		appearance.setCryptoDictionary(signature);
		HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
		// Contents is written as a hex string inside angle brackets, so 20002 reserved bytes need
		// 20002 * 2 + 2 = 40006 characters.
		exclusions.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
		appearance.preClose(exclusions);

		InputStream rangeStream = appearance.getRangeStream();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;

		byte[] data = new byte[csize];
		// The range stream is read until end of stream; csize is reused here only as the buffer
		// length.
		while ((nRead = rangeStream.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		byte[] tsToken = null;

		try {
			tsa.setBytesToStamp(buffer.toByteArray(),false);
			TimeStampObject timeStamper = new TimeStampObject(tsa);
			ResponseTimeStamp resp = timeStamper.stampObject();
			tsToken = resp.getResponseTSR().getTSRresponseBC().getTimeStampToken().getEncoded();
		} catch (KronosException e1) {
			throw new IOException(e1.getMessage(), e1);
		}

		// A token longer than csize + 2 bytes is rejected before it is copied into the reserved
		// gap.
		if (csize + 2 < tsToken.length) {
			throw new IOException("Not enough space");
		}

		// Unused trailing bytes stay zero, so the hex string always fills exactly the 40006
		// reserved characters.
		byte[] paddedSig = new byte[csize];
		System.arraycopy(tsToken, 0, paddedSig, 0, tsToken.length);

		PdfDictionary contentsDictionary = new PdfDictionary();
		contentsDictionary.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));

		appearance.close(contentsDictionary);
	}

}
