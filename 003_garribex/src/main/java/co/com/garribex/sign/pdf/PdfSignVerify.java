package co.com.garribex.sign.pdf;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.StreamUtil;
import com.itextpdf.text.pdf.ByteBuffer;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifies a PDF signed through a PdfSignatureAppearance and collects any errors as
 * MessageResponse objects. Signer details from the last call are kept in the static signers map,
 * so concurrent calls overwrite each other's result.
 */
public class PdfSignVerify  {

	/**
	 * <em>Map</em> que contiene la información de los firmantes en el documento firmado.
	 * Esta variable se inicializa en cada llamada del método verifyPDF.
	 * @see PdfSignVerify#verifyPDF(String, byte[], PdfSignatureAppearance, RevocationVerify, boolean, String)
	 */
	protected static LinkedHashMap<String, Certificate> signers = null;

	/**
	 * Cierra el documento PDF con la firma indicada y verifica las firmas del resultado.
	 * @param id <em>String</em> que contiene el identificador del proceso.
	 * @param signature <em>byte[]</em> que contiene la firma a insertar en el documento.
	 * @param sapy <em>PdfSignatureAppearance</em> que contiene el componente 
	 * utilizado para generar la firma del documento PDF.
	 * @param revocation <em>RevocationVerify</em> que contiene la configuración de verificación de revocación
	 * para los certificados contenidos en el documento PDF.
	 * @param isCypher <em>boolean</em> que indica si el documento PDF esta cifrado.
	 * 'true' indica que el PDF esta cifrado.
	 * 'false' indica que el PDF no esta cifrado.
	 * @param passwordOwner <em>String</em> que contiene el password del PDF si esta cifrado.
	 * @return <em>List</em> de <em>MessageResponse</em> con los errores encontrados; vacía si no hubo errores.
	 */
	public static List<MessageResponse> verifyPDF(String id, byte[] signature, PdfSignatureAppearance sapy,
			RevocationVerify revocation, boolean isCypher, String passwordOwner) 
					throws CertificateException, OperatorCreationException {

		// Cleared first so that an early return on error leaves null instead of the signers from a
		// previous call.
		signers = null;
		List<MessageResponse> messages = new ArrayList<MessageResponse>();
		
		PdfDictionary dic2 = new PdfDictionary();
		// The signature goes into /Contents as a hex string, which is how the reserved space of a
		// PDF signature dictionary is filled.
		dic2.put(PdfName.CONTENTS, new PdfString(signature).setHexWriting(true));
		
		ByteArrayOutputStream byteOutputStream = null;
		try {
			// closeClone writes a copy of the final document; the appearance stays open for
			// joinPDF to close it with the same signature.
			byteOutputStream = closeClone(sapy, dic2);
		} catch (IOException e) {
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0710");
			message.setMensaje(SignException.getMessage("S0710"));
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			// IOException maps to S0710 and DocumentException to S0711; each returns at once with
			// a single message.
			return messages;
		} catch (DocumentException e) {
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0711");
			message.setMensaje(SignException.getMessage("S0711"));
			message.setTrace(SignException.getStackTrace(e));			
			messages.add(message);
			return messages;
		}		
		
        InputStream decodedInput = new ByteArrayInputStream(byteOutputStream.toByteArray());		
		byte[] byFileData = null;
		try {
			// For a ByteArrayInputStream, available() is the full remaining length, so a single
			// read copies the whole closed document.
			byFileData = new byte[decodedInput.available()];
			decodedInput.read(byFileData, 0, decodedInput.available());
			decodedInput.close();			
		} catch (IOException e) {
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0711");
			message.setMensaje(SignException.getMessage("S0711"));
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			return messages;
		}			

		SignParameters signParameters = new SignParameters();
		signParameters.setDocumentSigned(byFileData);
		// The owner password is passed only for encrypted documents; otherwise it is ignored.
		if (isCypher) {
			signParameters.setPdfPasswordCypher(passwordOwner);
		}
		signParameters.setRevocationValidation(revocation);
		signParameters.setId(id);

		String typeVerify = VerifySignFactory.PDFFile;
		VerifySign verifySign = null;
		try {
			verifySign = VerifySignFactory.getVerifier(typeVerify, signParameters);
		} catch (VerifyCertificatesInitException e) {			
			MessageResponse message = new MessageResponse();
			message.setCodigo("S0108");
			message.setMensaje(SignException.getMessage("S0108") + " " + e.getMessage());
			message.setTrace(SignException.getStackTrace(e));
			messages.add(message);
			return messages;
		}		

		// Revocation checking follows the RevocationVerify given above; signers are captured even
		// when verification reports failure.
		ProcessResponseVerify processResponseVerify = verifySign.verifyDocument(true);
		signers = verifySign.getSigners();
		
		if (!processResponseVerify.isExito()) {
			messages.addAll(processResponseVerify.getMessageResponse());
		}
		
		return messages;
	}

	/**
	 * El documento que escribiria sap.close(update), sin cerrar la apariencia: el rango firmado con
	 * el /Contents de update en el hueco reservado.
	 */
	static ByteArrayOutputStream closeClone(PdfSignatureAppearance sap, PdfDictionary update) throws IOException, DocumentException {
		byte[] rest = StreamUtil.inputStreamToArray(sap.getRangeStream());
		// el ultimo /ByteRange del documento es el de esta firma
		Matcher m = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)").matcher(new String(rest, "ISO-8859-1"));
		long[] range = null;
		while (m.find())
			range = new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), Long.parseLong(m.group(4)) };
		if (range == null)
			throw new DocumentException("ByteRange no encontrado");
		int start = (int) range[1], hole = (int) (range[2] - range[1]);
		ByteBuffer contents = new ByteBuffer();
		update.get(PdfName.CONTENTS).toPdf(null, contents);
		if (contents.size() > hole)
			throw new DocumentException("/Contents demasiado grande");
		byte[] filler = new byte[hole];
		Arrays.fill(filler, (byte) ' ');
		System.arraycopy(contents.getBuffer(), 0, filler, 0, contents.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream(rest.length + hole);
		out.write(rest, 0, start);
		out.write(filler);
		out.write(rest, start, rest.length - start);
		return out;
	}

}
