/*
 * Collects the signing inputs (a keystore and its password, the XML, sigPolicyId, a policy
 * document as bytes and a role) and hands them to a new FirmaXadesEPESFE on every call. Each
 * constructor fills only the fields for one input form: a keystore path with XML file paths,
 * keystore bytes with a Document, or a loaded KeyStore with a Document. Nothing is kept between
 * calls. The method chosen must match the constructor used, since the other methods would pass
 * unset fields to FirmaXadesEPESFE as null.
 */
package co.com.garribex.firmadigital.xml;

import co.com.garribex.xades4j.exception.GarribexXades4jException;

import java.security.KeyStore;

import org.w3c.dom.Document;

public class XadesEPESFESignature {

    private String keyStorePathSign;
    private byte[] keyStoreSign;
    private KeyStore keyStoreToSign;
    private String keyStorePwdSign;
    private String pathXml;
    private Document xml;
    private String pathXmlSigned;
    private byte[] policyDocumentStream;
    private String sigPolicyId;
    private String role;

    /**
     * Path form with an output file, for signAndSave.
     */
    public XadesEPESFESignature(String keyStorePathSign, String keyStorePwdSign,
                                String pathXml, String pathXmlSigned,
                                String sigPolicyId, byte[] policyDocumentStream,
                                String role) {

        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.pathXmlSigned = pathXmlSigned;
        this.sigPolicyId = sigPolicyId;
        this.policyDocumentStream = policyDocumentStream;
        this.role = role;
    }

    /**
     * Path form without an output file, for sign; pathXmlSigned stays null.
     */
    public XadesEPESFESignature(String keyStorePathSign, String keyStorePwdSign,
                                String pathXml,
                                String sigPolicyId, byte[] policyDocumentStream,
                                String role) {

        this.keyStorePathSign = keyStorePathSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.sigPolicyId = sigPolicyId;
        this.policyDocumentStream = policyDocumentStream;
        this.role = role;
    }
    /**
     * Keystore bytes and a parsed Document, for signXmlFromDocument; the path fields stay null.
     */
    public XadesEPESFESignature(byte[] keyStoreSign, String keyStorePwdSign,
                              Document xml,
                              String sigPolicyId, byte[] policyDocumentStream,
                              String role) {
        this.keyStoreSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;
        this.policyDocumentStream = policyDocumentStream;
        this.role = role;
    }
    /**
     * Loaded KeyStore and a Document, for signXmlFromDocumentKeyStore.
     */
    public XadesEPESFESignature(KeyStore keyStoreSign, String keyStorePwdSign,
                                Document xml,
                                String sigPolicyId, byte[] policyDocumentStream,
                                String role) {
        this.keyStoreToSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.sigPolicyId = sigPolicyId;
        this.policyDocumentStream = policyDocumentStream;
        this.role = role;
    }
    /**
     * Uses the seven-argument path constructor, which includes pathXmlSigned, and lets the
     * delegate sign and write the file.
     */
    public void signAndSave() throws Exception,GarribexXades4jException {

        FirmaXadesEPESFE firmaXadesEPESFE = new FirmaXadesEPESFE(keyStorePathSign,keyStorePwdSign,pathXml,pathXmlSigned,sigPolicyId,policyDocumentStream,role);
        firmaXadesEPESFE.signAndSave();

    }

    /**
     * Uses the path constructor without pathXmlSigned and returns the Document produced by the
     * delegate.
     */
    public Document sign() throws Exception,GarribexXades4jException {

        FirmaXadesEPESFE firmaXadesEPESFE =  new FirmaXadesEPESFE(keyStorePathSign,keyStorePwdSign,pathXml,sigPolicyId,policyDocumentStream,role);
        return firmaXadesEPESFE.sign();


    }
    /**
     * Passes the byte[] field, so the byte-array overload of FirmaXadesEPESFE is chosen at compile
     * time, even when that field is null.
     */
    public Document signXmlFromDocument() throws Exception,GarribexXades4jException {

        FirmaXadesEPESFE firmaXadesEPESFE =  new FirmaXadesEPESFE(keyStoreSign,keyStorePwdSign,xml,sigPolicyId,policyDocumentStream,role);
        return firmaXadesEPESFE.signXmlFromDocument();


    }
    /**
     * Calls the same delegate method as signXmlFromDocument; only the KeyStore-typed field picks
     * the other constructor overload.
     */
    public Document signXmlFromDocumentKeyStore() throws Exception,GarribexXades4jException {

        FirmaXadesEPESFE firmaXadesEPESFE =  new FirmaXadesEPESFE(keyStoreToSign,keyStorePwdSign,xml,sigPolicyId,policyDocumentStream,role);
        return firmaXadesEPESFE.signXmlFromDocument();


    }
}
