package co.com.garribex.main;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.pdf.LocTextExtractionStrategy;
import co.com.garribex.sign.pdf.PdfParameters;
import co.com.garribex.sign.pdf.PdfSign;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.trustedx.sign.logic.SignEngineLogic;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FirmaTokenVirtual {

	private boolean visible = false;
	private boolean estampado = false;
	private boolean ltv = false;
	private boolean signByParts = false;
	private boolean imageValidation = false;
	private String signType;
	private int pdfSignTypeConstants = PdfSignatureAppearance.NOT_CERTIFIED;
	private String pdf2SignImagePath;
	private String signReason;
	private String signLocation;
	private String signFieldName;
	private String tsaURL;
	private String tsaPolicyOID;
	private String signPage;
	private String stringToFind;
	private int lowerLeftX;
	private int lowerLeftY;
	private int upperRightX;
	private int upperRightY;
	private String contentSignature;
	private String certificatePathStamp;
	private String certificateStampPass;
	private String hashAlgorithm;
	private String pathTsaCertificates;
	String verifyType;

	String crlPath;
	String keyStorePath;
	private String tokenURL;

	public void setup(String signReason, String signLocation) {
		this.signReason = signReason;
		this.signLocation = signLocation;
	}

	/**
	 * 
	 * @param signFieldName
	 *            Nombre del campo para la firm
	 * @param pdf2SignImagePath
	 *            Ruta absoluta donde se encuentra la imagen a mostrar en la
	 *            firma visible
	 * @param signPage
	 *            Numero de la pagina o paginas en la que se realizará la
	 *            aparicion de las firmas visibles. SI EL VALOR ES (0) O (vacio),
	 *            MOSTRARÁ LA APARICION DE LA FIRMA EN TODAS LAS PAGINAS DEL PDF.
	 *            SI EL VALOR ES (-1) MOSTRARÁ LA APARICIÓN DE LA FIRMA EN LA
	 *            ÚLTIMA PÁGINA DEL PDF.
	 * @param contentSignature
	 *            Texto de validación para firma visible
	 * @param imageValidation
	 *            Muestra o no una imagen como marca de aguas para la firma
	 *            visible
	 * @param stringToFind
	 *            Palabra a buscar en el PDF, si la palabra es encontrada la firma
	 *            aparecerá en las coordenadas donde se encuentre la misma
	 */
	public void setImageSettings(String signFieldName, String pdf2SignImagePath, String signPage, int lowerLeftX,
			int lowerLeftY, int upperRightX, int upperRightY, String contentSignature, boolean imageValidation,
			String stringToFind) {
		// Calling this method is what turns the visible signature on. There is no way to turn it
		// off again.
		this.signFieldName = signFieldName;
		this.pdf2SignImagePath = pdf2SignImagePath;
		this.signPage = signPage;
		this.lowerLeftX = lowerLeftX;
		this.lowerLeftY = lowerLeftY;
		this.upperRightX = upperRightX;
		this.upperRightY = upperRightY;
		this.contentSignature = contentSignature;
		this.visible = true;
		this.imageValidation = imageValidation;
		this.stringToFind = stringToFind;
	}

	/**
	 * 
	 * @param tsaURL
	 *            url de la tsa
	 * @param tsaPolicyOID
	 *            oid de la tsa
	 * @param certificatePathStamp
	 *            traer los archivos y configurar el path (location)
	 * @param certificateStampPass
	 *            clave del certificado para PDF o de usuario para xml
	 * @param hashAlgorithm
	 *            no se usa; el sellado de tiempo usa siempre SHA-256
	 */
	public void setTSAProperties(String tsaURL, String tsaPolicyOID, String certificatePathStamp,
			String certificateStampPass, String hashAlgorithm) {
		this.tsaURL = tsaURL;
		this.tsaPolicyOID = tsaPolicyOID;
		this.certificatePathStamp = certificatePathStamp;
		this.certificateStampPass = certificateStampPass;
		// The hashAlgorithm argument is ignored, and SHA-256 is always used for the time stamp.
		this.hashAlgorithm = "SHA-256";
		this.estampado = true;
	}

	/**
	 * 
	 * @param pathTsaCertificates
	 *            path donde se encuentran los certificados de la tsa que estás
	 *            usando
	 */
	public void setLtvProperties(String pathTsaCertificates) {
		// Calling this method enables LTV. The PDF path also passes the TSA properties along, and
		// these stay null unless time stamping was configured.
		this.pathTsaCertificates = pathTsaCertificates;
		this.ltv = true;
	}

	/**
	 * 
	 * @param verifyType
	 *            tipo de verificacion de revocacion
	 * @param crlPath
	 *            ruta de la CRL
	 * @param keyStorePath
	 *            ruta del almacen de claves para la verificacion
	 */
	public void setVerify(String verifyType, String crlPath, String keyStorePath) {
		this.verifyType = verifyType;
		this.crlPath = crlPath;
		this.keyStorePath = keyStorePath;
	}

	/**
	 * @param signType
	 *            tipo de firma a realizar: XADES-T, PADES o, en cualquier
	 *            otro caso, PKCS7
	 */
	public void setSignType(String signType) {
		// Any value other than "XADES-T" or "PADES" falls back to PKCS7. A null value throws
		// NullPointerException.
		if (signType.equals("XADES-T")) {
			this.signType = SignFactory.XMLXadesT;
		} else if (signType.equals("PADES")) {
			this.signType = SignFactory.PDF;
		} else {
			this.signType = SignFactory.PKCS7;
		}
	}

	/**
	 * 
	 * @param pdfSignTypeConstants
	 *            tipo de certificacion para la firma: NOT_CERTIFIED, CERTIFIED_NO_CHANGES_ALLOWED,
	 *            CERTIFIED_FORM_FILLING o CERTIFIED_FORM_FILLING_AND_ANNOTATIONS
	 */
	public void setPdfSignTypeConstants(String pdfSignTypeConstants) {
		// The codes map to 0..3 in the listed order. An unrecognised name leaves the previous
		// value, which starts as 0 (not certified).
		if(pdfSignTypeConstants.equals("NOT_CERTIFIED")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.NOT_CERTIFIED;
		}else if(pdfSignTypeConstants.equals("CERTIFIED_NO_CHANGES_ALLOWED")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED;
		}else if(pdfSignTypeConstants.equals("CERTIFIED_FORM_FILLING")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_FORM_FILLING;
		}else if(pdfSignTypeConstants.equals("CERTIFIED_FORM_FILLING_AND_ANNOTATIONS")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS;
		}
	}

	public void setSignByParts(boolean signByParts) {
		this.signByParts = signByParts;

	}

	public void setTokenURL(String tokenURL) {
		this.tokenURL = tokenURL;
	}

	public void firmar(String filePath, String signedPath, String p12Certificate, String certificatePassword,
			boolean acro6Layers, String signXmlIdOrReason, boolean isVirtualToken) throws Exception {
		CertificateConfiguration cert = null;

		// A virtual token only produces PDF signatures. The certificate object gets an empty
		// validate(), so no local key material is loaded, and the p12 path and password are passed
		// to the token service instead.
		if (isVirtualToken) {
			if (!this.signType.equalsIgnoreCase(SignFactory.PDF)) {
				throw new Exception("Error con el tipo de firma para Token Virtual:" + "El tipo de firma debe ser PDF");
			}
			cert = new CertificateConfiguration() {
				@Override
				public void validate() throws CertificateInitException {
				}
			};

		} else {
			// A local signature reads the PKCS#12 file from disk and opens it with the given
			// password.
			cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
		}

		// configura los parametros para la verificación de ser necesario
		RevocationVerify revocationVerify = new RevocationVerify(verifyType, null, crlPath, null);
		revocationVerify.setKeyStorePath(this.keyStorePath);

		// configura las propiedades de la TSA
		TSAProperties tsaProperties = null;
		// Time stamping only happens after setTSAProperties. It reads the TSA client certificate
		// from certificatePathStamp.
		if (this.estampado) {
			TSAAuthentication autenticacion = new TSACertAuthentication(
					UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);

			tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);
		}

		// crea la lista con los objetos de parametros a utilizar
		ArrayList<SignatureParameters> lista = getParameters(tsaProperties, filePath, revocationVerify, cert, signXmlIdOrReason);
		Sign s = null;
		String hashesPdf = null;
		List<ProcessResponseSign> listaR = null;

		// Se evalua si es Token virtual para obtener la lista de Hashes a
		// firmar
		if (isVirtualToken) {
			s = SignFactory.getSigner(signType, lista);
			PdfSign pdf = (PdfSign) s;
			// The PDF signer first yields the hashes to be signed. The remote service returns the
			// finished signature results for the same PdfSign instance.
			hashesPdf = pdf.getHashs();

			try {
				SignEngineLogic sign = new SignEngineLogic();
				sign.setInformationVirtualToken(tokenURL, p12Certificate, certificatePassword);
				listaR = sign.signCms(hashesPdf, pdf);

			} catch (Exception e) {
				// An unreachable token provider gets its own message. Any other failure is
				// rewrapped with its message and cause.
				if (e.getCause() != null && e.getCause() instanceof NoRouteToHostException) {
					throw new Exception("Error con la Comunicación con el proveedor de Token.");
				} else {
					throw new Exception("Error obteniendo en la firma: " + e.getMessage() + " " + e.getCause() + " "
							+ e.getStackTrace());
				}
			}
		} else {

			s = SignFactory.getSigner(signType, lista);
			listaR = s.signData();
		}

		// Every successful result is written to the same signedPath. The first failed result that
		// carries a message aborts with its code and text. A failure with no messages is passed
		// over silently.
		for (ProcessResponseSign pp : listaR) {
			if (pp.isExito()) {
				UtilsSign.saveSignedFile(signedPath, pp.getResultado());
				if (pp.isTimeStamped()) {
					System.out.println(pp.getTimeStamp());
					// Prints the stamp time in seconds since the epoch.
					System.out.println(pp.getTimeStamp().getTime() / 1000);
				}
			} else {
				Iterator<MessageResponse> iterator = pp.getMessageResponse().iterator();
				if (iterator.hasNext()) {
					MessageResponse mm = iterator.next();
					throw new Exception(mm.getCodigo() + " " + mm.getMensaje());
				}
			}
		}

	}

	/**
	 * Builds a single-element list of parameters for the selected signature type. The input file
	 * is read fully into memory. PDF options such as the visible appearance, time stamp, LTV,
	 * signing by parts and certification level are applied only on the PDF path.
	 */
	private ArrayList<SignatureParameters> getParameters(TSAProperties tsaProperties, String filePath,
			RevocationVerify revocationVerify, CertificateConfiguration cert, String tagToSign) throws Exception {
		SignatureParameters signParameters = null;
		ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();

		// se valida si el tipo de firma es PDF para setear los parametros
		if (signType.equals(SignFactory.PDF)) {
			byte[] pdfBytes = UtilsSign.getBytesFromFile(filePath);
			signParameters = new PdfParameters(pdfBytes, revocationVerify, cert, null);
			((PdfParameters) signParameters).setInformation(signReason, signLocation);
			// se valida si se aplicara la firma visible para setear los
			// parametros en caso afirmativo
			if (visible) {

				List<ImageSettings> imageSettingList = new LinkedList<ImageSettings>();

				// The PDF is parsed here only to count pages and locate text. The signer receives
				// the original bytes.
				PdfReader reader = new PdfReader(pdfBytes);
				Integer noPaginaFinal = null;
				String variasPaginas = null;
				int noPaginas = reader.getNumberOfPages();
				int[] paginas = null;
				// Copies of the configured corner offsets, taken before the text-search branches
				// overwrite the corner fields. The per-page loops add each match's position to
				// these copies so earlier pages do not shift later ones.
				int ciix = lowerLeftX;
				int ciiy = lowerLeftY;
				int csdx = upperRightX;
				int csdy = upperRightY;

				//Busqueda de la última página si viene la constante @-1
				if ("-1".equals(signPage)) {
					noPaginaFinal = noPaginas;
					if (stringToFind == null || stringToFind.equals("")) {
						imageSettingList.add(new ImageSettings(signFieldName,
								UtilsSign.getBytesFromFile(pdf2SignImagePath),
								new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), noPaginaFinal,
								imageValidation, contentSignature, PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));
					}
				} else if (signPage == null || signPage.equals("0") || signPage.equals("")) {
					//Busqueda de la firma visible en todas las paginas si viene la constante @0
					paginas = new int[noPaginas];
					// Page numbers are 1-based, so a 3-page PDF gives {1, 2, 3}.
					for (int j = 0; j < noPaginas; j++) {
						paginas[j] = j + 1;
					}
					if (stringToFind == null || stringToFind.equals("")) {
						imageSettingList.add(new ImageSettings(signFieldName,
								UtilsSign.getBytesFromFile(pdf2SignImagePath),
								new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), paginas, imageValidation,
								contentSignature, PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));

						}
				} else {
					//Busqueda de la firma visible en varias paginas si viene como entrada de la constante signPage una cadena ("Pag1-Pag2-...Pagn")
					variasPaginas = signPage;
					if (stringToFind == null || stringToFind.equals("")) {
						// Pages come as "1-3-5". A non-numeric part makes Integer.parseInt throw
						// NumberFormatException. Only the upper bound is checked, so 0 or negative
						// numbers are passed through as they are.
						String[] cadena = variasPaginas.split("-");
						int[] pag = new int[cadena.length];
						for (int j = 0; j < pag.length; j++) {
							pag[j] = Integer.parseInt(cadena[j]);
							if (pag[j] > noPaginas) {
								throw new Exception("Problemas al configurar la firma visible, "
										+ "la pagina(s) ingresada(s) supera el numero total de pÃ¡gimas del PDF." + " Firmante: ");
							}
						}
						imageSettingList.add(new ImageSettings(signFieldName,
								UtilsSign.getBytesFromFile(pdf2SignImagePath),
								new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), pag, imageValidation,
								contentSignature, PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));
					}

				}
				//En esta seccion se busca la firma visible teniendo en cuenta el string to find
				if (stringToFind != null && !stringToFind.equals("")) {
					// With no explicit page list, every page is searched. The method fails only if
					// the text is found on none of them.
					if (paginas != null || signPage == null || signPage.equals("") || signPage.equals("0")) {
						boolean stringFound = false;
						for (int j = 0; j < noPaginas; j++) {
							// Reuses the array filled with page numbers 1..n when signPage was
							// empty or "0".
							paginas[j] = j + 1;
							LocTextExtractionStrategy location = new LocTextExtractionStrategy();
							// Both extraction settings are set before each page is parsed, because
							// a fresh strategy is built per page.
							location.setUndercontentCharacterSpacing(0.2f);
							location.setUndercontentHorizontalScaling(0.2f);
							PdfTextExtractor.getTextFromPage(reader, paginas[j], location);
							List<Rectangle> positions = location.GetTextLocations(stringToFind);
							if (!positions.isEmpty()) {
								// Only the first match on each page positions the box. The
								// configured offsets are added to its edges: a match whose left
								// edge is 100 with lowerLeftX 10 gives a left edge of 110. Pages
								// without a match are skipped, and the field name gets the page
								// number appended so each page has its own field.
								lowerLeftX = (int) positions.get(0).getLeft() + ciix;
								lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
								upperRightX = (int) positions.get(0).getRight() + csdx;
								upperRightY = (int) positions.get(0).getTop() + csdy;
								imageSettingList
										.add(new ImageSettings(signFieldName + paginas[j],
												UtilsSign.getBytesFromFile(pdf2SignImagePath),
												new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
												paginas[j], imageValidation, contentSignature,
												PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));
								stringFound = true;
							}

						}
						if (!stringFound) {
							throw new Exception("Problemas al configurar la firma visible, "
									+ "la palabra a buscar en el PDF no se encontro.");
						}
					}
					//Busqueda de firma visible para la útlima página
					if (noPaginaFinal != null) {
						LocTextExtractionStrategy location = new LocTextExtractionStrategy();
						location.setUndercontentCharacterSpacing(0.2f);
						location.setUndercontentHorizontalScaling(0.2f);
						PdfTextExtractor.getTextFromPage(reader, noPaginaFinal, location);
						List<Rectangle> positions = location.GetTextLocations(stringToFind);
						if (!positions.isEmpty()) {
							// Like the other branches, the match position is added to the saved copies.
							lowerLeftX = (int) positions.get(0).getLeft() + ciix;
							lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
							upperRightX = (int) positions.get(0).getRight() + csdx;
							upperRightY = (int) positions.get(0).getTop() + csdy;
							imageSettingList.add(new ImageSettings(signFieldName,
									UtilsSign.getBytesFromFile(pdf2SignImagePath),
									new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), noPaginaFinal,
									imageValidation, contentSignature, PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));

						} else {
							throw new Exception("Problemas al configurar la firma visible, "
									+ "la palabra a buscar en el PDF no se encontro.");
						}
					} else if (variasPaginas != null) {
						//Se configura la firma visible para varias paginas con el string to find incluido
						String[] cadena = variasPaginas.split("-");
						Integer[] pag = new Integer[cadena.length];
						for (int j = 0; j < pag.length; j++) {
							// With a page list and text to find, every listed page must contain
							// the text. Otherwise the whole signature setup fails rather than
							// skipping that page.
							pag[j] = Integer.parseInt(cadena[j]);
							if (pag[j] > noPaginas) {
								throw new Exception("Problemas al configurar la firma visible, "
										+ "la pagina(s) ingresada(s) supera el numero total de pÃ¡gimas del PDF.");
							} else {
								LocTextExtractionStrategy location = new LocTextExtractionStrategy();
								location.setUndercontentCharacterSpacing(0.2f);
								location.setUndercontentHorizontalScaling(0.2f);
								PdfTextExtractor.getTextFromPage(reader, pag[j], location);
								List<Rectangle> positions = location.GetTextLocations(stringToFind);

								if (positions.isEmpty()) {
									throw new Exception("Problemas al configurar la firma visible, "
											+ "la palabra a buscar en el PDF no se encontro");
								} else {
									lowerLeftX = (int) positions.get(0).getLeft() + ciix;
									lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
									upperRightX = (int) positions.get(0).getRight() + csdx;
									upperRightY = (int) positions.get(0).getTop() + csdy;
									imageSettingList.add(new ImageSettings(signFieldName + pag[j],
											UtilsSign.getBytesFromFile(pdf2SignImagePath),
											new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
											pag[j], imageValidation, contentSignature,
											PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION));
								}
							}
						}
					}

				}
				// The configured offsets are restored, so a later call on this instance starts from them.
				lowerLeftX = ciix; lowerLeftY = ciiy; upperRightX = csdx; upperRightY = csdy;
				// Visible signing was requested, so ending up with no appearance at all is treated
				// as a configuration error.
				if (imageSettingList.size() == 0) {
					throw new Exception("Problemas al configurar la firma visible, "
							+ "por favor revise parametros ingresados");
				}
				((PdfParameters) signParameters).setImageSettings(imageSettingList);
			}
			
			//Se colocan los demás parametros segun su disponibilidad
			if (tsaProperties != null) {
				((PdfParameters) signParameters).setTimeStampSettings(tsaProperties);
			}

			if (ltv) {
				((PdfParameters) signParameters).setLtv(this.pathTsaCertificates, tsaProperties, revocationVerify);
			}
			
			// Only called when the flag is set, so the parameters keep their own default
			// otherwise.
			if(signByParts) {
				((PdfParameters) signParameters).setPdfByParts(signByParts);
			}
			
			((PdfParameters) signParameters).setPdfSignTypeConstants(this.pdfSignTypeConstants);
			lista.add(signParameters);

		} else if (signType.equals(SignFactory.XMLXadesT)) {
			//Se inicializan los parametros para una firma XadesT y se les asigna sus respectivos elementos
			signParameters = new XmlParameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, cert, null,
					tagToSign);
			((XmlParameters) signParameters).setTimeStampSettings(tsaProperties);
			lista.add(signParameters);
		} else {
			//Se inicializan los parametros para una firma PKCS7 y se les asigna sus respectivos elementos
			signParameters = new PKCS7Parameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, cert, null,
					true);
			((PKCS7Parameters) signParameters).setFileNameAndExtension(new File(filePath).getName());
			if (tsaProperties != null) {
				((PKCS7Parameters) signParameters).setTimeStampSettings(tsaProperties);
			}
			lista.add(signParameters);
		}
		return lista;
	}

}
