/*
 * Collects a signing keystore (as a path, bytes or a KeyStore), its password, the XML (as file
 * paths or a Document) and sigPolicyId, then builds a new FirmaXadesEPES from them on every call
 * and runs the matching method. Each constructor sets only its own input form, so the method
 * chosen must match it; the others would pass null fields to FirmaXadesEPES.
 */
package co.com.garribex.firmadigital.xml;

import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.security.KeyStore;

import org.w3c.dom.Document;

public class XadesEPESSignature {

    private String keyStorePathSign;
    private byte[] keyStoreSign;
    private KeyStore keyStoreToSign;
    private String keyStorePwdSign;
    private String pathXml;
    private Document xml;
    private String pathXmlSigned;
    private String sigPolicyId;

    /**
     * File form with an output path, for signAndSave.
     */
    public XadesEPESSignature(String keyStorePathSign, String keyStorePwdSign,
                      String pathXml,String pathXmlSigned,
                      String sigPolicyId) {

        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.pathXmlSigned = pathXmlSigned;
        this.sigPolicyId = sigPolicyId;

    }

    /**
     * File form without an output path, for sign; pathXmlSigned stays null.
     */
    public XadesEPESSignature(String keyStorePathSign, String keyStorePwdSign,
                              String pathXml,
                              String sigPolicyId) {

        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.sigPolicyId = sigPolicyId;

    }

    /**
     * Keystore bytes and a Document, for signXmlFromDocument.
     */
    public XadesEPESSignature(byte[] keyStoreSign, String keyStorePwdSign,
                              Document xml,
                              String sigPolicyId) {

        this.keyStoreSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;

    }

    /**
     * Loaded KeyStore and a Document, for signXmlFromDocumentKeyStore.
     */
    public XadesEPESSignature(KeyStore keyStoreSign, String keyStorePwdSign,
                              Document xml,
                              String sigPolicyId) {

        this.keyStoreToSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;

    }

    public void signAndSave() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES = new FirmaXadesEPES(keyStorePathSign,keyStorePwdSign,pathXml,pathXmlSigned,sigPolicyId);
        firmaXadesEPES.signAndSave();

    }

    public Document sign() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStorePathSign,keyStorePwdSign,pathXml,sigPolicyId);
        return firmaXadesEPES.sign();


    }

    public Document signXmlFromDocument() throws Exception,GarribexXades4jException {

        // The byte[] type of keyStoreSign selects the byte-array constructor, even when the field
        // is null.
        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStoreSign,keyStorePwdSign,xml,sigPolicyId);
        return firmaXadesEPES.signXmlFromDocument();


    }
    public Document signXmlFromDocumentKeyStore() throws Exception,GarribexXades4jException {

        // Calls the same delegate method as signXmlFromDocument; only the KeyStore-typed field
        // picks the other constructor.
        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStoreToSign,keyStorePwdSign,xml,sigPolicyId);
        return firmaXadesEPES.signXmlFromDocument();


    }
}
