/*
 * Settings for an XML signature. They hold the bytes, an optional tag, policy id or document, a
 * role, timestamp settings and, for the CertiToken path, the XML type, XPath and reference URI.
 * Each constructor fills a different subset, and validate checks the combination before signing.
 * At least a tag, policy id or policy document must be present and the bytes must parse, using
 * isAGoodXml. In CertiToken mode the type must be set, and a detached type also needs the
 * reference URI.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlParameters extends SignatureParameters {

	private static final long serialVersionUID = 1L;
	
	protected String tagToSign;

	private boolean timestamp;

	/**
	 * Configuracion para solicitar la estampa de tiempo.
	 */
	private TSAProperties tsaProperties;
	
	private String sigPolicyId;
	
	private byte[] policyDocumentStream;
	
	private String role;

	private TYPE_XML typeXML;
	
	private String xpath;

	private String refURI;

	/**
	 * XMLSignCertiToken maps these to the ENVELOPING, ENVELOPED and DETACHED metadata values.
	 */
	public enum TYPE_XML{
		XML_ENVELOPING, XML_ENVELOPED, XML_DETACHED
	}

	
	public XmlParameters(byte[] bytesToSign, RevocationVerify revocationVerify,
			CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf, String tagToSign) {
		super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
		this.tagToSign=tagToSign;
	}

	/**
	 * Leaves tagToSign null, so validate passes only once a policy id or policy document is also
	 * set.
	 */
	public XmlParameters(byte[] bytesToSign, RevocationVerify revocationVerify,
			CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf, TYPE_XML typeXML, String xpath) {
		super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
		this.typeXML=typeXML;
		this.xpath = xpath;
	}
	
	public XmlParameters(byte[] bytesToSign, RevocationVerify revocationVerify,
			CertificateConfiguration certificateConf, CertiTokenConfiguration certiTokenConf) {
		super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
	}
	
	
	@Override
	public void validate() throws SignatureParametersException {
		super.validateData("S0103");
		// With all three null, S0103 alone is thrown before any parse is tried.
		if (tagToSign == null && sigPolicyId==null && policyDocumentStream==null)
		{
			throw new SignatureParametersException(SignatureParametersException.getMessage("S0103"));
		}
		else 
		{
			if(!isAGoodXml(bytesToSign))
			{
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0103") + " " + "Los bytes ingresados no corresponden a un archivo xml.");
			}
		}
		// certiToken is inherited; only in that mode are typeXML and refURI checked, and an empty
		// refURI fails like a null one.
		if(certiToken) {
			if(this.typeXML == null) 
			{
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0103") + " " + "El tipo de XML no puede ser nulo");
			}
			else if(this.typeXML.equals(TYPE_XML.XML_DETACHED) && (this.refURI == null || "".equals(this.refURI)))
			{
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0103") + " " + "El atributo RefURI no puede ser nulo o estar vacÃ­o");
			}
		}
	}
	
	   /**
	    * Parses the bytes into a DOM that is thrown away, reporting only whether parsing worked.
	    * An empty array does not parse and gives false, and builder setup and parse errors also
	    * map to false.
	    */
	   public static boolean isAGoodXml(byte[] bytesXml){
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	        try {
	            // no resolver entidades ni DTD externos
	            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        } catch (ParserConfigurationException e) {
	            // el parser no soporta estas opciones; se sigue con la configuracion por defecto
	        }
	        DocumentBuilder db;
	        try {
	            db = dbf.newDocumentBuilder();
	        } catch (ParserConfigurationException e) {
	            return false;
	        }
	        InputStream is = new ByteArrayInputStream(bytesXml);
	        try {
	            db.parse(is);
	            return true;
	        } catch (SAXException e) {
	            return false;
	        } catch (IOException e) {
	            return false;
	        }
	    }


	public String getTagToSign() {
		return tagToSign;
	}


	public void setTagToSign(String tagToSign) {
		this.tagToSign = tagToSign;
	}
	
	/**
	 * Sets the flag even when tsaProperties is null, and none of the code here resets it. The body
	 * shown never throws the declared KronosException.
	 */
	public void setTimeStampSettings(TSAProperties tsaProperties) throws KronosException{
		
		this.timestamp=true;
		this.tsaProperties=tsaProperties;

	}
	public boolean isTimestamp() {
		return timestamp;
	}

	public TSAProperties getTsaProperties() {
		return tsaProperties;
	}

	public String getSigPolicyId() {
		return sigPolicyId;
	}

	public void setSigPolicyId(String sigPolicyId) {
		this.sigPolicyId = sigPolicyId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public byte[] getPolicyDocumentStream() {
		return policyDocumentStream;
	}

	public void setPolicyDocumentStream(byte[] policyDocumentStream) {
		this.policyDocumentStream = policyDocumentStream;
	}

	public TYPE_XML getTypeXML() {
		return typeXML;
	}

	public void setTypeXML(TYPE_XML typeXML) {
		this.typeXML = typeXML;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getRefURI() {
		return refURI;
	}

	public void setRefURI(String refURI) {
		this.refURI = refURI;
	}
}
