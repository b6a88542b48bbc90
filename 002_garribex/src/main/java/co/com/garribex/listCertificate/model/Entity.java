/*
 * Successful certificate-list result: a status code, the subscriber's nuip and the certificate
 * list.
 */
package co.com.garribex.listCertificate.model;

import java.util.List;

/**
 * Certificados activos de un suscriptor.
 */
public class Entity extends EntityResponse {

	public int code;
	public String nuip;
	private List<Certificate> certificates;

	public List<Certificate> getCertificates() {
		return certificates;
	}

}
