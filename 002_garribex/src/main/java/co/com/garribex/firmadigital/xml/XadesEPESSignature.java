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
    private String SigPolicyId;

    public XadesEPESSignature(String keyStoreSign, String keyStorePwdSign,
                      String pathXml,String pathXmlSigned,
                      String SigPolicyId) {

        this.keyStorePathSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.pathXmlSigned = pathXmlSigned;
        this.SigPolicyId = SigPolicyId;

    }

    public XadesEPESSignature(String keyStoreSign, String keyStorePwdSign,
                              String pathXml,
                              String SigPolicyId) {

        this.keyStorePathSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.pathXml = pathXml;
        this.SigPolicyId = SigPolicyId;

    }

    public XadesEPESSignature(byte[] keyStoreSign, String keyStorePwdSign,
                              Document xml,
                              String SigPolicyId) {

        this.keyStoreSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.SigPolicyId = SigPolicyId;

    }

    public XadesEPESSignature(KeyStore keyStoreSign, String keyStorePwdSign,
                              Document xml,
                              String SigPolicyId) {

        this.keyStoreToSign = keyStoreSign;
        this.keyStorePwdSign = keyStorePwdSign;
        this.xml = xml;
        this.SigPolicyId = SigPolicyId;

    }

    public void signAndSave() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES = new FirmaXadesEPES(keyStorePathSign,keyStorePwdSign,pathXml,pathXmlSigned,SigPolicyId);
        firmaXadesEPES.signAndSave();

    }

    public Document sign() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStorePathSign,keyStorePwdSign,pathXml,SigPolicyId);
        return firmaXadesEPES.sign();


    }

    public Document signXmlFromDocument() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStoreSign,keyStorePwdSign,xml,SigPolicyId);
        return firmaXadesEPES.signXmlFromDocument();


    }
    public Document signXmlFromDocumentKeyStore() throws Exception,GarribexXades4jException {

        FirmaXadesEPES firmaXadesEPES =  new FirmaXadesEPES(keyStoreToSign,keyStorePwdSign,xml,SigPolicyId);
        return firmaXadesEPES.signXmlFromDocument();


    }
}
