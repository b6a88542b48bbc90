package co.com.garribex.verify.signatures.formats.xml;

import co.com.garribex.verify.signatures.model.Certificate;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
		List<?> contentList = new ArrayList<Object>();
		contentList = keyInfo.getContent();

		for (int i = 0; i < contentList.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) contentList.get(i);
			if (xmlStructure instanceof X509Data) {
				X509Data x509Data = (X509Data) xmlStructure;
				List<?> x509ContentList = new ArrayList<Object>();
				x509ContentList = x509Data.getContent();

				for (int j = 0; j < x509ContentList.size(); j++) {
					Object obj = x509ContentList.get(j);
					if (obj instanceof X509Certificate) {
						X509Certificate x509Certificate = (X509Certificate) obj;
						final PublicKey publicKey = x509Certificate.getPublicKey();
						String pk_algorithm = publicKey.getAlgorithm();

						String sm_algorithm = algorithmMethod.getAlgorithm();

						if (sm_algorithm.toLowerCase().contains("#dsa-") && pk_algorithm.equalsIgnoreCase("DSA")) {
							return new KeySelectorResult() {
								@Override
								public Key getKey() {
									return publicKey;
								}
							};
						} else if (sm_algorithm.toLowerCase().contains("#rsa-") && pk_algorithm.equalsIgnoreCase("RSA")) {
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

		throw new KeySelectorException("No hay elementos <KeyValue>.");
	}

	public Vector<Certificate> getCerts(KeyInfo keyInfo) {
		Vector<Certificate> ret = new Vector<>();

		List<?> contentList = new ArrayList<Object>();
		contentList = keyInfo.getContent();

		for (int i = 0; i < contentList.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) contentList.get(i);
			if (xmlStructure instanceof X509Data) {
				X509Data x509Data = (X509Data) xmlStructure;
				List<?> x509ContentList = new ArrayList<Object>();
				x509ContentList = x509Data.getContent();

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
