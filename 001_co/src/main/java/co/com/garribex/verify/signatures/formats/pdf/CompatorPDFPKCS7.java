/*
 * Orders PdfPKCS7 signatures by ascending effective instant, so earlier signatures sort first and
 * equal instants compare as 0.
 */
package co.com.garribex.verify.signatures.formats.pdf;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.util.Comparator;
import java.util.Date;

public class CompatorPDFPKCS7 implements Comparator<PdfPKCS7> {

	@Override
	public int compare(PdfPKCS7 u1, PdfPKCS7 u2) {

		Date firts = returnDate(u1);
		Date second = returnDate(u2);

		if (firts.after(second)) {
			return 1;
		}

		if (firts.before(second)) {
			return -1;
		}

		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else {
			return false;
		}
	}

	private Date returnDate(PdfPKCS7 sign) {
		// A time stamp date takes precedence over the sign date; when there is no time stamp, the
		// sign date must be non-null.
		return sign.getTimeStampDate() != null ? sign.getTimeStampDate()
				.getTime() : sign.getSignDate().getTime();
	}
}
