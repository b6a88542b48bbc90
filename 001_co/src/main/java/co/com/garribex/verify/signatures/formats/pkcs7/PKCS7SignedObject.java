package co.com.garribex.verify.signatures.formats.pkcs7;

import co.com.garribex.verify.signatures.formats.pkcs7.exceptions.VerifyPKCS7Exception;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;
import co.com.garribex.verify.signatures.model.SignerInfo;
import co.com.garribex.verify.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * <b>PKCS7SignedObject</b>
 * <p>
 * <b>Descripci&oacute;n:</b> Contiene los elementos referentes a los singers y su informaci&oacute;n de la firma electr&oacute;nica aplicada al elemento enviado</p>.
 */
 public class PKCS7SignedObject {

   /*
   cmsSignedDataByteArray     = Tabla de bytes CMS para el objecto Firmado.
   cmsSignedData              = Objeto de tipo CMSSignedData.
   clearText                   = Objeto Original Firmado.
   signers                     = Lista de Firmantes.
   */

    public CMSSignedData getCmsSignedData() {
        return cmsSignedData;
    }

 /**
  * <b>PKCS7SignedObject</b>
  * <p>
  * <b>Descripci?n:</b> Constructor de PKCS b?sica.</p>.
  * @param cmsSignedDataByteArray <code>byte[]</code> con la data objeto PKCS
  * @param signersList <code>LinkedHashMap<String, Certificate></code> lista de los firmantes
  * @throws CMSException <code>CMSException</code> Excepcion de acceso a elemento PKCS7
  * @throws IOException <code>IOException</code> Excepcion de lectura
  * @throws NoSuchAlgorithmException <code>NoSuchAlgorithmException</code> Libreria No encontrada.
  * @throws NoSuchProviderException <code>NoSuchProviderException</code> No se encontro el provider.
  * @throws CertStoreException <code>CertStoreException</code> Error en el certificado.
  * @throws Exception <code>Exception</code> Error generico.
  */
    public PKCS7SignedObject(byte[] cmsSignedDataByteArray,
                             LinkedHashMap<String, Certificate> signersList)
            throws CMSException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, CertStoreException, Exception {

        // Attached form: the content travels inside the CMS structure and is copied out into
        // clearText.
        this.cmsSignedDataByteArray = cmsSignedDataByteArray;
        this.detached = false;
        SignerInformation signer = null;

        // Needed so the provider name "BC" resolves in the certificate converter and in
        // verifyIntegrity.
        Security.addProvider(new BouncyCastleProvider());

        // Construye el objeto CMS usando los bytes del archivo PKCS7
        this.cmsSignedData = new CMSSignedData(this.cmsSignedDataByteArray);
        CMSProcessable cmsProcessable = this.cmsSignedData.getSignedContent();

        // Obtiene el contenido del archivo antes de firmarlo y lo convierte en un byte Array
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        // The signed content is written without a null check, so this constructor needs
        // encapsulated content in the CMS structure.
        cmsProcessable.write(byteArrayOS);
        this.clearText = byteArrayOS.toByteArray();
        Store certStore = this.cmsSignedData.getCertificates();

        //Obtiene los signers
        SignerInformationStore signers = this.cmsSignedData.getSignerInfos();
        Collection<SignerInformation> c = signers.getSigners();
        Iterator<SignerInformation> it = c.iterator();
        int i = 0;
        while (it.hasNext()) {
            signer = it.next();
            // Only the first certificate matching the signer ID is used; with no match, next()
            // throws NoSuchElementException and the constructor fails.
            Collection certCollection = certStore.getMatches(signer.getSID());
            Iterator certIt = certCollection.iterator();
            X509CertificateHolder currentCert = (X509CertificateHolder) certIt
                    .next();
            Certificate auxCert = new Certificate(new JcaX509CertificateConverter()
            .setProvider("BC").getCertificate(currentCert));
            // A missing or unreadable time stamp gives null, and the certificate then stays not
            // time stamped.
            TimeStampToken tsToken = this.readTimestampToken(signer);

            if (tsToken != null && tsToken.getTimeStampInfo().getGenTime() != null) {
                auxCert.setTimeStamp(tsToken.getTimeStampInfo().getGenTime());
                auxCert.setTimeStamped(true);
            }
            // The signing time signed attribute is required and must be a UTCTime; otherwise a
            // NullPointerException or ClassCastException escapes the constructor.
            AttributeTable attr = signer.getSignedAttributes();
            Attribute signingtime = attr
                    .get(CMSAttributes.signingTime);
            ASN1UTCTime dertime = (ASN1UTCTime) signingtime
                    .getAttrValues().getObjectAt(0);
            Date signDate = Util.utcToDate(dertime);

            // dos firmantes en el mismo segundo no comparten la clave
            String key = this.signers.containsKey(signDate.toString()) ? signDate.toString() + " (" + i + ")" : signDate.toString();
            // The same key goes into both maps so verifyIntegrity can pair them. Example: signers
            // at index 0 and 1 signing in the same second get "<date>" and "<date> (1)".
            this.signers.put(key, signer);

            auxCert.setSignerInfo(new SignerInfo(auxCert.getSubjectDN(),
                    auxCert.getIssuerDN(), signDate));
            signersList.put(key, auxCert);
            // i counts every signer, not only duplicates, so a suffix always shows the signer's
            // position and stays unique.
            i++;
        }
    }

    /**
     * Constructor de <code>PKCS7SignedObject</code>
     * @param cmsSignedDataByteArray    A byte array with the signed CMS data.
     * @param clearText                 A byte array with the original signed content.
     * @param signersList               A <code>LinkedHashMap</code> Object with all the signers in the file. *
     * @throws                          CMSException
     * @throws                          NoSuchAlgorithmException
     * @throws                          NoSuchProviderException
     * @throws                          CertStoreException
     */
    public PKCS7SignedObject(byte[] cmsSignedDataByteArray, byte[] clearText,
                             LinkedHashMap<String, Certificate> signersList)
            throws CMSException, NoSuchAlgorithmException, NoSuchProviderException,
            CertStoreException, CertificateException {

        // Detached form: the content is supplied separately and bound to the CMS structure so the
        // signatures can be checked against it.
        this.cmsSignedDataByteArray = cmsSignedDataByteArray;
        this.clearText = clearText;
        this.detached = true;
        SignerInformation signer = null;

        Security.addProvider(new BouncyCastleProvider());

        CMSProcessableByteArray process = new CMSProcessableByteArray(
                this.clearText);
        this.cmsSignedData = new CMSSignedData(process,
                this.cmsSignedDataByteArray);
        Store certStore = this.cmsSignedData.getCertificates();

        // obtiene los signers
        SignerInformationStore signers = this.cmsSignedData.getSignerInfos();
        Collection<SignerInformation> c = signers.getSigners();
        Iterator<SignerInformation> it = c.iterator();
        while (it.hasNext()) {
            signer = it.next();
            // Same rule as the attached form: first matching certificate only, and no match throws
            // NoSuchElementException.
            X509CertificateHolder currentCert = (X509CertificateHolder) certStore.getMatches(signer.getSID()).iterator().next();
            Certificate auxCert = new Certificate(new JcaX509CertificateConverter()
            .setProvider("BC").getCertificate(currentCert));
            AttributeTable attr = signer.getSignedAttributes();
            Attribute signingtime = attr.get(CMSAttributes.signingTime);
            ASN1UTCTime dertime = (ASN1UTCTime) signingtime.getAttrValues().getObjectAt(0);
            Date signDate = Util.utcToDate(dertime);

            // Keyed by subject DN, so signers sharing a DN keep only the last one in both maps.
            this.signers.put(auxCert.getSubjectDN(), signer);
            auxCert.setSignerInfo(new SignerInfo(auxCert.getSubjectDN(),
                    auxCert.getIssuerDN(), signDate));
            signersList.put(auxCert.getSubjectDN(), auxCert);
        }
    }

	/**
	 * Reads an attribute of the first signer only. A missing attribute or missing signed
	 * attributes end in NullPointerException and give default.dat; a structure with no signers
	 * throws NoSuchElementException, which is not caught here.
	 */
	public String getOriginalFileName() throws Exception {

		try {

			Collection<SignerInformation> signers = this.cmsSignedData.getSignerInfos()
					.getSigners();
			Iterator<SignerInformation> iteradorSigners = signers.iterator();

			SignerInformation signerInfo = iteradorSigners.next();

			AttributeTable attr = signerInfo.getSignedAttributes();
			DERObjectIdentifier originalFileNameOID = new DERObjectIdentifier(
					"1.3.6.1.4.1.311.88.2.1");

			Attribute originalFileName = attr.get(originalFileNameOID);

			String fileOriginalFileName = new String(originalFileName.getAttrValues().toASN1Primitive().getEncoded(), "UTF-16LE");

			return fileOriginalFileName.substring(2);

		} catch (NullPointerException npe) {
			return "default.dat";
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-16LE, so this branch is not expected in
			// practice.
			String message = "Encoding no soportado por el sistema";

			throw new Exception(message, e);
		}

	}

    /**
     * @return the clearText <code>clearText</code>.
     */
    public byte[] getClearText() {
        return clearText;
    }

    /**
     * <b>verifyIntegrity</b>
     * <p>
     * <b>Descripcion:</b> Verify the whole structure of a signed file in search of some corruption or curruption detection.</br>
     * <b>Poscondiciones:</b>
     *      <ul>
     *          <li>Initializes the array for the statuses of the signers.</li>
     *      </ul>
     * </p>
     * @return the certificates whose signature could not be verified
     * @throws VerifyPKCS7Exception
     */
    public Vector<Certificate> verifyIntegrity(LinkedHashMap<String, Certificate> signersList) throws VerifyPKCS7Exception {

        // Walks signersList in insertion order and looks each key up in this object's signers; the
        // keys must be the ones the constructor put in both maps.
        Vector<Certificate>  signStatusArray = new Vector<Certificate>();
        Set<String> keys = signersList.keySet();

        for(String key : keys) {
            Certificate currentCertificate = signersList.get(key);
            SignerInformation signer = this.signers.get(key);

            try {
                // A false result is collected and the loop continues; any exception stops at that
                // signer and throws, so signers after it are not checked.
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(currentCertificate.getCertificate())))
                    signStatusArray.add(currentCertificate);
            } catch (OperatorCreationException e) {
                signStatusArray.add(currentCertificate );
                String message = "El algoritmo de firma digital del certificado no est\u00e1 soportado";
                throw new VerifyPKCS7Exception(message, e);
            } catch (CMSException e) {
                signStatusArray.add(currentCertificate );
                DistinguishedName signerDistinguishedName = new DistinguishedName(currentCertificate.getSubjectDN());
                String signerName = signerDistinguishedName.getElement("CN");
                String message = new StringBuilder("Error en la integridad de La firma digital del certificado "). append(signerName).toString();
                throw new VerifyPKCS7Exception(message, e);
            }catch (Exception e) {
                signStatusArray.add(currentCertificate );
                DistinguishedName signerDistinguishedName = new DistinguishedName(currentCertificate.getSubjectDN());
                String signerName = signerDistinguishedName.getElement("CN");
                String message =new StringBuilder("Problema al evaluar la integridad de la firma ").append(signerName).append(" : ").toString();
                throw new VerifyPKCS7Exception(message.concat(e.getMessage()));
            }

        }

        return signStatusArray;
    }

	/**
	 * Any failure, including a signer without unsigned attributes or without a time stamp token,
	 * yields null.
	 */
	private TimeStampToken readTimestampToken(SignerInformation signer)
    {
		try{
            AttributeTable attrs = signer.getUnsignedAttributes();
        	// Set for every signer before the lookups that may fail, so it holds the signature
        	// value of the last signer read.
        	signedHash = signer.getSignature();
            Attribute att = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            ASN1Encodable token = att.getAttrValues().getObjectAt(0);
            CMSSignedData signedData = new CMSSignedData(token.toASN1Primitive().getEncoded());

            return new TimeStampToken(signedData);

		}catch (Exception e) {
            return null;
        }
    }
    	/**
    	 * True only for the constructor that takes clearText separately.
    	 */
    	private boolean detached;

		private byte[] signedHash;

		private byte[] cmsSignedDataByteArray;

		private CMSSignedData cmsSignedData;

		private byte[] clearText;

		/**
		 * Insertion ordered, keyed the same way as the signers list passed to the constructor.
		 */
		private LinkedHashMap<String, SignerInformation> signers = new LinkedHashMap<String, SignerInformation>();
	}
