/*
 * Holds the PDF-specific options for one signature on top of the common SignatureParameters data,
 * and checks them before signing. Grouped setters store related values and switch on a matching
 * flag (cypher, visible signature, timestamp, encryption or LTV), and validate checks the groups
 * whose flag is on. validate also confirms that the bytes open as a PDF with iText's PdfReader,
 * using the stored password when the document is marked as encrypted. For visible signatures it
 * decodes each ImageSettings' image bytes into an iText Image and sets it on that ImageSettings,
 * so validate has to run before that image is read.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PdfParameters extends SignatureParameters {

	private  boolean 									cypherPDF;
	private  String 									passwordPDF;
	private  String										signFielName;
	private  String										signReason;
	private  String										signLocation;
	private  boolean									signVisible;
	private  byte[]										byteImage;
	private  Image										image;
	private  Rectangle									rectangle;
	private  int										signPage;
	private  boolean									imageValidation;
	private  String										contentSignature;
	private  boolean									timestamp;
	private  TSAProperties								tsaProperties;
	private  boolean									encryption;
	private  int										permissions;
	private  String										userPassword;
	private  boolean									strength;
	private  PdfSignatureAppearance.RenderingMode		renderingSignature;
	private  PdfParametersSignature						pdfParametersSignature;
	private  boolean									ltvValidation;
	private  TSAProperties								ltvTsaProperties;
	private  RevocationVerify							ltvRevocationVerify;
	private  String										ltvTsaCertificates;
	private	 boolean									pdfByParts=false;		
	private  List<ImageSettings> 						imageSettingList;
	/**
	 * Both lists start empty rather than null, so items can be added through the getters without
	 * calling a setter first; the setters replace the list object itself.
	 */
	private  ArrayList<byte[]>							metadata=new ArrayList<byte[]>();
	private  ArrayList<byte[]>							biometricData=new ArrayList<byte[]>();		
	/**
	 * Starts at iText's NOT_CERTIFIED level, a plain approval signature rather than a
	 * certification one, until setPdfSignTypeConstants changes it.
	 */
	private int											pdfSignTypeConstants = PdfSignatureAppearance.NOT_CERTIFIED;
	private  HashMap<String, String>					personalProperties;
	private  boolean									noAllowCopy;
	private  List<X509Certificate>						ltvX509Certificates;
	
	/**
	 * @return the pdfByParts
	 */
	public boolean isPdfByParts() {
		return pdfByParts;
	}

	/**
	 * @param pdfByParts the pdfByParts to set
	 */
	public void setPdfByParts(boolean pdfByParts) {
		this.pdfByParts = pdfByParts;
	}

	public PdfParameters(		
			byte[]										bytesToSign,
			RevocationVerify							revocationVerify,
			CertificateConfiguration					certificateConf,
			CertiTokenConfiguration						certiTokenConf){
		
		super(bytesToSign, revocationVerify, certificateConf, certiTokenConf);
		// Created here and never replaced in this class, so getPdfParametersSignature does not
		// return null.
		this.pdfParametersSignature = new PdfParametersSignature();
	}

	/**
	 * @param passwordPDF the passwordPDF to set
	 */
	public void isCypherPDF(String passwordPDF) {
		// Marks the document as password-protected; validate then rejects a null or empty password
		// and reopens the bytes with it.
		this.cypherPDF=true;
		this.passwordPDF = passwordPDF;
	}
	
	
	/**
	 * @param signReason
	 * @param signLocation
	 */
	public void setInformation(
			String										signReason,
			String 										signLocation){
		this.signReason = signReason;
		this.signLocation = signLocation;
	}
	
	/**
	 * @param signFielName
	 * @param byteImage
	 * @param rectangle
	 * @param signPage
	 * @param imageValidation
	 * @param contentSignature
	 * @param renderingSignature
	 */
	public void setImageSettings(
			String										signFielName,
			byte[] 										byteImage, 
			Rectangle 									rectangle, 
			int 										signPage, 
			boolean 									imageValidation,
			String 										contentSignature,
			PdfSignatureAppearance.RenderingMode 		renderingSignature){
			this.signFielName = signFielName;
			this.signVisible = true;
			this.byteImage = byteImage;
			this.rectangle = rectangle;
			this.signPage = signPage;
			this.imageValidation = imageValidation;
			this.contentSignature = contentSignature;
			this.renderingSignature = renderingSignature;
			// A fresh one-element list replaces any list set earlier, so calling this after the
			// list form discards those settings.
			this.imageSettingList= new LinkedList<ImageSettings>();
			// The settings object receives the signPage argument; the fields above hold the same
			// values for this class's own getters.
			this.imageSettingList.add(new ImageSettings(this.signFielName, this.byteImage, this.rectangle, signPage, this.imageValidation, this.contentSignature, this.renderingSignature));
	}
	
	/**
	 * imageSettingList
	 */
	public void setImageSettings(List<ImageSettings> imageSettingList){		
			// The caller's list is stored as given; a null or empty list is only rejected later,
			// by validate.
			this.signVisible = true;
			this.imageSettingList= imageSettingList;
	}

	/**
	 * @param tsaProperties
	 * @throws KronosException 
	 */
	public void setTimeStampSettings(TSAProperties tsaProperties) throws KronosException{		
			// Turns timestamping on; validate does not check the stored properties.
			this.timestamp = true;
			this.tsaProperties = tsaProperties;
	}

	/**
	 * @param permissions
	 * @param userPassword
	 * @param strength
	 */
	public void setEncryption(
			int 										permissions, 
			String 										userPassword,
			boolean 									strength) {
		
			// For this group validate checks only userPassword; permissions and strength are
			// stored unchecked.
			this.encryption = true;
			this.permissions = permissions;
			this.userPassword = userPassword;
			this.strength = strength;
	}
	
	/**
	 * @param ltvTsaCertificates
	 * @param ltvTsaProperties
	 * @param ltvRevocationVerify
	 */
	public void setLtv(
			String 										ltvTsaCertificates,
			TSAProperties 								ltvTsaProperties,
			RevocationVerify 							ltvRevocationVerify) {
		
			this.ltvValidation = true;			
			// validate treats this as a file-system path that must exist when LTV is on.
			this.ltvTsaCertificates = ltvTsaCertificates;
			this.ltvTsaProperties = ltvTsaProperties;
			this.ltvRevocationVerify = ltvRevocationVerify;
	}
	
	@Override
	public void validate() throws SignatureParametersException {
		// The superclass checks run first, under the same message code S0105 used by every failure
		// below.
		super.validateData("S0105");
		File tsaCert = null;
		if(ltvTsaCertificates!=null)
			tsaCert = new File(this.ltvTsaCertificates);
		// A null or nonexistent LTV certificate path fails only when LTV is on; with LTV off the
		// path is not checked.
		if(ltvValidation && (tsaCert == null || !tsaCert.exists()))
			throw new SignatureParametersException	
			(SignatureParametersException.getMessage("S0105") 
					+ " El directorio " + ltvTsaCertificates + " no existe");
		
		// Exactly one parse check runs: with the stored password when the document is marked as
		// encrypted, otherwise without one.
		if(this.cypherPDF){
			if(passwordPDF == null || passwordPDF.isEmpty())
				throw new SignatureParametersException	
				(SignatureParametersException.getMessage("S0105") 
						+ " El password con el que esta cifrado el PDF no puede estar vacio.");
			else{
				if(!PdfParameters.isAGoodPdfCypher(bytesToSign,passwordPDF))				
					throw new SignatureParametersException	
					(SignatureParametersException.getMessage("S0105") 
							+ " El documento ingresado no corresponde a un archivo PDF.");	
			}
		}
		else{
			if(!PdfParameters.isAGoodPdf(bytesToSign))
				throw new SignatureParametersException	
				(SignatureParametersException.getMessage("S0105") 
						+ " El documento ingresado no corresponde a un archivo PDF.");		
		}			
		
		if(signVisible){
			// The list and each of its ImageSettings are checked only for a visible signature;
			// with signVisible off this whole block is skipped.
			if(imageSettingList == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración ImageSettings no puede ser nula.");
			if(imageSettingList.size() == 0)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Por lo menos es necesario una configuración ImageSettings para firma visible. ");					
			for (ImageSettings imageSettings : imageSettingList) {
				if(imageSettings.getSignFielName() == null)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El nombre de la firma no puede estar vacio.");					
				if(imageSettings.getSignFielName().isEmpty())
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El nombre de la firma no puede estar vacio.");
				if(imageSettings.getRectangle() == null)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El rectangulo del PDF no puede ser nulo.");					
				// A non-empty page array takes precedence over the single page number, and pages
				// are 1-based. For example, pages {2, 0} fail on 0, and with no array a signPage
				// of 0 fails.
				if(imageSettings.getSignPages() != null && imageSettings.getSignPages().length > 0)
				{
					for (int page: imageSettings.getSignPages())
					{
						if(page <=0)
							throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La página debe ser un número mayor o igual a uno.");
					}
				} else if(imageSettings.getSignPage() <=0)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La página debe ser un número mayor o igual a uno.");
	
				if(imageSettings.getRenderingSignature() == null)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El tipo de renderizado no debe ser nulo.");
				if(imageSettings.getContentSignature() == null)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El texto de la firma (contentSignature) no puede ser nulo.");
				// Image bytes are optional; when present they are decoded here and the result is
				// stored on the ImageSettings, so a successful validate leaves each settings
				// object that has bytes with its Image ready.
				if(imageSettings.getByteImage() != null){
					// An IOException is reported as bytes that are not an image; the other two
					// exceptions share a generic image-creation message.
					try {			
						imageSettings.setImage(Image.getInstance(imageSettings.getByteImage()));
					} catch (BadElementException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Error al crear la imagen en el PDF.");
					} catch (MalformedURLException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Error al crear la imagen en el PDF.");
					} catch (IOException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " los bytes ingresados no corresponden a una imagen.");
					}
				}
			}
			
		}
		// Encryption requires only a non-empty user password; the permissions value is not
		// range-checked.
		if(encryption)
			if(userPassword == null || userPassword.isEmpty())
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La clave de encripción no puede estar vacía.");
		
		// LTV needs both its timestamp and revocation configurations; its certificate path was
		// already checked at the top.
		if(ltvValidation){
			if(ltvTsaProperties == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración de estampa del ltv no debe ser nula.");
			if(ltvRevocationVerify == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración de revocación del ltv no debe ser nula.");
		}
	}

	/**
	 * @param bytes
	 * @return estado de validación del documento pdf
	 */
	public static Boolean isAGoodPdf(byte[] bytes ){
		// Returns true only if PdfReader parses the bytes; an IOException yields false after a
		// printed stack trace, and other exceptions are not caught here.
		Boolean isGood=false;
		try {
			@SuppressWarnings("unused")
			PdfReader reader = new PdfReader( bytes);
			isGood=true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return isGood;
	}
	
	/**
	 * @param bytes
	 * @param password
	 * @return estado de validación del pdf incluyendo un password
	 */
	public static Boolean isAGoodPdfCypher(byte[] bytes, String password){
		// Same check as isAGoodPdf, but it opens the bytes with the password's bytes in the
		// platform default charset. An IOException, which in iText includes a wrong password,
		// quietly yields false. Callers must pass a non-null password, as validate does.
		Boolean isGood=false;
		
		try {			
			@SuppressWarnings("unused")
			PdfReader reader = new PdfReader(bytes, password.getBytes());
			isGood=true;
			
		} catch (IOException e) {
		}
		
		return isGood;
	}

	public String getSignFielName() {
		return this.signFielName;
	}

	/**
	 * @return the signReason
	 */
	public String getSignReason() {
		return this.signReason;
	}

	/**
	 * @return the signLocation
	 */
	public String getSignLocation() {
		return this.signLocation;
	}

	/**
	 * @return the signVisible
	 */
	public boolean isSignVisible() {
		return this.signVisible;
	}

	/**
	 * @return the byteImage
	 */
	public byte[] getByteImage() {
		return this.byteImage;
	}

	/**
	 * @return the image
	 */
	public Image getImage() {
		return this.image;
	}

	/**
	 * @return the rectangle
	 */
	public Rectangle getRectangle() {
		return this.rectangle;
	}

	/**
	 * @return the signPage
	 */
	public int getSignPage() {
		return this.signPage;
	}

	/**
	 * @return the imageValidation
	 */
	public boolean isImageValidation() {
		return this.imageValidation;
	}

	/**
	 * @return the contentSignature
	 */
	public String getContentSignature() {
		return this.contentSignature;
	}

	/**
	 * @return the renderingSignature
	 */
	public PdfSignatureAppearance.RenderingMode getRenderingSignature() {
		return this.renderingSignature;
	}

	/**
	 * @return the timestamp
	 */
	public boolean isTimestamp() {
		return this.timestamp;
	}

	/**
	 * @return the tsaProperties
	 */
	public TSAProperties getTsaProperties() {
		return this.tsaProperties;
	}

	/**
	 * @return the encryption
	 */
	public boolean isEncryption() {
		return this.encryption;
	}

	/**
	 * @return the permissions
	 */
	public int getPermissions() {
		return this.permissions;
	}

	/**
	 * @return the userPassword
	 */
	public String getUserPassword() {
		return this.userPassword;
	}

	/**
	 * @return the strength
	 */
	public boolean isStrength() {
		return this.strength;
	}

	/**
	 * @return the ltvValidation
	 */
	public boolean isLtvValidation() {
		return this.ltvValidation;
	}

	/**
	 * @return the ltvTsaProperties
	 */
	public TSAProperties getLtvTsaProperties() {
		return this.ltvTsaProperties;
	}

	/**
	 * @return the ltvRevocationVerify
	 */
	public RevocationVerify getLtvRevocationVerify() {
		return this.ltvRevocationVerify;
	}

	/**
	 * @return the ltvTsaCertificates
	 */
	public String getLtvTsaCertificates() {
		return this.ltvTsaCertificates;
	}

	/**
	 * @return the cypherPDF
	 */
	public boolean isCypherPDF() {
		return this.cypherPDF;
	}

	/**
	 * @return the passwordPDF
	 */
	public String getPasswordPDF() {
		return this.passwordPDF;
	}

	/**
	 * @return the pdfParametersSignature
	 */
	public PdfParametersSignature getPdfParametersSignature() {
		return this.pdfParametersSignature;
	}

	public List<ImageSettings> getImageSettingList() {
		return this.imageSettingList;
	}
	/**
	 * Unlike setImageSettings(List), this leaves signVisible unchanged, so validate checks the
	 * list only if visibility was switched on elsewhere.
	 */
	public void setImageSettingList(List<ImageSettings> imageSettingList) {
		this.imageSettingList = imageSettingList;
	}

	/**
	 * @return the metadata
	 */
	public ArrayList<byte[]> getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(ArrayList<byte[]> metadata) {
		this.metadata = metadata;
	}

	/**
	 * @return the biometricData
	 */
	public ArrayList<byte[]> getBiometricData() {
		return biometricData;
	}

	/**
	 * @param biometricData the biometricData to set
	 */
	public void setBiometricData(ArrayList<byte[]> biometricData) {
		this.biometricData = biometricData;
	}

	public int getPdfSignTypeConstants() {
		return this.pdfSignTypeConstants;
	}
	public void setPdfSignTypeConstants(int pdfSignTypeConstants) {
		this.pdfSignTypeConstants = pdfSignTypeConstants;
	}

	
	public HashMap<String, String> getPersonalProperties() {
		return personalProperties;
	}
	public void setPersonalProperties(HashMap<String, String> personalProperties) {
		this.personalProperties = personalProperties;
	}

	public boolean isNoAllowCopy() {
		return noAllowCopy;
	}
	public void setNoAllowCopy(boolean noAllowCopy) {
		this.noAllowCopy = noAllowCopy;
	}

	public List<X509Certificate> getLtvX509Certificates() {
		return ltvX509Certificates;
	}
	public void setLtvX509Certificates(List<X509Certificate> ltvX509Certificates) {
		this.ltvX509Certificates = ltvX509Certificates;
	}

}
