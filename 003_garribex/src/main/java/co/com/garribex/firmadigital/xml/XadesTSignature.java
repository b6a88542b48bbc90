/*
 * Holds the inputs for a XAdES-T signature and, on each sign call, builds a new FirmaXadesT with
 * the matching constructor and delegates to it. Keys are loaded only inside that constructor, so
 * bad keys or paths surface from the sign methods, not from these constructors. Each sign method
 * needs the fields filled by one particular constructor.
 */
package co.com.garribex.firmadigital.xml;

import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.security.KeyStore;
import java.util.Date;

import org.w3c.dom.Document;

public class XadesTSignature {

	/**
	 * Signing and stamping material comes as paths, bytes or KeyStore objects; each constructor
	 * fills one form per role and leaves the others null.
	 */
	private String keyStorePathSign;
	private byte[] keyStoreSign;
	private KeyStore keyStoreToSign;
	private String keyStorePwdSign;
	private String keyStorePathStamp;
	private byte[] keyStoreStamp;
	private KeyStore keyStoreToStamp;
	private String keyStorePwdStamp;
	private String pathXml;
	private Document xml;
	private String pathXmlSigned;
	private String tagToSign;
	private String urlTsa;
	private boolean signTsq;
	/**
	 * Never reassigned in this class: the same Date instance goes to every sign call and is what
	 * getStampDate returns.
	 */
	private Date stampDate = new Date(-1);

	public XadesTSignature(String keyStorePathSign, String keyStorePwdSign, String keyStorePathStamp,
			String keyStorePwdStamp, String pathXml, String pathXmlSigned, String tagToSign, String urlTsa,
			boolean signTsq) {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStorePathStamp = keyStorePathStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.pathXml = pathXml;
		this.pathXmlSigned = pathXmlSigned;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
	}

	public XadesTSignature(String keyStorePathSign, String keyStorePwdSign, String keyStorePathStamp,
			String keyStorePwdStamp, String pathXml, String tagToSign, String urlTsa, boolean signTsq) {

		this.keyStorePathSign = keyStorePathSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStorePathStamp = keyStorePathStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.pathXml = pathXml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
	}

	/**
	 * @param keyStoreSign
	 *            : <li>PKCS12 keystore given as bytes.
	 */
	public XadesTSignature(byte[] keyStoreSign, String keyStorePwdSign, byte[] keyStoreStamp, String keyStorePwdStamp,
			Document xml, String tagToSign, String urlTsa, boolean signTsq) {

		this.keyStoreSign = keyStoreSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStoreStamp = keyStoreStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.xml = xml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
	}

	/**
	 * @param keyStoreToSign
	 *            : <li>PKCS12 keystore given as a KeyStore.
	 */
	public XadesTSignature(KeyStore keyStoreToSign, String keyStorePwdSign, KeyStore keyStoreStamp,
			String keyStorePwdStamp, Document xml, String tagToSign, String urlTsa, boolean signTsq) {

		// The parameter named keyStoreStamp is stored in keyStoreToStamp, the field that
		// signXmlFromDocumentKeyStore reads.
		this.keyStoreToSign = keyStoreToSign;
		this.keyStorePwdSign = keyStorePwdSign;
		this.keyStoreToStamp = keyStoreStamp;
		this.keyStorePwdStamp = keyStorePwdStamp;
		this.xml = xml;
		this.tagToSign = tagToSign;
		this.urlTsa = urlTsa;
		this.signTsq = signTsq;
	}

	/**
	 * Needs the first constructor, since FirmaXadesT writes the signed result to pathXmlSigned.
	 */
	public void signAndSave() throws Exception, GarribexXades4jException {

		FirmaXadesT firmaXadesT = new FirmaXadesT(this.keyStorePathSign, this.keyStorePwdSign, this.keyStorePathStamp,
				this.keyStorePwdStamp, this.pathXml, this.pathXmlSigned, this.tagToSign, this.urlTsa, this.signTsq);
		firmaXadesT.signAndSave(this.stampDate);
	}

	/**
	 * Needs a path-based constructor; pathXmlSigned is not passed, and the signed Document is
	 * returned instead of written.
	 */
	public Document sign() throws Exception, GarribexXades4jException {

		FirmaXadesT firmaXadesT = new FirmaXadesT(this.keyStorePathSign, this.keyStorePwdSign, this.keyStorePathStamp,
				this.keyStorePwdStamp, this.pathXml, this.tagToSign, this.urlTsa, this.signTsq);
		return firmaXadesT.sign(this.stampDate);
	}

	/**
	 * Needs the byte-array constructor; FirmaXadesT returns the same Document object it was given.
	 */
	public Document signXmlFromDocument() throws Exception, GarribexXades4jException {

		FirmaXadesT firmaXadesT = new FirmaXadesT(this.keyStoreSign, this.keyStorePwdSign, this.keyStoreStamp,
				this.keyStorePwdStamp, this.xml, this.tagToSign, this.urlTsa, this.signTsq);
		return firmaXadesT.signXmlFromDocument(this.stampDate);
	}

	/**
	 * Needs the KeyStore constructor; both KeyStore fields go to FirmaXadesT's KeyStore overload.
	 */
	public Document signXmlFromDocumentKeyStore() throws Exception, GarribexXades4jException {

		FirmaXadesT firmaXadesT = new FirmaXadesT(this.keyStoreToSign, this.keyStorePwdSign, this.keyStoreToStamp,
				this.keyStorePwdStamp, this.xml, this.tagToSign, this.urlTsa, this.signTsq);
		return firmaXadesT.signXmlFromDocument(this.stampDate);
	}

	/**
	 * Returns the same Date instance that was passed to the signing calls.
	 */
	public Date getStampDate() {
		return stampDate;
	}

}
