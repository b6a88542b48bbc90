package co.com.garribex.verify.signatures.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Datos del firmante: su DN, el de su emisor, la fecha de firma y los metadatos de la firma.
 */
public class SignerInfo {

	private String subjectDN;
	private String issuerDN;
	private Date signDate;
	private HashMap<String, byte[]> metadata;

	public SignerInfo(String subjectDN, String issuerDN) {
		this.subjectDN = subjectDN;
		this.issuerDN = issuerDN;
	}

	public SignerInfo(String subjectDN, String issuerDN, Date signDate) {
		this(subjectDN, issuerDN);
		this.signDate = signDate;
	}

	/**
	 * Elementos del DN del firmante, por nombre (CN, O, OU, C...).
	 */
	public Hashtable<String, String> getSignerDN() {
		// Keys are BCStyle display names, or the dotted OID for a type without one. A repeated
		// type, such as two OU, keeps the last value.
		Hashtable<String, String> elements = new Hashtable<String, String>();
		// Only the first attribute of a multi-valued RDN is read.
		for (RDN rdn : new X500Name(BCStyle.INSTANCE, subjectDN).getRDNs()) {
			String key = BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType());
			elements.put(key != null ? key : rdn.getFirst().getType().getId(),
					IETFUtils.valueToString(rdn.getFirst().getValue()));
		}
		return elements;
	}

	public Date getSignDate() {
		return signDate;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	public void setMetadata(HashMap<String, byte[]> metadata) {
		this.metadata = metadata;
	}

}
