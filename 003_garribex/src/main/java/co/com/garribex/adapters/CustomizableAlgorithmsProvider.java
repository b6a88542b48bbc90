/*
 * Supplies xades4j with signature, canonicalization and digest algorithms chosen by the caller.
 * Two enum-keyed lookup tables turn ALGORITHM_ID and DIGEST_ID choices into XML-DSig algorithm
 * URIs. The constructors and setters store the looked-up values in four fields, and the overridden
 * getters return those fields when the library asks. Canonicalization cannot be configured and is
 * always canonical XML without comments.
 */
package co.com.garribex.adapters;

import java.util.HashMap;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.Algorithm;
import xades4j.algorithms.CanonicalXMLWithoutComments;
import xades4j.algorithms.GenericAlgorithm;
import xades4j.providers.AlgorithmsProviderEx;

public class CustomizableAlgorithmsProvider implements AlgorithmsProviderEx{

	/**
	 * Returned for every key type. It is null when set from a null id, because the map has no null
	 * key.
	 */
	private Algorithm signatureAlgorithm;
	private String digestAlgorithmForDataObjsReferences;
	private String digestAlgorithmForReferenceProperties;
	private String digestAlgorithmForTimeStampProperties;
	public enum ALGORITHM_ID{
		DSA,
		ECDSA_SHA1,
		RSA,
		RSA_RIPEMD160, 
		RSA_SHA1, 
		RSA_SHA256, 
		RSA_SHA384, 
		RSA_SHA512
	}
	
	/**
	 * The instance initializer fills this map while the fields are initialized, which runs before
	 * either constructor body, so lookups in the constructors and setters see every entry. RSA and
	 * RSA_SHA1 map to the same rsa-sha1 URI.
	 */
	private final HashMap<ALGORITHM_ID, Algorithm> algoMap =
	new HashMap<ALGORITHM_ID, Algorithm>(){
		{
			put(ALGORITHM_ID.DSA, new GenericAlgorithm(
					"http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
			put(ALGORITHM_ID.ECDSA_SHA1, new GenericAlgorithm(
					"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"));
			put(ALGORITHM_ID.RSA, new GenericAlgorithm(
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
			put(ALGORITHM_ID.RSA_RIPEMD160, new GenericAlgorithm(
					"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160"));
			put(ALGORITHM_ID.RSA_SHA1, new GenericAlgorithm(
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
			put(ALGORITHM_ID.RSA_SHA256, new GenericAlgorithm(
					"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
			put(ALGORITHM_ID.RSA_SHA384, new GenericAlgorithm(
					"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"));
			put(ALGORITHM_ID.RSA_SHA512, new GenericAlgorithm(
					"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"));
		}
	};
	
	
	
	public enum DIGEST_ID{
		RIPEMD160,
		SHA1,
		SHA256,
		SHA384,
		SHA512
	}
	
	/**
	 * Built per instance like algoMap. Each DIGEST_ID has exactly one URI, so a lookup yields null
	 * only for a null id.
	 */
	private final HashMap<DIGEST_ID, String> digestMap =
	new HashMap<DIGEST_ID, String>(){
		{
			put(DIGEST_ID.RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160");
			put(DIGEST_ID.SHA1, "http://www.w3.org/2000/09/xmldsig#sha1");
			put(DIGEST_ID.SHA256, "http://www.w3.org/2001/04/xmlenc#sha256");
			put(DIGEST_ID.SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384");
			put(DIGEST_ID.SHA512, "http://www.w3.org/2001/04/xmlenc#sha512");
		}
	};
	
	
	/**
	 * Defaults are RSA-SHA256 for signing, SHA-256 for data object and reference property digests,
	 * and SHA-1 for time-stamp property digests.
	 */
	public CustomizableAlgorithmsProvider() {
		super();
		signatureAlgorithm = new GenericAlgorithm(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		digestAlgorithmForDataObjsReferences = "http://www.w3.org/2001/04/xmlenc#sha256";
		digestAlgorithmForReferenceProperties = "http://www.w3.org/2001/04/xmlenc#sha256";
		digestAlgorithmForTimeStampProperties = "http://www.w3.org/2000/09/xmldsig#sha1";
	}
	
	/**
	 * Each argument is resolved through the tables. A null argument leaves the matching field
	 * null, and the getters hand that null to xades4j unchanged.
	 */
	public CustomizableAlgorithmsProvider(ALGORITHM_ID signature, DIGEST_ID dataObjReferences, 
			DIGEST_ID referenceProperties, DIGEST_ID timeStampProperties) {
		super();
		signatureAlgorithm = algoMap.get(signature);
		digestAlgorithmForDataObjsReferences = digestMap.get(dataObjReferences);
		digestAlgorithmForReferenceProperties = digestMap.get(referenceProperties);
		digestAlgorithmForTimeStampProperties = digestMap.get(timeStampProperties);
	}

	/**
	 * The key algorithm name is not consulted, so the same stored instance is returned for any
	 * key.
	 */
	@Override
	public Algorithm getSignatureAlgorithm(String keyAlgorithmName)
			throws UnsupportedAlgorithmException {
		return signatureAlgorithm;
	}

	@Override
	public Algorithm getCanonicalizationAlgorithmForSignature() {
		// A new instance is created on each call. The time-stamp properties below use the same
		// canonicalization.
		return new CanonicalXMLWithoutComments();
	}

	@Override
	public Algorithm getCanonicalizationAlgorithmForTimeStampProperties() {
		return new CanonicalXMLWithoutComments();
	}

	@Override
	public String getDigestAlgorithmForDataObjsReferences() {
		return digestAlgorithmForDataObjsReferences;
	}

	@Override
	public String getDigestAlgorithmForReferenceProperties() {
		return digestAlgorithmForReferenceProperties;
	}

	@Override
	public String getDigestAlgorithmForTimeStampProperties() {
		return digestAlgorithmForTimeStampProperties;
	}

	/**
	 * The setters replace the stored value immediately, so a change affects only getter calls made
	 * afterwards.
	 */
	public void setSignatureAlgorithm(ALGORITHM_ID signatureAlgorithm) {
		this.signatureAlgorithm = algoMap.get(signatureAlgorithm);
	}

	public void setDigestAlgorithmForDataObjsReferences(
			DIGEST_ID digestAlgorithmForDataObjsReferences) {
		this.digestAlgorithmForDataObjsReferences = digestMap.get(digestAlgorithmForDataObjsReferences);
	}

	public void setDigestAlgorithmForReferenceProperties(
			DIGEST_ID digestAlgorithmForReferenceProperties) {
		this.digestAlgorithmForReferenceProperties = digestMap.get(digestAlgorithmForReferenceProperties);
	}

	public void setDigestAlgorithmForTimeStampProperties(
			DIGEST_ID digestAlgorithmForTimeStampProperties) {
		this.digestAlgorithmForTimeStampProperties = digestMap.get(digestAlgorithmForTimeStampProperties);
	}

}
