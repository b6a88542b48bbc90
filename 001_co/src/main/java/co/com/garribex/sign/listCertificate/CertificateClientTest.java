/*
 * Tests `CertificateClient.getListCertificates` by building an `EntityRequest` from a nuip and
 * password and sending it with a `CertiTokenConfiguration` that carries the list endpoint. The
 * success case prints every returned certificate, then asserts success and a non-null list. The
 * credential case changes the password and expects an unsuccessful response whose fault code is
 * "401". Both cases turn a `SignException` into a test failure.
 */
package co.com.garribex.sign.listCertificate;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.listCertificate.CertificateClient;
import co.com.garribex.listCertificate.model.Certificate;
import co.com.garribex.listCertificate.model.EntityRequest;
import co.com.garribex.listCertificate.model.EntityResponse;
import co.com.garribex.sign.exception.SignException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CertificateClientTest {
	
	public String nuip;
	public String password;
	
	/**
	 * JUnit runs this before each test, so both tests start from the same nuip and password, and
	 * the second test can change its copy without affecting the first.
	 */
	@Before
	public void setUp() {
		nuip = "1234567";
		password = "PASSWORD_PLACEHOLDER"; 
	}
	
	@Test
	public void testGetListCertificatesExitoso() {
		try {
			CertificateClient certificateClient = new CertificateClient();
			EntityRequest request = new EntityRequest();
			request.setNuip(nuip);
			request.setPassword(password);
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("", "https://certitoken.example/certificate/list");
			EntityResponse respuesta = certificateClient.getListCertificates(request, certiTokenConf);
			// On failure the fault string and error message are printed instead of certificates,
			// and the assertion below then fails the test.
			if(respuesta.isSuccess()){
				for(Certificate rta : respuesta.getEntity().getCertificates()) {
					System.out.println("CN = " + rta.getCn());
					System.out.println("O = " + rta.getO());
					System.out.println("serialNumber = " + rta.getSerialNumber());
					System.out.println("OU = " + rta.getOu());
					System.out.println("Serial = " + rta.getSerial());
					System.out.println("issuer = " + rta.getIssuer());
					System.out.println("Inicio de validez = " + rta.getValidity().getNotBefore());
					System.out.println("Fin de la validez = " + rta.getValidity().getNotAfter() + "\n");
				}
			}else{
				System.out.println("Error al obtener la lista de Certificados: " + respuesta.getErrorResponse().getFaultString() + " " + respuesta.getErrorResponse().getErrorMessage());
			}
			
			Assert.assertTrue("El proceso de listar no fue exitoso", respuesta.isSuccess());
			// This only checks that the list reference is non-null, so an empty list still passes.
			Assert.assertNotNull("La lsita de certificados no debe estar vacia", respuesta.getEntity().getCertificates());
		} catch (SignException e) {
			e.printStackTrace();
			// A `SignException` from the client, such as the endpoint being unreachable, is
			// printed and reported as an assertion failure rather than a test error.
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testGetListCertificatesFalloPorCredenciales() {
		try {
			CertificateClient certificateClient = new CertificateClient();
			EntityRequest request = new EntityRequest();
			request.setNuip(nuip);
			// Se envian credenciales incorrectas
			request.setPassword(password + "ssss");
			// Appending "ssss" to the shared password is what makes the credentials invalid for
			// this request.
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("", "http://203.0.113.10:38080/certificate/list");
			EntityResponse respuesta = certificateClient.getListCertificates(request, certiTokenConf);
			
			Assert.assertFalse("El proceso de listar no ha fallado", respuesta.isSuccess());
			System.out.println(respuesta.getErrorResponse().getFaultCode());
			System.out.println(respuesta.getErrorResponse().getErrorMessage());
			// The fault code is compared as the string "401", and `equals` is called on it, so a
			// null fault code raises an exception here instead of a clean assertion failure.
			Assert.assertTrue("El error no fue por credenciales", respuesta.getErrorResponse().getFaultCode().equals("401"));
			System.out.println(respuesta.getErrorResponse().getFaultCode());
			System.out.println(respuesta.getErrorResponse().getFaultActor());
			System.out.println(respuesta.getErrorResponse().getException());
			// Se muestra el mensaje comleto de error
			System.out.println(respuesta.getErrorResponse().getErrorMessage());
		} catch (SignException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

}
