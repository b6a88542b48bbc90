/*
 * Adds long-term validation data to signed PDFs and seals them with a document timestamp. The
 * public ltv overloads take the TSA certificates either as a list or as a directory of .cer/.crt
 * files. They check a static LocalCrlClient that all calls share, open the PDF in append mode, and
 * gather OCSP responses, CRLs and certificates into the document's DSS through addVerification.
 * They then call timestamp, which reserves space for the token, requests it from the TSA and
 * closes the appearance. Each failure returns a bad ProcessResponseSign with an S07xx code instead
 * of throwing.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.authentications.TSAWSTAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.timestamp.RespuestaSolicitudToken;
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
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LtvVerify {

	private static final Logger logger = LogManager.getLogger(LtvVerify.class);

	/**
	 * Created lazily by the first ltv call that finds it null, and reused by every later call.
	 * Only that first call's RevocationVerify decides whether CRLs come from a directory or from
	 * bytes.
	 */
	private static LocalCrlClient crlClient = null;

	private static int counter = 0;

	// CRLs de la carpeta configurada, o de los bytes cuando no hay carpeta
	private static LocalCrlClient newCrlClient(RevocationVerify ltvRevocationVerify) {
		// A null or empty directory path selects the byte source. Any other value selects the
		// directory, and the byte source is then not used.
		if (ltvRevocationVerify.getCrlPathDirectory() == null || ltvRevocationVerify.getCrlPathDirectory().equals(""))
			return new LocalCrlClient(ltvRevocationVerify.getCrlBytes());
		return new LocalCrlClient(ltvRevocationVerify.getCrlPathDirectory());
	}

	// aplicar LTV con timestamp
	public static ProcessResponseSign ltv(String id, byte[] bytesToLTV, List<X509Certificate> tsaCertsBC,
			TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify, ResponseOcspCache ocspCache,
			String passwordPDF) {

		logger.debug("Inicio PDF Id: " + id);

		// Only the first call loads CRLs here. Later calls reuse what is already loaded and reload
		// it only when it has gone stale.
		if (crlClient == null) {
			logger.debug("new CrlClientOffline() PDF Id: " + id);
			crlClient = newCrlClient(ltvRevocationVerify);
			crlClient.loadLocalCRL();
		}

		long startTime = System.currentTimeMillis();
		// esperar a que terminen de cargar las CRLs
		while (crlClient.isLoading()) {
		}

		// With no CRLs loaded the whole operation stops with S0715, even when only OCSP was
		// requested.
		if (crlClient.countCRL() < 1) {
			return ProcessResponseSign.getBadProcessResponse("S0715", new Exception("No se encontraron CRLs."));
		}

		// recargar las CRLs si la carga tiene mas de 240 minutos
		long min = Math.abs(new Date().getTime() - crlClient.getDateQuery().getTime()) / (1000 * 60);
		if (min > 240) {
			crlClient.loadLocalCRL();
			while (crlClient.isLoading()) {
			}
			if (crlClient.countCRL() < 1) {
				return ProcessResponseSign.getBadProcessResponse("S0715", new Exception("No se encontraron CRLs."));
			}
		}

		long estimatedTime = System.currentTimeMillis() - startTime;
		logger.debug("cargando CRLs , tiempo: " + estimatedTime + " PDF Id: " + id);
		
		
		ProcessResponseSign process = new ProcessResponseSign();
		process.setId(id);
		MessageResponse message = new MessageResponse();
		PdfReader pdfReader = null;
		ByteArrayOutputStream outLtv = new ByteArrayOutputStream();
		PdfStamper stp2 = null;

		logger.debug("crear pdfReader PDF Id: " + id);
		try {
			if (passwordPDF != null) {
				pdfReader = new PdfReader(bytesToLTV, passwordPDF.getBytes());
			} else {
				pdfReader = new PdfReader(bytesToLTV);
			}
			logger.debug("crear pdfStamper PDF Id: " + id);
			// Append mode (true) keeps the existing signatures valid. '\0' keeps the original PDF
			// version. The stamper writes into outLtv, which is complete only after timestamp
			// closes the appearance.
			stp2 = PdfStamper.createSignature(pdfReader, outLtv, '\0', null, true);

		} catch (DocumentException e) {
			return ProcessResponseSign.getBadProcessResponse("S0700", e);
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0701", e);
		}

		// The verification object belongs to stp2, so the data added to it goes into the same
		// incremental update as the timestamp below.
		LtvVerification v = stp2.getLtvVerification();
		
		logger.debug("getAcroFields PDF Id: " + id);
		AcroFields af = stp2.getAcroFields();

		boolean bien = true;

		List<String> names = af.getSignatureNames();
		for (String sigName : names) {
			try {
				af.verifySignature(sigName);
			} catch (Exception e) {
			}
		}

		logger.debug("ltvRevocationVerify.isCrl(): " + ltvRevocationVerify.isCrl() + ", PDF Id: " + id);
		// Level mapping: CRL only gives CRL, OCSP only gives OCSP, and both give
		// OCSP_OPTIONAL_CRL. With neither, level stays null and ocspClient stays null, so
		// addVerification collects nothing and returns false, which leads to S0717.
		LtvVerification.Level level = null;
		if (ltvRevocationVerify.isCrl()) {
			level = LtvVerification.Level.CRL;
		}

		OcspClientBouncyCastle ocspClient = null;
		logger.debug("ltvRevocationVerify.isOcsp(): " + ltvRevocationVerify.isOcsp() + ", PDF Id: " + id);
		if (ltvRevocationVerify.isOcsp()) {
			ocspClient = new OcspClientBouncyCastle();
			level = LtvVerification.Level.OCSP;
		}
		if (ltvRevocationVerify.isOcsp() && ltvRevocationVerify.isCrl()) {
			level = LtvVerification.Level.OCSP_OPTIONAL_CRL;
		}

		String signame = "";
		List<String> names2 = af.getSignatureNames();
		try {
			
			// Only the last signature in the list receives validation data in this overload. A PDF
			// with no signatures makes get(-1) throw, and the catch turns that into S0716's
			// neighbour code S0715.
			signame = names2.get(names2.size() - 1);
			// When a cache is supplied, the OCSP client is wrapped by it; otherwise the bare
			// client, possibly null, is passed.
			bien = addVerification(v, af, signame, tsaCertsBC, ocspCache == null ? ocspClient : ocspCache.wrap(ocspClient), crlClient, level);

		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0715", e);
		} finally {
			logger.debug("addVerification sigName: " + signame + ", resultado bien: " + bien + ", PDF Id: " + id);
		}

		// verification
		logger.debug("addVerification resultado final bien: " + bien + ", PDF Id: " + id);

		startTime = System.currentTimeMillis();

		if (bien) {
			PdfSignatureAppearance sap2 = stp2.getSignatureAppearance();

			try {

				// timestamp replaces these bytes with the signature range stream before it
				// requests the token.
				ltvTsaProperties.setBytesToStamp(bytesToLTV, false);
				timestamp(sap2, ltvTsaProperties, null);

			} catch (Exception e1) {
				return ProcessResponseSign.getBadProcessResponse("S0716", e1);
			} finally {

				estimatedTime = System.currentTimeMillis() - startTime;
				logger.debug("fin timestamp tiempo: " + estimatedTime + ", PDF Id: " + id);
			}

			// The stamper output is copied out only after timestamp has closed the appearance,
			// because that close completes the bytes in outLtv.
			InputStream decodedInput2 = new ByteArrayInputStream(outLtv.toByteArray());
			byte[] byFileData = null;
			try {
				byFileData = new byte[decodedInput2.available()];
				decodedInput2.read(byFileData, 0, decodedInput2.available());
				decodedInput2.close();
			} catch (IOException e) {
				return ProcessResponseSign.getBadProcessResponse("S0711", e);
			} finally {
				logger.debug("bytes con LTV PDF Id: " + id);
			}
			
			process.setExito(true);
			process.setResultado(byFileData);

		} else {
			// Reached when addVerification found neither an OCSP response nor a CRL. No output
			// bytes are set, and exito is left unset.
			message.setCodigo("S0717");
			message.setMensaje(SignException.getMessage("S0717"));
			process.addMessage(message);
		}

		return process;
	}

	public static ProcessResponseSign ltv(String id, byte[] bytesToLTV, String tsaCertificates,
			TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify, ResponseOcspCache ocspCache,
			String passwordPDF) {

		List<X509Certificate> tsaCertsBC = new ArrayList<X509Certificate>();

		File directory = new File(tsaCertificates);

		// The match ignores case, so "tsa.CER" and "root.crt" are both accepted. Other extensions
		// are skipped.
		FilenameFilter filtro = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".cer") || name.toLowerCase().endsWith(".crt");
			}
		};

		File[] fList = directory.listFiles(filtro);

		for (File file : fList) {

			// A file that cannot be parsed raises IllegalArgumentException, which this method does
			// not catch.
			X509Certificate tsaCert = loadX509CertificateFromFile(file);
			tsaCertsBC.add(tsaCert);
		}

		return ltv(id, bytesToLTV, tsaCertsBC, ltvTsaProperties, ltvRevocationVerify, ocspCache, passwordPDF);

	}

	// aplicar timestamp y luego LTV a todas las firmas
	public static ProcessResponseSign ltv(String id, byte[] bytesToLTV, List<X509Certificate> tsaCertsBC,
			TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify, ResponseOcspCache ocspCache,
			String passwordPDF, boolean justStamp) {

		logger.debug("Inicio PDF Id: " + id);

		if (crlClient == null) {
			logger.debug("new CrlClientOffline() PDF Id: " + id);
			crlClient = newCrlClient(ltvRevocationVerify);
			crlClient.loadLocalCRL();
		}

		long startTime = System.currentTimeMillis();
		logger.debug("cargando CRLs c.isLoading() " + crlClient.isLoading() + " PDF Id: " + id);
		while (crlClient.isLoading()) {
		}
		long estimatedTime = System.currentTimeMillis() - startTime;
		logger.debug("cargando CRLs c.isLoading() " + crlClient.isLoading() + ", tiempo: " + estimatedTime
				+ " PDF Id: " + id);

		if (crlClient.countCRL() < 1) {
			return ProcessResponseSign.getBadProcessResponse("S0715", new Exception("No se encontraron CRL's."));
		}

		long min = Math.abs(new Date().getTime() - crlClient.getDateQuery().getTime()) / (1000 * 60);
		if (min > 240) {
			crlClient.loadLocalCRL();
			while (crlClient.isLoading()) {
			}
			if (crlClient.countCRL() < 1) {
				return ProcessResponseSign.getBadProcessResponse("S0715", new Exception("No se encontraron CRL's."));
			}
		}
		
		ProcessResponseSign process = new ProcessResponseSign();
		process.setId(id);
		MessageResponse message = new MessageResponse();
		PdfReader pdfReader = null;
		ByteArrayOutputStream outLtv = new ByteArrayOutputStream();
		PdfStamper stp2 = null;

		logger.debug("crear pdfReader PDF Id: " + id);
		try {
			if (passwordPDF != null) {
				pdfReader = new PdfReader(bytesToLTV, passwordPDF.getBytes());
			} else {
				pdfReader = new PdfReader(bytesToLTV);
			}
			logger.debug("crear pdfStamper PDF Id: " + id);
			stp2 = PdfStamper.createSignature(pdfReader, outLtv, '\0', null, true);

		} catch (DocumentException e) {
			return ProcessResponseSign.getBadProcessResponse("S0700", e);
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0701", e);
		}

		boolean bien = true;
		PdfSignatureAppearance sap2 = stp2.getSignatureAppearance();

		startTime = System.currentTimeMillis();

		try {

			ltvTsaProperties.setBytesToStamp(bytesToLTV, false);
			// In this overload the timestamp is applied first. The validation data is then added
			// in a second revision, so it can also cover the new document timestamp.
			timestamp(sap2, ltvTsaProperties, null);

		} catch (Exception e1) {
			return ProcessResponseSign.getBadProcessResponse("S0716", e1);
		} finally {

			estimatedTime = System.currentTimeMillis() - startTime;
			logger.debug("fin timestamp tiempo: " + estimatedTime + ", PDF Id: " + id);
		}

		InputStream decodedInput2 = new ByteArrayInputStream(outLtv.toByteArray());
		byte[] byFileData = null;
		try {
			byFileData = new byte[decodedInput2.available()];
			decodedInput2.read(byFileData, 0, decodedInput2.available());
			decodedInput2.close();
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0711", e);
		}

		ByteArrayOutputStream outLtv2 = new ByteArrayOutputStream();
		PdfStamper stp3 = null;
		PdfReader pdfReader2 = null;

		try {
			// The timestamped bytes are reopened with a plain append-mode stamper, not
			// createSignature. This adds one more incremental update without another signature
			// field.
			pdfReader2 = new PdfReader(byFileData);
			stp3 = new PdfStamper(pdfReader2, outLtv2, '\0', true);
		} catch (DocumentException e) {
			return ProcessResponseSign.getBadProcessResponse("S0700", e);
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0701", e);
		}

		logger.debug("getAcroFields PDF Id: " + id);
		LtvVerification v1 = stp3.getLtvVerification();

		AcroFields af1 = stp3.getAcroFields();

		// Every signature gets validation data here, including the document timestamp added above.
		List<String> names = af1.getSignatureNames();
		for (String sigName : names) {
			// The level and OCSP client are rebuilt for each signature using the same rules as the
			// other overload.
			LtvVerification.Level level = null;
			logger.debug("sigName: " + sigName + ", ltvRevocationVerify.isCrl(): " + ltvRevocationVerify.isCrl()
					+ ", PDF Id: " + id);
			if (ltvRevocationVerify.isCrl()) {
				level = LtvVerification.Level.CRL;
			}
			OcspClientBouncyCastle ocspClient = null;
			logger.debug("sigName: " + sigName + ", ltvRevocationVerify.isOcsp(): " + ltvRevocationVerify.isOcsp()
					+ ", PDF Id: " + id);
			if (ltvRevocationVerify.isOcsp()) {
				ocspClient = new OcspClientBouncyCastle();
				level = LtvVerification.Level.OCSP;
			}
			if (ltvRevocationVerify.isOcsp() && ltvRevocationVerify.isCrl()) {
				level = LtvVerification.Level.OCSP_OPTIONAL_CRL;
			}

			logger.debug("addVerification sigName: " + sigName + ", PDF Id: " + id);
			try {

				// addVerification is evaluated before "&& bien", so every signature is still
				// processed after one fails. For example, results true, false, true leave bien
				// false while all three signatures have been tried.
				bien = addVerification(v1, af1, sigName, tsaCertsBC, ocspCache == null ? ocspClient : ocspCache.wrap(ocspClient), crlClient, level) && bien;

			} catch (Exception e) {
				return ProcessResponseSign.getBadProcessResponse("S0715", e);
			} finally {
				logger.debug("addVerification sigName: " + sigName + ", resultado bien: " + bien + ", PDF Id: " + id);
			}
		}

		// verification
		logger.debug("addVerification resultado final bien: " + bien + ", PDF Id: " + id);
		if (!bien) {
			message.setCodigo("S0717");
			message.setMensaje(SignException.getMessage("S0717"));
			process.addMessage(message);
			return process;
		}

		try {
			// Closing stp3 writes the DSS revision into outLtv2. Because of the early return
			// above, this happens only when every signature got some revocation data.
			stp3.close();
		} catch (DocumentException e1) {
			return ProcessResponseSign.getBadProcessResponse("S0710", e1);
		} catch (IOException e1) {
			return ProcessResponseSign.getBadProcessResponse("S0710", e1);
		} finally {
			logger.debug("addVerification resultado final bien: " + bien + ", stp3.close() PDF Id: " + id);
		}

		InputStream decodedInput3 = new ByteArrayInputStream(outLtv2.toByteArray());
		byte[] byFileData2 = null;
		try {
			byFileData2 = new byte[decodedInput3.available()];
			decodedInput3.read(byFileData2, 0, decodedInput3.available());
			decodedInput3.close();
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0711", e);
		} finally {
			logger.debug("bytes con LTV PDF Id: " + id);
		}
		
		process.setExito(true);
		process.setResultado(byFileData2);

		return process;
	}

	public static ProcessResponseSign ltv(String id, byte[] bytesToLTV, String tsaCertificates,
			TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify, ResponseOcspCache ocspCache,
			String passwordPDF, boolean justStamp) {

		File directory = new File(tsaCertificates);

		FilenameFilter filtro = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".cer") || name.toLowerCase().endsWith(".crt");
			}
		};
		File[] fList = directory.listFiles(filtro);
		List<X509Certificate> tsaCertsBC = new ArrayList<X509Certificate>();
		for (File file : fList) {
			X509Certificate tsaCert = loadX509CertificateFromFile(file);

			tsaCertsBC.add(tsaCert);
		}

		return ltv(id, bytesToLTV, tsaCertsBC, ltvTsaProperties, ltvRevocationVerify, ocspCache, passwordPDF,
				justStamp);
	}

	public static void timestamp(PdfSignatureAppearance sap, TSAProperties tsa, String signatureName)
			throws IOException, DocumentException, GeneralSecurityException, Exception {
		// Size in bytes of the zero-padded token buffer written into /Contents.
		int csize = 20002;

		// Declares the ESIC extension level 5 that document timestamps (ETSI.RFC3161) need.
		sap.addDeveloperExtension(PdfDeveloperExtension.ESIC_1_7_EXTENSIONLEVEL5);
		// A zero-size rectangle on page 1 makes the field invisible. A null name lets the stamper
		// choose one.
		sap.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, signatureName);
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ETSI_RFC3161);
		dic.put(PdfName.TYPE, PdfName.DOCTIMESTAMP);
		sap.setCryptoDictionary(dic);

		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// Reserved /Contents length in hex characters: two per byte plus the two delimiters, so
		// 20002 * 2 + 2 = 40006.
		exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
		// preClose fixes the byte layout, so getRangeStream can then return every byte except the
		// reserved /Contents hole.
		sap.preClose(exc);

		InputStream data = sap.getRangeStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data1 = new byte[csize];

		// Reads the whole range stream into memory, in chunks of csize bytes. The token is
		// requested over these bytes.
		while ((nRead = data.read(data1, 0, data1.length)) != -1) {
			buffer.write(data1, 0, nRead);
		}

		buffer.flush();
		byte[] tsToken = null;

		// Any authentication other than WST uses the standard RFC 3161 request and takes the
		// encoded TimeStampToken from the response.
		if (!(tsa.getAuthentication() instanceof TSAWSTAuthentication)) {
			tsa.setBytesToStamp(buffer.toByteArray(), false);
			TimeStampObject timeStamper = new TimeStampObject(tsa);
			ResponseTimeStamp resp = timeStamper.stampObject();

			tsToken = resp.getResponseTSR().getTSRresponseBC().getTimeStampToken().getEncoded();

		} else {

			TSAWSTAuthentication tSAWSTAuthentication = (TSAWSTAuthentication) tsa.getAuthentication();
			RespuestaSolicitudToken respuestaSolicitud = null;

			try {
				tsa.setBytesToStamp(buffer.toByteArray(), false);
				TimeStampObject timeStamper = new TimeStampObject(tsa);
				// For the WST service, any failure is rethrown with the ST116 message. A reply
				// whose code is not "T0000" is rejected with ST115 plus the service message, and
				// only then is getEstampa used as the token.
				respuestaSolicitud = timeStamper.getStampWSTimeStamp();

			} catch (Exception e) {
				throw new Exception(SignException.getMessage("ST116") + e.getMessage());
			}

			if (!respuestaSolicitud.getCodigo().equals("T0000")) {
				throw new Exception(SignException.getMessage("ST115") + respuestaSolicitud.getMensaje());
			}
			tsToken = respuestaSolicitud.getEstampa();
		}

		if (csize + 2 < tsToken.length)
			throw new IOException("Not enough space");

		// The token is copied into a zero-filled buffer of exactly csize bytes. Hex writing then
		// produces 40006 characters, matching the space reserved by preClose.
		byte[] paddedSig = new byte[csize];
		System.arraycopy(tsToken, 0, paddedSig, 0, tsToken.length);
		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		// close writes the token into the reserved hole and finishes the stamper's output stream.
		sap.close(dic2);
	}

	/**
	 * Agrega al DSS la informacion de validacion de la firma: por cada certificado de la firma y de
	 * la TSA, su respuesta OCSP (salvo nivel CRL) y sus CRLs segun el nivel, y el certificado.
	 * Falso si no se obtuvo ni OCSP ni CRL.
	 */
	private static boolean addVerification(LtvVerification v, AcroFields af, String name, List<X509Certificate> tsaCerts,
			OcspClient ocsp, CrlClient crl, LtvVerification.Level level) throws IOException, GeneralSecurityException {
		// Starts from the signature's own chain and then adds the TSA certificates, so issuers can
		// be found in either group and the TSA chain is also validated.
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (Certificate cert : af.verifySignature(name).getCertificates())
			certs.add((X509Certificate) cert);
		if (tsaCerts != null)
			certs.addAll(tsaCerts);
		List<byte[]> ocsps = new ArrayList<byte[]>();
		List<byte[]> crls = new ArrayList<byte[]>();
		List<byte[]> encoded = new ArrayList<byte[]>();
		for (X509Certificate cert : certs) {
			byte[] ocspEnc = null;
			// OCSP is skipped at level CRL or when no client exists. A null response just leaves
			// ocspEnc null, which the CRL test below reads.
			if (ocsp != null && level != LtvVerification.Level.CRL) {
				ocspEnc = ocsp.getEncoded(cert, issuer(cert, certs), null);
				if (ocspEnc != null)
					ocsps.add(ocspEnc);
			}
			// CRLs are fetched at level CRL or OCSP_CRL, or at OCSP_OPTIONAL_CRL only when this
			// certificate got no OCSP response. At level OCSP no CRL is fetched.
			if (crl != null && (level == LtvVerification.Level.CRL || level == LtvVerification.Level.OCSP_CRL
					|| (level == LtvVerification.Level.OCSP_OPTIONAL_CRL && ocspEnc == null))) {
				Collection<byte[]> found = crl.getEncoded(cert, null);
				if (found != null)
					for (byte[] c : found)
						if (!contains(crls, c))
							crls.add(c);
			}
			// Every certificate is added to the DSS, whether or not revocation data was found for
			// it.
			encoded.add(cert.getEncoded());
		}
		if (ocsps.isEmpty() && crls.isEmpty())
			return false;
		return v.addVerification(name, ocsps, crls, encoded);
	}

	private static X509Certificate issuer(X509Certificate cert, List<X509Certificate> certs) {
		// A certificate counts as the issuer only if its subject equals the issuer name and its
		// public key verifies the signature. The first such match wins. Null is returned when none
		// matches, for example for a certificate whose issuer is not in the list.
		for (X509Certificate parent : certs) {
			if (cert.getIssuerX500Principal().equals(parent.getSubjectX500Principal())) {
				try {
					cert.verify(parent.getPublicKey());
					return parent;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Compares content with Arrays.equals, because byte[] equality in a list would compare
	 * references and miss the same CRL returned for two certificates.
	 */
	private static boolean contains(List<byte[]> list, byte[] item) {
		for (byte[] b : list)
			if (Arrays.equals(b, item))
				return true;
		return false;
	}

	private static X509Certificate loadX509CertificateFromFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// Reads a single certificate from the file, DER or PEM as CertificateFactory accepts.
			// try-with-resources closes the stream on both paths.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | CertificateException e) {
			throw new IllegalArgumentException("No se pudo leer el certificado " + file, e);
		}
	}

	/** Firma LTV de un documento ya firmado. */
	public static ProcessResponseSign ltv(byte[] bytesToLTV, String tsaCertificates, TSAProperties ltvTsaProperties,
			RevocationVerify ltvRevocationVerify, String passwordPDF) {
		// Convenience form with no request id and no OCSP cache, so the bare OCSP client is used.
		// It runs the overload that adds data only to the last signature.
		return ltv(null, bytesToLTV, tsaCertificates, ltvTsaProperties, ltvRevocationVerify, null, passwordPDF);
	}

}
