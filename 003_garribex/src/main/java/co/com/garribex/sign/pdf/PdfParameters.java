/*
 * Collects the options for signing a PDF: reason and location, visible-signature image settings,
 * timestamping, encryption, long-term validation, and the password of an already encrypted input.
 * Each configuring method both stores its values and raises a boolean flag, and validate() checks
 * only the groups whose flag is set. validate() throws SignatureParametersException, with the
 * message for code S0105 as a prefix, at the first problem it finds. It also decodes each entry's
 * image bytes into an iText Image and stores it on that entry, so those images are filled in only
 * after validate() has run.
 */
package co.com.garribex.sign.pdf;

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
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

public class PdfParameters extends SignatureParameters{

	private boolean cypherPDF;
	private String passwordPDF;
	private String signFielName;
	private String signReason;
	private String signLocation;
	private boolean signVisible;
	private byte[] byteImage;
	private Image image;
	private Rectangle rectangle;
	private int signPage;
	private boolean imageValidation;
	private String contentSignature;
	private boolean timestamp;
	private TSAProperties tsaProperties;
	private boolean encryption;
	private int permissions;
	private String userPassword;
	private boolean strength;
	private RenderingMode renderingSignature;
	/**
	 * Created once in the constructor and never reassigned here, so the getter returns the same
	 * instance on every call.
	 */
	private PdfParametersSignature pdfParametersSignature;
	private boolean ltvValidation;
	private TSAProperties ltvTsaProperties;
	private RevocationVerify ltvRevocationVerify;
	private String ltvTsaCertificates;
	/**
	 * Stays null until one of the setImageSettings overloads or setImageSettingList is called.
	 */
	private List<ImageSettings> imageSettingList;

	public PdfParameters(byte[] bytesToSign, RevocationVerify revocationVerify, CertificateConfiguration certificateConf) {
		super(bytesToSign, revocationVerify, certificateConf);
		this.pdfParametersSignature = new PdfParametersSignature();
	}

	/**
	 * Marks the input PDF as password-protected and stores the password used to open it. The
	 * password is not checked here; validate() rejects a null or empty one.
	 */
	public void isCypherPDF(String passwordPDF){
		this.cypherPDF = true;
		this.passwordPDF = passwordPDF;
	}

	public void setInformation(String signReason, String signLocation){
		this.signReason = signReason;
		this.signLocation = signLocation;
	}
	
	/**
	 * Keeps the arguments in the single-image fields and also wraps them in a one-entry list,
	 * which is the list that validate() actually checks.
	 */
	public void setImageSettings(String signFielName, byte[] byteImage, Rectangle rectangle, int signPage, 
			boolean imageValidation, String contentSignature, RenderingMode renderingSignature){
		this.signFielName = signFielName;
		this.signVisible = true;
		this.byteImage = byteImage;
		this.rectangle = rectangle;	
		this.signPage = signPage;
		this.imageValidation = imageValidation;
		this.contentSignature = contentSignature;
		this.renderingSignature = renderingSignature;		
		// A new list is made on each call, so a second call drops any entries from an earlier call
		// or from setImageSettings(List).
		imageSettingList = new LinkedList<ImageSettings>();
		imageSettingList.add(new ImageSettings(this.signFielName, this.byteImage, this.rectangle, 
				signPage, this.imageValidation, this.contentSignature, this.renderingSignature));
	}
	
	/**
	 * Stores the caller's list reference as given. A null or empty list is accepted here but
	 * rejected by validate() because signVisible is now true.
	 */
	public void setImageSettings(List<ImageSettings> imageSettingList){
		this.signVisible = true;
		this.imageSettingList = imageSettingList;
	}

	/**
	 * Only records the settings. Nothing in this body throws KronosException.
	 */
	public void setTimeStampSettings(TSAProperties tsaProperties) throws KronosException {
		this.timestamp = true;
		this.tsaProperties = tsaProperties;
	}

	/**
	 * Only userPassword is checked later, and it must be non-empty. The permissions and strength
	 * values pass through unvalidated.
	 */
	public void setEncryption(int permissions, String userPassword, boolean strength) {
		this.encryption = true;
		this.permissions = permissions;
		this.userPassword = userPassword;
		this.strength = strength;
	}

	/**
	 * The null checks on the TSA and revocation settings are deferred to validate().
	 * ltvTsaCertificates is never checked.
	 */
	public void setLtv(String ltvTsaCertificates, TSAProperties ltvTsaProperties, RevocationVerify ltvRevocationVerify){
		this.ltvValidation = true;
		this.ltvTsaCertificates = ltvTsaCertificates;
		this.ltvTsaProperties = ltvTsaProperties;
		this.ltvRevocationVerify = ltvRevocationVerify;
	}

	@Override
	public void validate() throws SignatureParametersException{
		// The base-class checks run first under the same code, so their failures are reported
		// before any PDF-specific one.
		super.validateData("S0105");
		// An encrypted input is opened with its password, and a plain one without. The
		// empty-password check comes before the open attempt so that the error names the password
		// rather than the file.
		if(this.cypherPDF){
			if(this.passwordPDF == null || this.passwordPDF.isEmpty())
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El password con el que esta cifrado el PDF no puede estar vacio."); 
			if(!isAGoodPdfCypher(this.bytesToSign, this.passwordPDF))
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El documento ingresado no corresponde a un archivo PDF.");
		}else{
			if(!isAGoodPdf(this.bytesToSign))
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El documento ingresado no corresponde a un archivo PDF.");
		}
		if(this.signVisible){
			if (this.imageSettingList == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración ImageSettings no puede ser nula.");
			if (this.imageSettingList.size() == 0)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Por lo menos es necesario una configuración ImageSettings para firma visible. ");
			// Entries are checked in list order, and the first invalid entry stops validation.
			for(ImageSettings imageSettings : imageSettingList){
				if(imageSettings.getSignFielName() == null || imageSettings.getSignFielName().isEmpty()) 
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El nombre de la firma no puede estar vacio."); 
				if(imageSettings.getRectangle() == null) 
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El rectangulo del PDF no puede ser nulo."); 
				// A non-empty signPages array takes precedence, and every page in it must be at
				// least 1. Only when the array is null or empty is signPage checked. For example,
				// signPages {1, 0} fails on 0, while an empty signPages with signPage 2 passes.
				if(imageSettings.getSignPages() != null && imageSettings.getSignPages().length > 0){
					for(int page : imageSettings.getSignPages())
						if(page <= 0) 
							throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La página debe ser un número mayor o igual a uno.");	
				}else if(imageSettings.getSignPage() <= 0) 
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La página debe ser un número mayor o igual a uno.");
				if(imageSettings.getRenderingSignature() == null)
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El tipo de renderizado no debe ser nulo.");
				if(imageSettings.getContentSignature() == null) 
					throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " El texto de la firma (contentSignature) no puede ser nulo.");
				// Image bytes are optional. When they are present, iText decodes them and the
				// result is stored on the entry as a side effect. An IOException produces a
				// message saying the bytes are not an image, and the other two errors produce a
				// generic image error.
				if(imageSettings.getByteImage() != null)
					try {
						imageSettings.setImage(Image.getInstance(imageSettings.getByteImage()));
					} catch (BadElementException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Error al crear la imagen en el PDF.");  
					}catch (MalformedURLException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " Error al crear la imagen en el PDF."); 
					} catch (IOException e) {
						throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " los bytes ingresados no corresponden a una imagen.");  
					}
			}
		}
		// When encryption is on, the user password must be non-empty. The permission bits are not
		// range-checked.
		if(this.encryption && (this.userPassword == null || this.userPassword.isEmpty()))
			throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La clave de encripción no puede estar vacía."); 

		if(this.ltvValidation){
			if(this.ltvTsaProperties == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración de estampa del ltv no debe ser nula.");
			if(this.ltvRevocationVerify == null)
				throw new SignatureParametersException(SignatureParametersException.getMessage("S0105") + " La configuración de revocación del ltv no debe ser nula.");
		}
	}

	/**
	 * Reads pdf and assures that is a correct format.
	 * 
	 * @param PDF
	 * @return Boolean that says if if is a good PDF file.
	 */
	public static Boolean isAGoodPdf(byte[] PDF){
		// Success means iText could parse the bytes into a PdfReader. An IOException turns into
		// false after printing its stack trace, and other runtime exceptions propagate to the
		// caller.
		Boolean isGood = false;
		try {
			new PdfReader(PDF);
			isGood = true;
		} catch (IOException e) {
			e.printStackTrace();		
		}
		return isGood;
	}

	/**
	 * Reads a cypher pdf and assures that is a correct format with the password given.
	 * 
	 * @param PDF
	 * @return Boolean that says if if is a good cypher PDF file.
	 */
	public static Boolean isAGoodPdfCypher(byte[] PDF, String password){
		// validate() calls this only after rejecting a null or empty password; a null here would
		// fail at getBytes. The bytes follow the platform default charset. Unlike isAGoodPdf, an
		// IOException is swallowed without output.
		Boolean isGood = false;
		try {
			new PdfReader(PDF, password.getBytes());
			isGood = true;
		} catch (IOException e) {
		}
		return isGood;
	}

	/**
	 * These single-image getters reflect only the seven-argument setImageSettings. The list
	 * overload leaves them at their defaults, so callers needing every entry should read
	 * getImageSettingList().
	 */
	public String getSignFielName() {
		return signFielName;
	}
	public String getSignReason() {
		return signReason;
	}
	public String getSignLocation() {
		return signLocation;
	}
	public boolean isSignVisible() {
		return signVisible;
	}
	public byte[] getByteImage() {
		return byteImage;
	}
	public Image getImage() {
		return image;
	}
	public Rectangle getRectangle() {
		return rectangle;
	}
	public int getSignPage() {
		return signPage;
	}
	public boolean isImageValidation() {
		return imageValidation;
	}
	public String getContentSignature() {
		return contentSignature;
	}
	public RenderingMode getRenderingSignature() {
		return renderingSignature;
	}
	public boolean isTimestamp() {
		return timestamp;
	}
	public TSAProperties getTsaProperties() {
		return tsaProperties;
	}
	public boolean isEncryption() {
		return encryption;
	}
	public int getPermissions() {
		return permissions;
	}
	public String getUserPassword() {
		return userPassword;
	}
	public boolean isStrength() {
		return strength;
	}
	public boolean isLtvValidation() {
		return ltvValidation;
	}
	public TSAProperties getLtvTsaProperties() {
		return ltvTsaProperties;
	}
	public RevocationVerify getLtvRevocationVerify() {
		return ltvRevocationVerify;
	}	
	public String getLtvTsaCertificates() {
		return ltvTsaCertificates;
	}
	public boolean isCypherPDF() {
		return cypherPDF;
	}
	public String getPasswordPDF() {
		return passwordPDF;
	}
	public PdfParametersSignature getPdfParametersSignature() {
		return pdfParametersSignature;
	}
	/**
	 * Returns the stored list itself, so changes made through it affect what validate() checks.
	 */
	public List<ImageSettings> getImageSettingList() {
		return imageSettingList;
	}
	/**
	 * Replaces the list without setting signVisible, unlike setImageSettings(List). Called alone,
	 * it leaves validate() skipping every image check.
	 */
	public void setImageSettingList(List<ImageSettings> imageSettingList) {
		this.imageSettingList = imageSettingList;
	}
	
}
