package co.com.garribex.verify.signatures.model;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Nombre distinguido (DN) de un certificado, para consultar sus elementos (CN, O, OU...).
 */
public class DistinguishedName {

	private X500Name name;

	/**
	 * Throws if BCStyle cannot parse dn.
	 */
	public DistinguishedName(String dn) {
		this.name = new X500Name(BCStyle.INSTANCE, dn);
	}

	/**
	 * Devuelve el valor del primer elemento con ese nombre, o una cadena vacia si no esta.
	 */
	public String getElement(String attr) {
		// Only the first attribute of each RDN is checked. Names compare ignoring case, so cn
		// matches CN.
		for (RDN rdn : name.getRDNs()) {
			if (attr.equalsIgnoreCase(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()))) {
				return IETFUtils.valueToString(rdn.getFirst().getValue());
			}
		}
		return "";
	}

}
