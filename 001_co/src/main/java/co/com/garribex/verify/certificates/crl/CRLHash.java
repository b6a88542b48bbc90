package co.com.garribex.verify.certificates.crl;

import java.io.File;

/**
 * Pairs a CRL file with the Base64 SHA-1 of its bytes, so that an unchanged file is not parsed
 * again.
 */
public class CRLHash {

	/*  Hash calculado de la CRL */
	public String hash;
	
	/* Path donde se encuentra la CRL */
	public File pathArchivo;
	
	
	public CRLHash(String hash, File pathArchivo) {
		super();
		this.hash = hash;
		this.pathArchivo = pathArchivo;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public File getPathArchivo() {
		return pathArchivo;
	}
	public void setPathArchivo(File pathArchivo) {
		this.pathArchivo = pathArchivo;
	}
	
	
	
}
