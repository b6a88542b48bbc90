package co.com.garribex.firmadigital;

import co.com.garribex.firmadigital.keystore.KeyStoreProvider;
import co.com.garribex.firmadigital.keystore.KeyStoreProviderFactory;
import co.com.garribex.firmadigital.xml.XmlSignature;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.XMLSignatureException;

import org.xml.sax.SAXParseException;

/**
 * Firma en XMLDSig.
 */
public class FirmaDigitalTransacciones {

	private static final Logger logger = Logger.getLogger(FirmaDigitalTransacciones.class.getName());

	private KeyStore keyStore;
	private PrivateKey privateKey;
	private X509Certificate cert;

	/**
	 * Usa el primer certificado del almacén de certificados.
	 */
	public FirmaDigitalTransacciones() {
		try {

			final KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			// Chooses the first enumerated alias; a store with none throws NoSuchElementException,
			// which is not caught.
			keyStore = keyStoreProvider.getKeystore(null);

			Enumeration<String> enumeration = keyStore.aliases();

			String alias = enumeration.nextElement();

			privateKey = (PrivateKey) keyStore.getKey(alias, null);

			Certificate[] certs = keyStore.getCertificateChain(alias);

			// The end-entity certificate is taken as the first chain element; a null chain causes
			// a NullPointerException.
			cert = (X509Certificate) certs[0];

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * @param llave
	 *            Alias del certificado para firmar.
	 */
	public FirmaDigitalTransacciones(String llave) {
		try {
			final KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			// Loaded into a local variable, so the keyStore field stays null for objects built
			// this way.
			final KeyStore keyStore = keyStoreProvider.getKeystore("PASSWORD1WQERQWER".toCharArray());
			FirmaDigital.fixAliases(keyStore);
			
			// llave must match the alias after fixAliases, meaning the form with the hash suffix
			// on the Windows store.
			privateKey = (PrivateKey) keyStore.getKey(llave, null);
			cert = (X509Certificate) keyStore.getCertificate(llave);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Obtiene la información del certificado de firma.
	 */
	public InformacionCertificado getInformacionCertificado() {

		// Uses whichever certificate the constructor chose; for an unknown alias it is null.
		return new InformacionCertificado(cert);
	}

	/**
	 * Firma un contenido de tipo XML con firma XML-DSig Enveloped.
	 *
	 * @param xml
	 *            Contenido XML a firmar.
	 * @return Contenido XML con la firma.
	 */
	public String firmarEnveloped(String xml) throws SAXParseException {
		try {

			XmlSignature xmlSignature = new XmlSignature();
			return xmlSignature.signXMLEnveloped(xml, cert, privateKey);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (SAXParseException e) {

			// Parse errors reach the caller as themselves so malformed XML stays distinct; all
			// other failures are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Firma un contenido de tipo XML con firma XML-DSig Enveloping.
	 *
	 * @param xml
	 *            Contenido XML a firmar.
	 * @param objectId
	 *            Atributo ID del elemento XML que se va a firmar.
	 * @return Contenido XML con la firma.
	 */
	public String firmarEnveloping(String xml, String objectId) throws SAXParseException {
		try {

			XmlSignature xmlSignature = new XmlSignature();
			return xmlSignature.signXMLEnveloping(xml, cert, privateKey, objectId);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (SAXParseException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Firma una URI con firma XML-DSig Detached.
	 *
	 * @param uri
	 *            URI a firmar.
	 * @return Contenido XML con la firma.
	 */
	public String firmarDetached(String uri) throws XMLSignatureException {
		try {

			XmlSignature xmlSignature = new XmlSignature();
			return xmlSignature.signXMLDetached(uri, cert, privateKey);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (XMLSignatureException e) {

			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
