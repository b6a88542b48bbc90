/*
 * Plain bean of thirteen string fields, each with a getter and a setter. Every field starts as
 * null, and each setter stores its argument unchanged, with no checks. The only logic is plain
 * assignment, so a caller gets back exactly the last value it set. The fields are private and
 * reachable only through these accessors.
 */
package co.com.garribex.commons.response.verify;

public class Firmante {

	private String CN;
	private String C;
	private String GIVENNAME;
	private String L;
	private String O;
	private String OU;
	private String ST;
	private String STREET;
	private String T;
	private String SERIALNUMBER;
	private String E;
	private String CC;
	private String NIT;
	
	
	public String getCN() {
		return CN;
	}

	public String getC() {
		return C;
	}

	public String getGIVENNAME() {
		return GIVENNAME;
	}

	public String getL() {
		return L;
	}

	public String getO() {
		return O;
	}

	public String getOU() {
		return OU;
	}

	public String getST() {
		return ST;
	}

	public String getSTREET() {
		return STREET;
	}

	public String getT() {
		return T;
	}

	public String getSERIALNUMBER() {
		return SERIALNUMBER;
	}

	public String getE() {
		return E;
	}

	public String getCC() {
		return CC;
	}


	public String getNIT() {
		return NIT;
	}


	public void setCN(String cN) {
		this.CN = cN;
	}

	public void setC(String c) {
		this.C = c;
	}

	public void setGIVENNAME(String gIVENNAME) {
		this.GIVENNAME = gIVENNAME;
	}

	public void setL(String l) {
		this.L = l;
	}

	public void setO(String o) {
		this.O = o;
	}

	public void setOU(String oU) {
		this.OU = oU;
	}

	public void setST(String sT) {
		this.ST = sT;
	}

	public void setSTREET(String sTREET) {
		this.STREET = sTREET;
	}

	public void setT(String t) {
		this.T = t;
	}

	public void setSERIALNUMBER(String sERIALNUMBER) {
		this.SERIALNUMBER = sERIALNUMBER;
	}

	public void setE(String e) {
		this.E = e;
	}

	public void setCC(String cC) {
		this.CC = cC;
	}


	public void setNIT(String nIT) {
		this.NIT = nIT;
	}
	
}
