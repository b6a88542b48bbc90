package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.crl.CRLManager;
import co.com.garribex.verify.certificates.crl.exception.VerifyCRLException;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.certificates.ocsp.OcspClient;
import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;
import co.com.garribex.verify.certificates.ocsp.model.OcspResponse;
import co.com.garribex.verify.certificates.ocsp.utils.OcspUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Base verifier: subclasses set cert, and verify() checks its issuer, dates and revocation against
 * the CA certificates in a keystore.
 */
public abstract class VerifyCertificates {
	
	private CertificateParameters certParams;
	

	/**
	 * Filled by the last downLoadCrl call and keyed by the issuer CN string, including its "CN="
	 * prefix.
	 */
	private HashMap<String, X509CRL> crls;
	/**
	 * Certificados de autoridad de certificación.
	 */
	private List<X509Certificate> caCertificates = new ArrayList<X509Certificate>();
	/**
	 * KeyStore that contain the CA certificates
	 */
	private KeyStore caKeystore;
	/**
	 * Ruta donde se almacena un keyStore para las
	 * autoridades de certificación a verificar.
	 */
	private String keyStorePath;

	/**
	 * Certificado a verificar
	 */
	protected X509Certificate cert;
	
	/**
	 * En este constructor debe realizar las tareas para instanciar el certificado.
	 * @throws VerifyCertificatesInitException 
	 */
	public VerifyCertificates(CertificateParameters certParams) throws VerifyCertificatesInitException {
		// Every verify() step reads this object, so a missing revocation setup is rejected here
		// rather than failing later.
		if(certParams.getRevocationVerify() == null)
			throw new VerifyCertificatesInitException("Error al inicializar el verificador. Debe ingresar el tipo de verificacion de revocación.");
		
		this.certParams = certParams;
	}

	
	public X509Certificate verify() throws VerifyCertificateException {
		boolean opcValida = true;
		// Today's date; the check date is the separate calendar in the revocation settings.
		Date fecha = new GregorianCalendar().getTime();
		try{
			// Adding a provider that is already installed has no effect, so repeated calls do not
			// stack it.
			Security.addProvider(new BouncyCastleProvider());
			// Must run before verifyIssuer, which searches the list filled here. Each call appends
			// to the list again.
			loadCA();//Carga las autoridades de certificación
			String cnName = getCNFromCertificate(cert);//Obtiene el cn del emisor del certificado.
			
			// Code 14 when no keystore CA with the issuer's CN has a key that verifies this
			// certificate's signature.
			X509Certificate issuer = verifyIssuer(cert, cnName, 14);
			// The validity dates are checked against the check date, not today.
			verifyDate(cert, certParams.getRevocationVerify().getCalendar());

			// The CRL download is given only the end certificate, not a full chain.
			Certificate[] chain = new Certificate[]{cert};

			//Verificamos si estamos en un intervalo válido de fechas para validar con CRL. Si no, forzamos la verificación por OCSP.
			Date timeStamp = certParams.getRevocationVerify().getCalendar().getTime();
			Date notAfterCert = cert.getNotAfter();
			Date notBeforeCert = cert.getNotBefore();

			// Today is outside the certificate's validity but the check date is inside it, so CRL
			// is skipped. This writes to the shared parameters and stays in effect for later calls
			// that use them.
			if(fecha.compareTo(notBeforeCert) < 0 && notBeforeCert.compareTo(timeStamp) < 0){
				certParams.getRevocationVerify().setVerifyType("OCSP_ONLY");
			} else if(notAfterCert.compareTo(fecha) < 0 && timeStamp.compareTo(notAfterCert) < 0){
				certParams.getRevocationVerify().setVerifyType("OCSP_ONLY");
			}

			//Verifica revocación por OCSP
			if(certParams.getRevocationVerify().getVerifyType().equals("OCSP_ONLY")){
				ocspVerify(cert, issuer);
			//Verifica revocación por CRL
			}else if(certParams.getRevocationVerify().getVerifyType().equals("CRL_ONLY")){
				downLoadCrl(chain, certParams.getRevocationVerify().getCrlAccess(), certParams.getRevocationVerify().getCrlPathDirectory(), cnName);
				X509CRL crl = getCrlCertificate(cnName);
				
				// Code 13 when no keystore CA with the CRL issuer's CN verifies the CRL's
				// signature.
				verifyCrlIssuer(crl, getCNFromCertificate(crl), 13);
				
				verifyCertificateAgainsCrl(crl, cert, certParams.getRevocationVerify().getCalendar());
			}
			//Verifica revocación por OCSP y CRL
			else if(certParams.getRevocationVerify().getVerifyType().equals("OCSP_CRL")){
				try{
					ocspVerify(cert, issuer);

				}catch(VerifyCertificateException e){
					// Any other code, such as 7 for a revoked certificate, is rethrown without
					// trying CRL.
					int cod = e.getCodigo();
					//Si falla la consulta OCSP (19) o no hay servidor OCSP (18) se verifica por CRL
					if(cod == 19
							|| cod == 18){
						
						downLoadCrl(chain, certParams.getRevocationVerify().getCrlAccess(), certParams.getRevocationVerify().getCrlPathDirectory(), cnName);
						X509CRL crl = getCrlCertificate(cnName);
						
						verifyCrlIssuer(crl, getCNFromCertificate(crl), 13);

						verifyCertificateAgainsCrl(crl, cert, certParams.getRevocationVerify().getCalendar());
					}else{
						throw e;
					}
				}
			}
			//Verifica revocación por CRL y OCSP
			else if(certParams.getRevocationVerify().getVerifyType().equals("CRL_OCSP")){
				
				try{
					downLoadCrl(chain, certParams.getRevocationVerify().getCrlAccess(), certParams.getRevocationVerify().getCrlPathDirectory(), cnName);
					X509CRL crl = getCrlCertificate(cnName);
					verifyCrlIssuer(crl, getCNFromCertificate(crl), 13);

					verifyCertificateAgainsCrl(crl, cert, certParams.getRevocationVerify().getCalendar());
				}catch(VerifyCertificateException e){
					// A revocation found in the CRL (code 7) is rethrown, not retried through
					// OCSP.
					int cod = e.getCodigo();
					//Códigos de error de CRL con los que se intenta la verificación por OCSP
					if(cod == 9
							|| cod == 11
							|| cod == 13
							|| cod == 17
							|| cod == 400
							|| cod == 401){
						ocspVerify(cert, issuer);
					}else
						throw e;
				}
			}else{
				// Lets the catch below report code 302 instead of the generic code 9 it gives
				// other CRL errors.
				opcValida = false;
				throw new VerifyCRLException("No ha seleccionado ningun tipo de verificación correcto.");
			}
		}catch(VerifyCRLException e){
			if(!opcValida)
				throw new VerifyCertificateException("No ha seleccionado ningun tipo de verificación correcto.", 302);
			else
				throw new VerifyCertificateException(e.getMessage(), 9);
		}
		
		return cert;
	}
	
	/**
	 * Devuelve una CRL del certificado
	 * @param key cn de la CA.
	 * @return Una crl.
	 * @throws VerifyCertificateException 
	 */
	private X509CRL getCrlCertificate(String key) throws VerifyCertificateException{
		// A missing entry (code 11) is one of the codes that make CRL_OCSP fall back to OCSP.
		X509CRL c = crls.get(key);
		if(c == null){
			throw new VerifyCertificateException("", 11);
		}
		return c;
	}
	/**
	 * Recupera el cn del emisor de una crl.
	 * @param crl crl
	 * @return el cn del emisor o una cadena vacía si no lo tiene.
	 */
	private String getCNFromCertificate(X509CRL crl){
		// Returns the first component with its prefix, e.g. "CN=Sub CA, O=Org" gives "CN=Sub CA",
		// which is the form subjectHasCN and the crls keys use.
		String[] CRLIssuerDN = crl.getIssuerDN().getName().split(",");
		for(int i = 0; i < CRLIssuerDN.length; i++){
			if(CRLIssuerDN[i].trim().startsWith("CN=")){
				return CRLIssuerDN[i].trim();
			}
		}
		return "";
	}
	/**
	 * Recupera el cn del emisor de un certificado.
	 * @param cert certificado
	 * @return el cn del emisor o una cadena vacía si no lo tiene.
	 */
	private String getCNFromCertificate(X509Certificate cert){
		String[] issuerDN = cert.getIssuerDN().getName().split(",");
		for(int i = 0; i < issuerDN.length; i++){
			if(issuerDN[i].trim().startsWith("CN=")){
				return issuerDN[i].trim();
			}
		}
		return "";
	}
	
	private void ocspVerify(X509Certificate cert, X509Certificate issuer) throws VerifyCertificateException{
		// A configured server takes precedence. Otherwise the URL comes from the certificate, and
		// failure gives code 18, which OCSP_CRL treats as a reason to try CRL.
		String server = certParams.getRevocationVerify().getOscpServer();
		if(server == null || server.isEmpty()){
			try {
				server = OcspUtils.getOcspUrl(cert);
			} catch (OcspException e) {
				throw new VerifyCertificateException("", 18);
			}
		}
		
		if(certParams.getRevocationVerify().isOcspProxy()){
			try{
				OcspClient ocspClient = new OcspClient(cert, issuer, server, certParams.getRevocationVerify().getProxyOscp(), certParams.getRevocationVerify().getProxyOscpPort(),
						certParams.getRevocationVerify().getProxyOscpUser(), certParams.getRevocationVerify().getProxyOscpPassword());
				OcspResponse resp = ocspClient.ocspRequest();
				if(resp.isRevoke()){
					// Only a revocation dated strictly before the check date fails. A later
					// revocation passes.
					if(resp.getRevokeDate().compareTo(certParams.getRevocationVerify().getCalendar().getTime()) < 0){
						throw new VerifyCertificateException(formatDate(resp.getRevokeDate()), 7);
					}
				}else if(resp.isUnknow()){
					// An unknown status and any OCSP client error both give code 19.
					throw new VerifyCertificateException(resp.getMessage(), 19);
				}
			}catch(OcspException e){
				throw new VerifyCertificateException(e.getMessage(), 19);
			}
		}else{
			try{
				OcspClient ocspClient = new OcspClient(cert, issuer, server);
				OcspResponse resp = ocspClient.ocspRequest();
				if(resp.isRevoke()){
					if(resp.getRevokeDate().compareTo(certParams.getRevocationVerify().getCalendar().getTime()) < 0){
						throw new VerifyCertificateException(formatDate(resp.getRevokeDate()), 7);
					}
				}else if(resp.isUnknow()){
					throw new VerifyCertificateException(resp.getMessage(), 19);
				}
			}catch(OcspException e){
				throw new VerifyCertificateException(e.getMessage(), 19);
			}
		}
	}
	
	/**
	 * Gets Certification Authorities Certificates
	 * @throws VerifyCertificateException 
	 */
	private void loadCA() throws VerifyCertificateException{
		try {
			caKeystore = loadCacertsKeyStore(certParams.getSecurityProvider(), null);

			Enumeration<String> aliases = caKeystore.aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				// Only trusted-certificate entries are read; key entries and non-X.509
				// certificates are skipped.
				if(caKeystore.isCertificateEntry(alias)){
					java.security.cert.Certificate certificate = caKeystore.getCertificate(alias);
					if(certificate instanceof X509Certificate){
						caCertificates.add((X509Certificate)certificate);
					}
				}
			}
		} catch (Exception e) {
			// Any keystore failure is reported as code 12.
			throw new VerifyCertificateException(e.getMessage(), 12);
		}
	}
	
	/**
	 * Load Certification Authorities certificate from keyStore
	 * @param provider Security provider to get keyStore
	 * @param keyStorePath Path of keyStore
	 * @return keyStore with Certification Authorities certificates
	 * @throws Exception
	 */
	public KeyStore loadCacertsKeyStore(String provider, String keyStorePath) throws Exception{
		FileInputStream fin = null;
		boolean propio = false;
		File file;
		// The configured revocation keystore path is used when it is not empty; otherwise the
		// JRE's lib/security/cacerts is used.
		if(certParams.getRevocationVerify().getKeyStorePath() != null && !certParams.getRevocationVerify().getKeyStorePath().equals(""))
		{
			file = new File(certParams.getRevocationVerify().getKeyStorePath());
			propio = true;
		}else {
			//Carga default KeyStore
			file = new File(System.getProperty("java.home"), "lib");
            file = new File(file, "security");
            file = new File(file, "cacerts");
		}
         
		try{
            fin = new FileInputStream(file);
            KeyStore keyStore;
            if (provider == null) {
               // The type is always JKS, whichever file is chosen.
               keyStore = KeyStore.getInstance("JKS");
            } else {
               keyStore = KeyStore.getInstance("JKS", provider);
            }
            if(!propio)
            	keyStore.load(fin, "changeit".toCharArray());
            else
            	keyStore.load(fin, "keystore-password".toCharArray());
            
            return keyStore;
         }catch(Exception e){
        	 throw new Exception(e);
         }finally{
        	 try{
        		 if(fin != null)
        			 fin.close();
             }catch(Exception e){}
         }
	}
	
	/**
	 * Verifica que la CA del certificado sea válida
	 * si no lo es entonces lanza excepción
	 * @param cn cn de la CA a buscar
	 * @param id CODIGO QUE TOMA EN CASO DE LANZAR EXCEPCION SEGÚN EL TIPO
	 * @return el certificado de la CA encontrada
	 * @throws VerifyCertificateException con el código id si no se encuentra la CA
	 */
	private X509Certificate verifyCA(String cn, int id) throws VerifyCertificateException{
		// Matches by subject name only; unlike verifyIssuer, no signature is checked.
		for(X509Certificate cer : caCertificates){
			if(subjectHasCN(cer, cn)){
				return cer;
			}
		}
		throw new VerifyCertificateException("", id);
	}

	private boolean subjectHasCN(X509Certificate cer, String cn){
		String[] array = cer.getSubjectDN().getName().split(",");
		for(int j = 0; j < array.length; j++){
			// Exact and case-sensitive after trimming, so cn must include the "CN=" prefix.
			if(array[j].trim().equals(cn.trim())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Several CAs can share a CN, so each match is tried until one's key verifies the signature;
	 * failed verifications are swallowed so the next candidate is tried.
	 */
	private X509Certificate verifyIssuer(X509Certificate signed, String cn, int id) throws VerifyCertificateException{
		for(X509Certificate cer : caCertificates){
			if(subjectHasCN(cer, cn)){
				try{
					signed.verify(cer.getPublicKey());
					return cer;
				}catch(Exception e){
				}
			}
		}
		throw new VerifyCertificateException("", id);
	}

	private X509Certificate verifyCrlIssuer(X509CRL signed, String cn, int id) throws VerifyCertificateException{
		for(X509Certificate cer : caCertificates){
			if(subjectHasCN(cer, cn)){
				try{
					signed.verify(cer.getPublicKey());
					return cer;
				}catch(Exception e){
				}
			}
		}
		throw new VerifyCertificateException("", id);
	}
	
	/**
	 * Download a Certificate Revocation List (CRL) 
	 *  and store it through a HashMap, that
	 *  has as key the Certification Authority name.
	 *  
	 *  @param certificateChain Chain of certiicates for decode them and taking the URL of revocation List
	 *  @param downloadType Type of download
	 *  @param rutaCrl Directory for the CRL
	 *  @param cnName cn of the Certification Authority
	 *  @throws VerifyCRLException If occurred any error during download
	 */
	private void downLoadCrl(Certificate[] certificateChain, String downloadType, String rutaCrl, String cnName) throws VerifyCRLException{
		 CRLManager crlManager = new CRLManager(certificateChain, downloadType, rutaCrl, cnName);
		 crls = crlManager.loadCRL();
	}
	
	/**
	 * Verify date of certificate
	 * @param cert Certificate to validate
	 * @param calendar date for validation
	 * @throws VerifyCertificateException
	 */
	private void verifyDate(X509Certificate cert, Calendar calendar) throws VerifyCertificateException{
		// Checked before the dates, so an unsupported critical extension gives code 5 even for a
		// certificate in its validity period.
		if(cert.hasUnsupportedCriticalExtension())
			throw new VerifyCertificateException("", 5);
		try {
			cert.checkValidity(calendar.getTime());
		}catch (Exception e) {
			throw new VerifyCertificateException(formatDate(calendar.getTime()), 6);
		}
	}

	/**
	 * Verify validity of certificate against crl
	 * @param crl Certificate Revocation List
	 * @param cert Certificate to validate
	 * @param calendar dat for verification
	 * @throws VerifyCertificateException
	 */
	private void verifyCertificateAgainsCrl(X509CRL crl, X509Certificate cert, Calendar calendar) throws VerifyCertificateException{
		// The CRL must have a next update strictly after the check date, otherwise code 17. A
		// revocation counts only if the check date is strictly after it.
		if(crl.getNextUpdate().compareTo(calendar.getTime()) > 0){
			X509CRLEntry crlentry = crl.getRevokedCertificate(cert);
			if(crlentry != null){
				if(calendar.getTime().after(crlentry.getRevocationDate())){
					throw new VerifyCertificateException(formatDate(crlentry.getRevocationDate()), 7);
				}
			}
		}else{
			throw new VerifyCertificateException(". La fecha de actualización era: "+formatDate(crl.getNextUpdate()), 17);
		}
	}
	
	/**
	 * Format date in format "dd/MM/yyyy HH:mm:ss H"
	 * @param date Date to format
	 * @return String with format
	 */
	private String formatDate(Date date){
		String patron ="dd/MM/yyyy HH:mm:ss";
		// A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the JVM's
		// default time zone.
		DateFormat df = new SimpleDateFormat(patron);
		return df.format(date) + " H";
	}
	
	/**
	 * Devuelve la ruta donde se encuentra alojado el keystore de las autoridades de certificación.
	 * @return la ruta del keystore
	 */
	public String getKeyStorePath() {
		return keyStorePath;
	}
	/**
	 * Establece la ruta donde se encuentra alojado el keystore de las autoridades de certificación.
	 * @param keyStorePath la ruta del keystore
	 */
	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}
}
