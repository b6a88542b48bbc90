package co.com.garribex.sign.pdf;

import co.com.garribex.verify.certificates.crl.CRLManager;

import com.itextpdf.text.pdf.security.CrlClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CRLs locales para LTV: las de una carpeta o archivo .crl (leidas con CRLManager) o las dadas en
 * bytes. Para un certificado entrega las CRLs de su emisor.
 */
public class LocalCrlClient implements CrlClient {

	private static final Logger logger = LogManager.getLogger(LocalCrlClient.class);

	/**
	 * Only one of path and crlBytes is set, depending on the constructor used. path is checked
	 * first.
	 */
	private String path;
	private List<byte[]> crlBytes;
	private List<X509CRL> crls = new ArrayList<X509CRL>();
	private Date dateQuery;

	public LocalCrlClient(String path) {
		this.path = path;
	}

	public LocalCrlClient(List<byte[]> crlBytes) {
		this.crlBytes = crlBytes;
	}

	/**
	 * Carga las CRLs; las que no se pueden leer se omiten.
	 */
	public void loadLocalCRL() {
		// The new list replaces the previous CRLs, so a reload drops the old ones. An exception
		// stops loading; the CRLs read before it are kept and later ones are not.
		List<X509CRL> loaded = new ArrayList<X509CRL>();
		try {
			if (path != null) {
				loaded.addAll(new CRLManager(null, CRLManager.CRL_DOWNLOAD_TYPE_LOCAL, path, null).loadCRL().values());
			} else if (crlBytes != null) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				for (byte[] crl : crlBytes) {
					loaded.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(crl)));
				}
			}
		} catch (Exception e) {
			logger.error("Error cargando CRLs: " + e.getMessage());
		}
		crls = loaded;
		// The load time is recorded even when loading failed.
		dateQuery = new Date();
	}

	/** La carga es sincronica. */
	public boolean isLoading() {
		return false;
	}

	public int countCRL() {
		// Zero until loadLocalCRL has run.
		return crls.size();
	}

	public Date getDateQuery() {
		return dateQuery;
	}

	@Override
	public Collection<byte[]> getEncoded(X509Certificate checkCert, String url) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (X509CRL crl : crls) {
			// CRLs are matched by issuer name only. Any number may match, and an empty list means
			// none did.
			if (crl.getIssuerX500Principal().equals(checkCert.getIssuerX500Principal())) {
				try {
					found.add(crl.getEncoded());
				} catch (CRLException e) {
					logger.error("Error codificando CRL: " + e.getMessage());
				}
			}
		}
		return found;
	}

}
