package co.com.garribex.verify.certificates.crl;

import co.com.garribex.verify.certificates.crl.exception.VerifyCRLException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Manejador de las Lista de repositorios (CRL).
 * 
 */
public class CRLManager {

	/**
	 * OID of the X.509 CRL Distribution Points extension. Its raw extension bytes are searched as
	 * text in loadRemoteCRL.
	 */
	public static final String CRL_DISTRIBUTION_POINT_OID = "2.5.29.31";

	/**
	 * Used as the split marker and then put back in front of each piece, so only http URLs are
	 * rebuilt.
	 */
	public static final String CRL_DISTRIBUTION_POINT_PROTOCOLE = "http://";

	public static final String CRL_EXT = ".crl";

	public static final String CRL_DOWNLOAD_TYPE_LOCAL = "localCRL";

	public static final String CRL_DOWNLOAD_TYPE_REMOTE = "remoteCRL";
	
	/* Atributo para mantener una copia de las CRL cargadas */
	public static HashMap<String, X509CRL> CRLreturn;
	
	/* Atributo para almacenar todos los archivos que están en el directorio y el hash */
	public static HashMap<String, CRLHash> newCRL;

	/**
	 * Cadena de certificados.
	 */
	private Certificate[] chain;

	/**
	 * Lista de repositorios (CRL).
	 */
	private X509CRL[] crlArray;

	/**
	 * Lista de repositorios (CRL) como HashMap.
	 */
	private HashMap<String, X509CRL> crls;

	/**
	 * Tipo de descarga de las CRL.
	 */
	private String crlDownloadType;

	/**
	 * Ruta local donde se encuentran las CRL.
	 */
	private String localCrlPath;

	/**
	 * CommonName del Certificado.
	 */
	private String certificateCN;

	/**
	 * Constructor de la clase.
	 * 
	 * @param chain
	 */
	public CRLManager(Certificate[] chain, String crlDownloadType, String localCrlPath, String certificateCN) {

		this.chain = chain;
		this.crlDownloadType = crlDownloadType;
		this.localCrlPath = localCrlPath;
		this.certificateCN = certificateCN;

	}

	/**
	 * Obtiene la cadena de certificados.
	 * 
	 * @return the chain el chain a obtener
	 */
	public Certificate[] getChain() {

		return this.chain;
	}

	/**
	 * Obtiene la lita de CRL.
	 * 
	 * @return crlArray CRL Array list.
	 */
	public X509CRL[] getCrlArray() {

		return this.crlArray;
	}

	/**
	 * Obtiene el tipo de descarga de las CRL.
	 * 
	 * @return crlDownloadType Tipo de descarga de las CRL.
	 */
	public String getCrlDownloadType() {

		return this.crlDownloadType;
	}

	/**
	 * Obtiene la ruta local de las CRL.
	 * 
	 * @return the localCrlPath Ruta local donde se encuentran las CRL.
	 */
	public String getLocalCrlPath() {

		return this.localCrlPath;
	}

	/**
	 * Establece el tipo de descarga de las CRL.
	 * 
	 * @param crlDownloadType
	 *            Tipo de descarga de las CRL.
	 */
	public void setCrlDownloadType(String crlDownloadType) {

		this.crlDownloadType = crlDownloadType;
	}

	/**
	 * establece la ruta local de las CRL.
	 * 
	 * @param localCrlPath
	 *            Ruta local donde se encuentran las CRL.
	 */
	public void setLocalCrlPath(String localCrlPath) {

		this.localCrlPath = localCrlPath;
	}

	/**
	 * Establece la cadena de certificados.
	 * 
	 * @param chain
	 *            Certificate.
	 */
	public void setChain(Certificate[] chain) {

		this.chain = chain;
	}

	/**
	 * Establece la lista de repositorios (CRL).
	 * 
	 * @param crlArray
	 *            CRL Array list.
	 */
	public void setCrlArray(X509CRL[] crlArray) {

		this.crlArray = crlArray;
	}

	/**
	 * Obtiene la lista de CRL como HashMap.
	 * 
	 * @return HashMap.
	 */
	public HashMap<String, X509CRL> getCrls() {

		return this.crls;
	}

	/**
	 * Lista de repositorios (CRL) como HashMap.
	 * 
	 * @param crls
	 *            HashMap.
	 */
	public void setCrls(HashMap<String, X509CRL> crls) {

		this.crls = crls;
	}

	/**
	 * Obtiene la CCL como un Hashmap.
	 * 
	 * @return HashMap.
	 * @throws VerifyCRLException
	 *             Excepcion general.
	 */
	public HashMap<String, X509CRL> loadCRL() throws VerifyCRLException {
		// 1. Cargar CRL origenes
		if (this.crlDownloadType.equals(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL)) {
			return this.loadLocalCRL();
		}
		if (this.crlDownloadType.equals(CRLManager.CRL_DOWNLOAD_TYPE_REMOTE)) {
			return this.loadRemoteCRL();
		}
		// Any download type other than the two known ones also downloads from the chain's
		// distribution points.
		return this.loadRemoteCRL();
	}

	/**
	 * Obtiene la CCL como un Hashmap cargada desde el directorio.
	 * 
	 * @return HashMap.
	 * @throws VerifyCRLException
	 *             Excepcion general.
	 */
	private HashMap<String, X509CRL> loadLocalCRL() throws VerifyCRLException {

		String message;

		try {
			File[] crls;
			final File crlFile = new File(this.localCrlPath);

			// A path ending in .crl is read as a single file. Any other path is listed as a
			// directory, and every entry is parsed as a CRL whatever its extension.
			if (this.localCrlPath.endsWith(CRLManager.CRL_EXT)) {

				final File[] crlsFiles = { crlFile };
				crls = crlsFiles;

			} else {
				crls = crlFile.listFiles();
			}

			// listFiles returns null when the path is not a readable directory. That case and an
			// empty directory both fail the same way.
			if ((crls == null) || (crls.length == 0)) {
				message = "No hay archivos validos de CRL en el directorio " + this.localCrlPath;
				throw new VerifyCRLException(message);
			}
			
			// Both static maps are created together on first use and shared by every instance, so
			// hashes and CRLs persist across calls and managers.
			if (newCRL == null) {
				newCRL = new HashMap<String, CRLHash>();
				CRLreturn = new HashMap<String, X509CRL>();
			}
			
			/* Si ya el HashMap de mapeo de CRL no esta vacio, valida si hay CRLs nuevas */
			if (!newCRL.isEmpty()) {
				// Only files whose name is new or whose hash has changed are parsed. Unchanged
				// files keep their earlier entry, and entries for deleted files stay in both maps.
				for (File crl : crls) {
					FileInputStream fis = new FileInputStream(crl);
					try {
						String hash = this.obtenerHash(fis);
						CRLHash previous = newCRL.get(crl.getName());
						/* Si hay una CRL que no fue procesada hasta el momento, carguela y haga el mapeo */
						if (previous == null || ! hash.equals(previous.getHash())) {
							CRLHash crlHash = new CRLHash(hash, crl);
							// The hash is recorded before parsing. If parsing fails, the catch
							// removes it so the next call retries this file.
							newCRL.put(crl.getName(), crlHash);
							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							X509CRL crlAux = (X509CRL) cf.generateCRL(new FileInputStream(crl));
							// Keyed by issuer CN, so a later CRL from the same issuer replaces the
							// earlier one. A CRL without a CN is stored under the empty string.
							CRLreturn.put(issuerCN(crlAux, ""), crlAux);
							fis.close();
						}
					} catch (Exception e) {
						// sin registrar su hash, para que se lea de nuevo; la verificacion falla
						newCRL.remove(crl.getName());
						// One unreadable file stops the whole load. Files processed before it stay
						// in both maps.
						throw new VerifyCRLException("Hubo un error al leer la CRL " + crl.getName() + ". " + e.getMessage());
					}
				}
				// Returns the shared static map itself, not a copy.
				return CRLreturn;
			} else {
				/* Siempre sera la primera vez que se cargan las CRLs */
				for (File crl : crls) {
					// First load: every file is hashed and parsed.
					FileInputStream fis = new FileInputStream(crl);
					try {
						CRLHash crlHash = new CRLHash(this.obtenerHash(fis), crl);
						newCRL.put(crl.getName(), crlHash);
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509CRL crlAux = (X509CRL) cf.generateCRL(new FileInputStream(crl));
						CRLreturn.put(issuerCN(crlAux, ""), crlAux);
						fis.close();
					} catch (Exception e) {
						// sin registrar su hash, para que se lea de nuevo; la verificacion falla
						newCRL.remove(crl.getName());
						throw new VerifyCRLException("Hubo un error al leer la CRL " + crl.getName() + ". " + e.getMessage());
					}
				}
				return CRLreturn;
			}
		} catch (final FileNotFoundException fnfe) {
			// Raised when opening a listed entry, such as a subdirectory, outside the inner try.
			// No hash is recorded for that entry.
			message = "No hay archivos validos de CRL en el directorio " + this.localCrlPath;

			throw new VerifyCRLException(message + ". " + fnfe.getMessage());
		} catch (final IOException ioe) {

			message = "Hubo un error al leer las CRLs en el directorio " + this.localCrlPath;

			throw new VerifyCRLException(message + ". " + ioe.getMessage());
		}
	}

	
	/**
	 * El CN del emisor de la CRL ("CN=..."), o la clave dada si no tiene.
	 */
	private static String issuerCN(X509CRL crl, String key) {
		// Splits on every comma and returns the last part starting with CN=, prefix included. For
		// example, "CN=Sub CA, O=X" gives "CN=Sub CA".
		for (String rdn : crl.getIssuerDN().getName().split(","))
			if (rdn.trim().startsWith("CN="))
				key = rdn.trim();
		return key;
	}

	/**
	 * Metodo para obtener el hash de una CRL
	 */
	private String obtenerHash(FileInputStream fis) throws Exception {

		String hashCRL = "";

		try {

			// This digest is only compared with the previous digest stored under the same file
			// name. The stream is read to its end and closed here.
			MessageDigest sha = MessageDigest.getInstance("SHA1");
			int read = 0;
			byte buff[] = new byte[8192];
			
			// read returns -1 at end of stream. The 8 KB buffer keeps memory use fixed for large
			// CRLs.
			while ((read = fis.read(buff, 0, buff.length)) > 0) {
				sha.update(buff, 0, read);
			}
			fis.close();
			// The 20-byte SHA-1 digest always encodes to 28 Base64 characters.
			hashCRL = java.util.Base64.getEncoder().encodeToString(sha.digest());
		} catch (Exception e) {
			// Any failure, including a missing SHA1 algorithm, becomes a plain Exception. The
			// caller turns it into VerifyCRLException.
			throw new Exception("Error obteniendo hash CRL " + e.getMessage());
		}
		return hashCRL;
	}
	
	
	
	/**
	 * Obtiene la CCL como un Hashmap descargada de las URL.
	 * 
	 * @return HashMap.
	 * @throws VerifyCRLException
	 */
	private HashMap<String, X509CRL> loadRemoteCRL() throws VerifyCRLException {
		Certificate currentCert = null;
		HashMap<String, X509CRL> remoteCrls = new HashMap<String, X509CRL>();

		X509CRL currentCrl;
		int totalCRLs = 0;

		// A null chain throws NullPointerException here. Null entries are skipped.
		for (int i = 0; i < chain.length; i++) {
			currentCert = chain[i];
			// un certificado sin punto de distribucion (como la raiz) no tiene CRL que descargar
			if (currentCert != null && ((X509Certificate) currentCert).getExtensionValue(CRL_DISTRIBUTION_POINT_OID) != null) {
				X509Certificate cert = (X509Certificate) currentCert;
				String crlDistributionPoints = new String(cert.getExtensionValue(CRL_DISTRIBUTION_POINT_OID));
				String[] crlDistributionPointsTokens = crlDistributionPoints.split(CRLManager.CRL_DISTRIBUTION_POINT_PROTOCOLE);
				boolean isdownload = false;

				for (int j = 0; j < crlDistributionPointsTokens.length; j++) {
					int indexCRL = crlDistributionPointsTokens[j].lastIndexOf(CRLManager.CRL_EXT);
					if (indexCRL != -1) {

						// Only the first matching URL per certificate is downloaded. A failed
						// download throws and stops the whole load.
						if (!isdownload) {
							final String crl2download = CRLManager.CRL_DISTRIBUTION_POINT_PROTOCOLE
									+ crlDistributionPointsTokens[j].substring(0, indexCRL) + CRLManager.CRL_EXT;

							currentCrl = this.downloadCRL(crl2download);
							// cada CRL queda bajo el CN de su emisor, como las locales
							remoteCrls.put(issuerCN(currentCrl, certificateCN), currentCrl);
							isdownload = true;
							totalCRLs++;
						}

					}
				}
			}
		}
		return remoteCrls;
	}

	/**
	 * Descarga una CRL a traves de un URL.
	 * 
	 * @param url
	 *            URL de la CRL.
	 * @return the CRL
	 */
	private X509CRL downloadCRL(String url) throws VerifyCRLException {

		String message;

		try {

			final URL crlGarribexURL = new URL(url);

			final URLConnection garribexConnection = crlGarribexURL.openConnection();
			final DataInputStream dis = new DataInputStream(garribexConnection.getInputStream());
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// CertificateFactory accepts the CRL in DER or PEM form.
			final X509CRL garribexCRL = (X509CRL) cf.generateCRL(dis);
			dis.close();

			return garribexCRL;

		} catch (final MalformedURLException mue) {
			message = "La URL de la CRL no es v\u00e1lida";

			throw new VerifyCRLException(message + ". " + mue.getMessage());

		} catch (final IOException ioe) {

			message = "Hubo un error al leer la CRL";

			throw new VerifyCRLException(message + ". " + ioe.getMessage());

		} catch (final CRLException crle) {

			message = "Hubo un error al leer la CRL";

			throw new VerifyCRLException(message + ". " + crle.getMessage());

		} catch (final CertificateException ce) {

			message = "Hubo un error al leer la CRL";

			throw new VerifyCRLException(message + ". " + ce.getMessage());

		}
	}

}
