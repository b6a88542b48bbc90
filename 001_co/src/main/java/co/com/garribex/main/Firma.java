package co.com.garribex.main;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.certificate.CertificateFromCertiToken;
import co.com.garribex.sign.pdf.LocTextExtractionStrategy;
import co.com.garribex.sign.pdf.PdfParameters;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Firma {

	private boolean visible = false, 
			        estampado = false, 
			        ltv = false, 
			        imageValidation = false;
	
	private String signType;
	
	private int pdfSignTypeConstants = PdfSignatureAppearance.NOT_CERTIFIED;
	
	private String stampType, 
	                pdf2SignImagePath,
	                signReason, 
	                signLocation, 
	                signFieldName,
	                tsaURL, 
	                tsaPolicyOID, 
	                signPage, 
	                stringToFind;

	private int lowerLeftX, 
				lowerLeftY, 
				upperRightX, 
				upperRightY;

	private String contentSignature, 
			       certificatePathStamp, 
			       certificateStampPass, 
			       hashAlgorithm, 
			       pathTsaCertificates;

	
	String verifyType;
	String crlPath; 
	String keyStorePath;
	
	public Firma() {
		
	}

	/**
	 * Configuración inicial del proceso de firma electrónica
	 * 
	 * @param signReason Razón de la firma electrónica
	 * @param signLocation Ubicación de la firma electrónica.
	 */
	public void setup(String signReason, String signLocation) {
		this.signReason = signReason;
		this.signLocation = signLocation;
	}

	/**
	 * Configuración de la imagen de una firma visible en el archivo PDF
	 * 
	 * @param signFieldName Nombre de la firma.
	 * @param pdf2SignImagePath Path de la imagen a firmar.
	 * @param signPage Página de la firma.
	 * @param lowerLeftX Coordenada X inferior izquierda.
	 * @param lowerLeftY Coordenada Y inferior izquierda.
	 * @param upperRightX Coordenada X superior derecha.
	 * @param upperRightY Coordenada Y superior derecha.
	 * @param contentSignature Descripcion de firma.
	 * @param imageValidation Parametro de validacion de imagen.
	 * @param stringToFind String a encontrar.
	 */
	public void setImageSettings(String signFieldName, String pdf2SignImagePath, String signPage, int lowerLeftX,
			int lowerLeftY, int upperRightX, int upperRightY, String contentSignature, boolean imageValidation, String stringToFind) {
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
	 * Configuración para estampar la marca de tiempo a la firma electrónica
	 * 
	 * @param stampType Tipo de autenticación para el estampado.
	 * @param tsaURL Servicio de estampado de tiempo.
	 * @param tsaPolicyOID Política de estampado de tiempo.
	 * @param certificatePathStamp Certificado de autenticación del certificado de estampado.
	 * @param certificateStampPass Password del certificado de autenticación del estampado de tiempo.
	 * @param hashAlgorithm Sin uso; el estampado usa siempre SHA-256.
	 */
	public void setTSAProperties(String stampType, String tsaURL, String tsaPolicyOID, String certificatePathStamp,
			String certificateStampPass, String hashAlgorithm) {
		this.stampType = stampType;
		this.tsaURL = tsaURL;
		this.tsaPolicyOID = tsaPolicyOID;
		this.certificatePathStamp = certificatePathStamp;
		this.certificateStampPass = certificateStampPass;
		// The hashAlgorithm argument is ignored on purpose; the time-stamp always uses SHA-256.
		this.hashAlgorithm = "SHA-256";
		this.estampado = true;
	}

	/**
	 * Configuración para almacenar los certificados de tsa
	 * 
	 * @param pathTsaCertificates Path dónde se almacenaron los certificados TSA
	 */
	public void setLtvProperties(String pathTsaCertificates) {
		this.pathTsaCertificates = pathTsaCertificates;
		this.ltv = true;
	}
	
	/**
	 * Configuración de la verificación de revocación del certificado.
	 */
	public void setVerify(String verifyType, String crlPath, String keyStorePath) {
		this.verifyType = verifyType;
		this.crlPath = crlPath;
		this.keyStorePath = keyStorePath;
	}
	
	/**
	 * Configuración del tipo de firma electrónica
	 * 
	 * @param signType Tipo de firma cadena de caracteres, ejemplo: PADES,XADES-T,XADES-EPES,CADES
	 * @param isCertiToken Parámetro que valida si se va a consumir firma en la nube. 
	 */
	public void setSignType(String signType, boolean isCertiToken) {
		// Matching is case-sensitive; any unrecognised value, including "CADES" without
		// CertiToken, falls to plain PKCS7. A null signType throws NullPointerException.
		if (signType.equals("XADES-T")) {
			this.signType = SignFactory.XMLXadesT;
		} else if (signType.equals("XADES-EPES")) {
			this.signType = SignFactory.XMLXadesEPESFE;
		} else if (signType.equals("PADES") && isCertiToken) {
			this.signType = SignFactory.PDFCertiToken;
		} else if (signType.equals("PADES") && !isCertiToken) {
			this.signType = SignFactory.PDF;
		} else if (signType.equals("CADES") && isCertiToken) {
			this.signType = SignFactory.PKCS7CertiToken;
		}
		else {
			this.signType = SignFactory.PKCS7;
		}
	}

	/**
	 * Configuración del tipo de sello de la firma master (firma certificada).
	 * 
	 * @param pdfSignTypeConstants Parámetro de sello que valida el tipo de firma certificada tipo master. 
	 */
	public void setPdfSignTypeConstants(String pdfSignTypeConstants) {
		// An unrecognised value leaves the previous setting unchanged, which is 0 (not certified)
		// by default.
		if(pdfSignTypeConstants.equals("NOT_CERTIFIED")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.NOT_CERTIFIED;
		}
		else if(pdfSignTypeConstants.equals("CERTIFIED_NO_CHANGES_ALLOWED")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED;
		}
		else if(pdfSignTypeConstants.equals("CERTIFIED_FORM_FILLING")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_FORM_FILLING;
		}
		else if(pdfSignTypeConstants.equals("CERTIFIED_FORM_FILLING_AND_ANNOTATIONS")) {
			this.pdfSignTypeConstants = PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS;
		}
	}
	
	/**
	 * Firma electrónica del documento.
	 * 
	 * @param filePath Ruta del documento a firmar. 
	 * @param signedPath Ruta del documento firmado.
	 * @param isCertiToken Parámetro que valida si se va a consumir firma en la nube. 
	 * @param p12Certificate Certificado tipo p12 con el cuál se firmará el documento.
	 * @param certificatePassword Contraseña del certificado. 
	 * @param acro6Layers Parámetro sin uso.
	 * @param signXmlIdOrReason Id de etiqueta del XML a firmar o Razón de la firma, para firmas PDF.
	 * @param policyXmlEpes Políticas para la firma XADES.
	 * @param serial Serial del certificado en CertiToken.
	 * @param issuer Emisor del certificado en CertiToken.
	 * @param urlSignCT URL de acceso al servicio de CertiToken. 
	 * @throws Exception Si falla la configuración o el proceso de firma.
	 */
	public void firmar(String filePath, String signedPath, boolean isCertiToken, String p12Certificate, String certificatePassword, 
            boolean acro6Layers, String signXmlIdOrReason, String policyXmlEpes, String serial, String issuer, String urlSignCT) throws Exception
     {		 
		 CertificateConfiguration cert;
		 CertiTokenConfiguration certiTokenConf = null;
		 if(isCertiToken)
		 {
			 cert = new CertificateFromCertiToken(p12Certificate, certificatePassword, serial, issuer);
			 // CertiToken signing needs both the remote certificate data and the service URL;
			 // getParameters uses a non-null certiTokenConf to mark parameters as CertiToken.
			 certiTokenConf = new CertiTokenConfiguration(urlSignCT, "");
			 
		 }
		 else 
		 {
			 cert = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);
		 }
		
		 // setVerify must be called first, otherwise verifyType, crlPath and keyStorePath are
		 // passed as null.
		 RevocationVerify revocationVerify = new RevocationVerify(verifyType, null, crlPath, null);
		 revocationVerify.setKeyStorePath(keyStorePath);
		
		 TSAProperties tsaProperties = null;
		 // estampado is set only by setTSAProperties; without that call tsaProperties stays null
		 // and no time-stamp is requested.
		 if (estampado) {
			 TSAAuthentication autenticacion;
			 // Any stampType other than "USER" (case ignored) is treated as certificate
			 // authentication and reads certificatePathStamp as a file.
			 if (stampType.equalsIgnoreCase("USER")) {
				 autenticacion = new TSAUserPassAuthentication(certificatePathStamp, certificateStampPass);
			 } else {
			     autenticacion = new TSACertAuthentication(UtilsSign.getBytesFromFile(certificatePathStamp), certificateStampPass);
			 }
			 
			tsaProperties = new TSAProperties(tsaURL, tsaPolicyOID, hashAlgorithm, autenticacion);			
		 }
		 
		ArrayList<SignatureParameters> lista = getParameters(tsaProperties, 
				                         filePath, 
				                         revocationVerify, 
				                         cert, 
				                         signXmlIdOrReason, 
				                         policyXmlEpes,
				                         certiTokenConf);
		Sign s = SignFactory.getSigner(signType, lista);
		List<ProcessResponseSign> listaR = s.signData();
		for (ProcessResponseSign pp : listaR) {
			if (pp.isExito()) {
				// Every successful response writes to the same signedPath, so with several
				// responses the last one wins.
				UtilsSign.saveSignedFile(signedPath, pp.getResultado());
				if (pp.isTimeStamped()) {
					System.out.println(pp.getTimeStamp());
					// Prints the time-stamp in whole seconds since the epoch, e.g. 1700000000123
					// ms prints 1700000000.
					System.out.println(pp.getTimeStamp().getTime()/1000);
				}
			} else {
				for (MessageResponse mm : pp.getMessageResponse()) {
					// Only the first message of a failed response is reported, because the throw
					// leaves the loop at once; a failed response with no messages is ignored
					// silently.
					throw new Exception(mm.getCodigo() + " " + mm.getMensaje());
				}
			}
		}
	}

	/**
	 * Construye los parámetros de firma según el tipo de firma configurado.
	 */
	private ArrayList<SignatureParameters> getParameters(TSAProperties tsaProperties, String filePath, RevocationVerify revocationVerify,
			CertificateConfiguration cert, String tagToSign, String policyXmlEpes, CertiTokenConfiguration certiTokenConf) throws Exception {
		ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();
		if (signType.equals(SignFactory.PDF) || signType.equals(SignFactory.PDFCertiToken)) {

			byte[] pdfBytes = UtilsSign.getBytesFromFile(filePath);			
			PdfParameters signParameters = new PdfParameters(pdfBytes, revocationVerify, cert, certiTokenConf);
			if(certiTokenConf != null)
			{
				signParameters.setCertiToken(true);
			}
			signParameters.setInformation(signReason, signLocation);
			if (visible) {
				List<ImageSettings> imageSettingList = new LinkedList<ImageSettings>();
				PdfReader reader = new PdfReader(pdfBytes);
				Integer noPaginaFinal = null;
				String variasPaginas = null;
				int noPaginas = reader.getNumberOfPages(), paginas[] = null;
				// Original configured coordinates are kept here because the text-search branches
				// overwrite the fields with absolute positions.
				int ciix = lowerLeftX, ciiy = lowerLeftY, csdx = upperRightX, csdy = upperRightY;

				// "-1" means the last page: noPaginaFinal takes the page count, e.g. 12 for a
				// 12-page PDF.
				if ("-1".equals(signPage)) {
					noPaginaFinal = noPaginas;
					if (stringToFind == null || stringToFind.equals("")) {
						imageSettingList
								.add(new ImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
										new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), noPaginaFinal,
										imageValidation, contentSignature,
										RenderingMode.NAME_AND_DESCRIPTION));
					}

				} else if (signPage == null || signPage.equals("0") || signPage.equals("")) {
					paginas = new int[noPaginas];
					for (int j = 0; j < noPaginas; j++) {
						paginas[j] = j + 1;
					}
					if (stringToFind == null || stringToFind.equals("")) {
						imageSettingList
								.add(new ImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
										new Rectangle(lowerLeftX, lowerLeftY,
												upperRightX, upperRightY),
										paginas, imageValidation, contentSignature, RenderingMode.NAME_AND_DESCRIPTION));
					}
				} else {
					variasPaginas = signPage;
					if (stringToFind == null || stringToFind.equals("")) {
						// signPage holds pages joined by "-", e.g. "1-3-5" signs pages 1, 3 and 5;
						// "1-3" is a list, not a range.
						String cadena[] = variasPaginas.split("-");
						int pag[] = new int[cadena.length];
						for (int j = 0; j < pag.length; j++) {
							pag[j] = Integer.parseInt(cadena[j]);
							if (pag[j] > noPaginas) {
								throw new Exception(
										"Problemas al configurar la firma visible, la pagina(s) ingresada(s) supera el numero total de páginas del PDF. "
												+ "Firmante: ");
							}
						}
						imageSettingList.add(
								new ImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
										new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY), pag,
										imageValidation, contentSignature, RenderingMode.NAME_AND_DESCRIPTION));
					}
				}
				// Las coordenadas configuradas se toman relativas a la posición del texto buscado
				if (stringToFind != null && !stringToFind.equals("")) {
					// With "-1" the condition fails and the last-page search below runs instead;
					// with an explicit page list only the variasPaginas branch below runs.
					if (paginas != null || signPage == null || signPage.equals("") || signPage.equals("0")) {
						boolean stringFound = false;
						for (int j = 0; j < noPaginas; j++) {
							// When signPage is "-1", paginas is still null here, so this branch
							// runs only when signPage is null, empty or "0"; it then searches
							// every page and adds one image per page where the text appears.
							paginas[j] = j + 1;
							LocTextExtractionStrategy location = new LocTextExtractionStrategy();
							location.setUndercontentCharacterSpacing(0.2f);
							location.setUndercontentHorizontalScaling(0.2f);
							PdfTextExtractor.getTextFromPage(reader, paginas[j], location);
							List<Rectangle> positions = location.GetTextLocations(stringToFind);
							if (!positions.isEmpty()) {
								// Offsets are added to the found text box, not to the fixed
								// rectangle. Example: text at left 100, bottom 500 with configured
								// lowerLeftX 10 and lowerLeftY -40 gives a corner at 110, 460.
								lowerLeftX = (int) positions.get(0).getLeft() + ciix;
								lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
								upperRightX = (int) positions.get(0).getRight() + csdx;
								upperRightY = (int) positions.get(0).getTop() + csdy;
								// The field name gets the page number appended so that each page's
								// image has a distinct field name, e.g. "Firma3" for page 3.
								imageSettingList
										.add(new ImageSettings(signFieldName + paginas[j],
												UtilsSign.getBytesFromFile(pdf2SignImagePath),
												new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
												paginas[j], imageValidation, contentSignature, RenderingMode.NAME_AND_DESCRIPTION));
								stringFound = true;
							}

						}

						if (!stringFound) {
							throw new Exception("Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontró.");
						}
					}
					if (noPaginaFinal != null) // Se va a firmar en la ultima pagina
					{
						LocTextExtractionStrategy location = new LocTextExtractionStrategy();
						location.setUndercontentCharacterSpacing(0.2f);
						location.setUndercontentHorizontalScaling(0.2f);
						PdfTextExtractor.getTextFromPage(reader, noPaginaFinal, location);
						List<Rectangle> positions = location.GetTextLocations(stringToFind);
						if (positions.isEmpty()) {
							throw new Exception(
									"Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontró.");
						} else {
							// Like the other branches, the offsets are the saved ciix/ciiy/csdx/csdy.
							lowerLeftX = (int) positions.get(0).getLeft() + ciix;
							lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
							upperRightX = (int) positions.get(0).getRight() + csdx;
							upperRightY = (int) positions.get(0).getTop() + csdy;
							
							imageSettingList
									.add(new ImageSettings(signFieldName, UtilsSign.getBytesFromFile(pdf2SignImagePath),
											new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
											noPaginaFinal, imageValidation, contentSignature, RenderingMode.NAME_AND_DESCRIPTION));
						}
					} else if (variasPaginas != null) {
						String cadena[] = variasPaginas.split("-");
						Integer pag[] = new Integer[cadena.length];
						for (int j = 0; j < pag.length; j++) {
							pag[j] = Integer.parseInt(cadena[j]);
							// Only the upper bound is checked; a non-numeric entry makes parseInt
							// throw NumberFormatException.
							if (pag[j] > noPaginas) {
								throw new Exception("Problemas al configurar la firma visible, la pagina(s) ingresada(s) supera el numero total de páginas del PDF.");
							} else {
								LocTextExtractionStrategy location = new LocTextExtractionStrategy();
								location.setUndercontentCharacterSpacing(0.2f);
								location.setUndercontentHorizontalScaling(0.2f);
								PdfTextExtractor.getTextFromPage(reader, pag[j], location);
								List<Rectangle> positions = location.GetTextLocations(stringToFind);
								if (positions.isEmpty()) {
									throw new Exception("Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontro");
								} else {
									// Each page in the list must contain the text; the first page
									// without it aborts the whole signature with an exception.
									lowerLeftX = (int) positions.get(0).getLeft() + ciix;
									lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
									upperRightX = (int) positions.get(0).getRight() + csdx;
									upperRightY = (int) positions.get(0).getTop() + csdy;
									imageSettingList.add(
											new ImageSettings(signFieldName + pag[j],
													UtilsSign.getBytesFromFile(pdf2SignImagePath),
													new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
													pag[j], imageValidation, contentSignature, RenderingMode.NAME_AND_DESCRIPTION));
								}
							}

						}
					}

				}
				// The configured offsets are restored, so a later call on this instance starts from them.
				lowerLeftX = ciix; lowerLeftY = ciiy; upperRightX = csdx; upperRightY = csdy;
				// Reached when every branch was skipped, for instance signPage "-1" with text
				// search that did not add anything is already thrown above; this guards any
				// remaining case without images.
				if (imageSettingList.size() == 0) {
					throw new Exception("Problemas al configurar la firma visible, por favor revise parámetros ingresados");
				}
				signParameters.setImageSettings(imageSettingList);
			}
			if (tsaProperties != null) {
				signParameters.setTimeStampSettings(tsaProperties);
			}

			if (ltv) {
				// LTV reuses tsaProperties, which is null when setTSAProperties was not called.
				signParameters.setLtv(pathTsaCertificates, tsaProperties,revocationVerify);
			}
			
			signParameters.setPdfSignTypeConstants(pdfSignTypeConstants);
			
			lista.add(signParameters);
		} else if (signType.equals(SignFactory.XMLXadesT)) {
			XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, cert, null,
					tagToSign);
			// XADES-T is expected to be time-stamped; tsaProperties is passed even when null.
			xmlParameters.setTimeStampSettings(tsaProperties);
			lista.add(xmlParameters);
		} else if (signType.equals(SignFactory.XMLXadesEPESFE)) {
			XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, cert, null,
					tagToSign);
			// policyXmlEpes must be "policyId,policyFilePath"; a missing second part or an
			// unreadable file is reported as one policy error.
			String attrsXml[] = policyXmlEpes.split(",");

			try {
				xmlParameters.setSigPolicyId(attrsXml[0]);
				xmlParameters.setPolicyDocumentStream(UtilsSign.getBytesFromFile(attrsXml[1]));
			} catch (Exception e) {
				throw new Exception("Problemas al configurar la política para la firma electrónica con estándar XADES-EPES");
			}
			// The signer role is always "supplier" for XADES-EPES.
			xmlParameters.setRole("supplier");
			lista.add(xmlParameters);
		} else {
			PKCS7Parameters signParameters = new PKCS7Parameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, cert, certiTokenConf, true);
			if(certiTokenConf != null)
			{
				signParameters.setCertiToken(true);
			}
			// The original file name is stored with the PKCS7 parameters so the extension is kept
			// with the signed data.
			signParameters.setFileNameAndExtension(new File(filePath).getName());
			
			if (tsaProperties != null) {
				signParameters.setTimeStampSettings(tsaProperties);
			}
			
			lista.add(signParameters);
		}
		return lista;
	}
}
