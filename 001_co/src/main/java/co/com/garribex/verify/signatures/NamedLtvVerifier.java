package co.com.garribex.verify.signatures;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerifier;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * LtvVerifier that starts at the named signature: the revision that this signature closes is
 * read on its own, so that signature is the newest one in it.
 */
class NamedLtvVerifier extends LtvVerifier {

	NamedLtvVerifier(PdfReader reader, String name) throws GeneralSecurityException, IOException {
		// extractRevision gives the bytes up to the named signature's revision, so the superclass
		// starts verifying at that signature.
		super(new PdfReader(reader.getAcroFields().extractRevision(name)));
	}

	/**
	 * Exposes the superclass's protected pkcs7 for the signature at the current step.
	 */
	PdfPKCS7 getPkcs7() {
		return pkcs7;
	}

}
