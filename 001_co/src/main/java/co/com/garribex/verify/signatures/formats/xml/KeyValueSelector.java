/*
 * Supplies the key for checking an XML signature, and lists the certificates embedded in it. Both
 * methods walk the KeyInfo's X509Data entries looking for X509Certificate objects. The XML
 * signature framework calls select during validation with the signature method in use. select
 * returns the public key of the first certificate whose key type fits that method. getCerts reads
 * the same entries on its own, so a caller can record every embedded certificate regardless of
 * which one signed.
 */
package co.com.garribex.verify.signatures.formats.xml;

import co.com.garribex.verify.signatures.model.Certificate;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeyValueSelector extends KeySelector {
	
	@Override
	public KeySelectorResult select(KeyInfo keyInfo, final Purpose keyPurpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCryptoContext) throws KeySelectorException {		
		if (keyInfo == null) {
			throw new KeySelectorException("No se encuenta el objeto KeyInfo.");
		}
		List<?> contentList = keyInfo.getContent();

		// Every KeyInfo child is scanned, and entries other than X509Data, such as KeyName or
		// KeyValue, are passed over.
		for (int i = 0; i < contentList.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) contentList.get(i);
			if (xmlStructure instanceof X509Data) {
				X509Data x509Data = (X509Data) xmlStructure;
				List<?> x509ContentList = x509Data.getContent();

				for (int j = 0; j < x509ContentList.size(); j++) {
					Object obj = x509ContentList.get(j);
					if (obj instanceof X509Certificate) {
						X509Certificate x509Certificate = (X509Certificate) obj;
						final PublicKey publicKey = x509Certificate.getPublicKey();
						String keyAlgorithm = publicKey.getAlgorithm();

						String signatureAlgorithm = algorithmMethod.getAlgorithm();

						// The match is on the algorithm URI fragment. A URI ending in #rsa-sha256
						// contains "#rsa-" and pairs with an RSA key. A DSA certificate under that
						// URI is skipped, and the scan moves on to the next certificate.
						// keyPurpose is not consulted.
						if (signatureAlgorithm.toLowerCase().contains("#dsa-") && keyAlgorithm.equalsIgnoreCase("DSA")) {
							return new KeySelectorResult() {
								@Override
								public Key getKey() {
									return publicKey;
								}
							};
						} else if (signatureAlgorithm.toLowerCase().contains("#rsa-") && keyAlgorithm.equalsIgnoreCase("RSA")) {
							return new KeySelectorResult() {
								@Override
								public Key getKey() {
									return publicKey;
								}
							};
						} else {
							System.out.println("The method is incompatible with algorithm!");
						}
					}
				}
			}
		}

		// Reached when no certificate fits, including when KeyInfo holds no X509Data or no
		// certificates at all; signature validation then fails with this exception.
		throw new KeySelectorException("No hay elementos <KeyValue>.");
	}

	/**
	 * Unlike select, there is no null check here, so a null keyInfo throws NullPointerException at
	 * getContent. Certificates are wrapped in document order, and an empty Vector is returned when
	 * none exist.
	 */
	public Vector<Certificate> getCerts(KeyInfo keyInfo) {
		Vector<Certificate> ret = new Vector<>();

		List<?> contentList = keyInfo.getContent();

		for (int i = 0; i < contentList.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) contentList.get(i);
			if (xmlStructure instanceof X509Data) {
				X509Data x509Data = (X509Data) xmlStructure;
				List<?> x509ContentList = x509Data.getContent();

				for (int j = 0; j < x509ContentList.size(); j++) {
					Object obj = x509ContentList.get(j);
					if (obj instanceof X509Certificate) {
						X509Certificate x509Certificate = (X509Certificate) obj;
						Certificate tempCert = new Certificate(x509Certificate);
						ret.add(tempCert);
					}
				}
			}
		}

		return ret;
	}

}
