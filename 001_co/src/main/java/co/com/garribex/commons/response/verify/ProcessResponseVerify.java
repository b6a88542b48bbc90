/*
 * Adds three values to the ProcessResponse fields: a list of strings, a byte array and a file
 * name. Each has a getter and a setter that store and return the given reference as is.
 */
package co.com.garribex.commons.response.verify;

import co.com.garribex.commons.response.ProcessResponse;

import java.util.ArrayList;

public class ProcessResponseVerify extends ProcessResponse {

	/**
	 * Starts as an empty list, so the getter returns non-null until the setter is given null.
	 */
	ArrayList<String> firmantes = new ArrayList<String>();
	byte[] documentClear;
	String originalFileName;
	
	public ArrayList<String> getFirmantes() {
		return firmantes;
	}

	public void setFirmantes(ArrayList<String> firmantes) {
		this.firmantes = firmantes;
	}

	public byte[] getDocumentClear() {
		return documentClear;
	}

	public void setDocumentClear(byte[] documentClear) {
		this.documentClear = documentClear;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}
	
}
