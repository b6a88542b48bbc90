/*
 * Produces CMS (PKCS#7) signatures over byte data and adds time-stamp tokens to them. signData
 * walks the PKCS7Parameters entries and builds a Bouncy Castle generator for each one. It can
 * co-sign an existing structure, verify through PKCS7SignVerify and time-stamp through the private
 * extedsSignature. Both stamping paths first sort signers by signing-time text with orderSigners
 * and write the token as an unsigned attribute. The public extedsSignature stamps an already
 * signed input instead of creating one. The per-thread timeStamp field hands the last stamp time
 * from a stamping call to its caller on the same thread.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;

public class PKCS7Sign extends Sign {

	/**
	 * Identifier of the unsigned attribute that holds the token; readTimestampToken finds the same
	 * identifier through the library's named constant.
	 */
	private final static String ID_TIME_STAMP_TOKEN = "1.2.840.113549.1.9.16.2.14";
	private static final Logger logger = LogManager.getLogger(PKCS7Sign.class);
	/**
	 * The time of the most recent stamp of this thread; it is read back right after stamping.
	 */
	private static final ThreadLocal<Date> timeStamp = new ThreadLocal<Date>();
	
	public PKCS7Sign(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		super(signatureParameters);		
		validateClassAndParameters(PKCS7Parameters.class);		
	}

	@Override
	public List<ProcessResponseSign> signData() throws CertificateException, OperatorCreationException {
		logger.debug("Inicio signData()");
		List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
		ArrayList<java.security.cert.Certificate> certList = new ArrayList<java.security.cert.Certificate>();
		JcaCertStore certs = null;
		// Needed so the "BC" provider name below resolves; addProvider adds nothing when a
		// provider of that name is already installed, so repeated calls don't stack.
		Security.addProvider(new BouncyCastleProvider());

		for (SignatureParameters signatureParameters : this.signatureParameters){
			
			logger.debug("Inicio for signatureParameters");
			certList.clear();
			PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) signatureParameters;
			DefaultSignedAttributeTableGenerator attr = new DefaultSignedAttributeTableGenerator();

			// Without a chain only the signing certificate is embedded; with one, the chain is
			// embedded as given, including the signing certificate only if the chain holds it.
			if(pkcs7Parameters.getCertificateConf().getCertificateChain()==null){
				certList.add(pkcs7Parameters.getCertificateConf().getCertificateX509());
			}else{
				for (java.security.cert.Certificate cert : pkcs7Parameters.getCertificateConf().getCertificateChain()) {
					certList.add(cert);
				}
			}
			certs = new JcaCertStore(certList);
			CMSSignedDataGenerator signGen = new CMSSignedDataGenerator(); 
			logger.debug("for signatureParameters getFileNameAndExtension");
			// Only a non-empty file name replaces the default attribute generator, with a table
			// carrying the name and a signing time from the local clock.
			if (pkcs7Parameters.getFileNameAndExtension() != null && !pkcs7Parameters.getFileNameAndExtension().isEmpty() ) {

				ASN1EncodableVector attributos = new ASN1EncodableVector();
				ASN1ObjectIdentifier originalFileNameOID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");
				ASN1Set set = null;
				try {
					// The name goes in as UTF-16LE bytes, so "a.pdf" becomes ten bytes.
					set = new DERSet(new DEROctetString(
							pkcs7Parameters.getFileNameAndExtension().getBytes("UTF-16LE")));
				} catch (UnsupportedEncodingException e) {
					respuesta.add(ProcessResponseSign.getBadProcessResponse("S0302",e));
					continue;
				}
				Attribute fileNameAttribute = new Attribute(originalFileNameOID, set);
				Attribute attrsigningTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
				attributos.add(fileNameAttribute);
				attributos.add(attrsigningTime);
				AttributeTable table = new AttributeTable(attributos);
				attr = new DefaultSignedAttributeTableGenerator(table);
			}

			try {
				// Every signer uses SHA-256 with RSA, so the configured private key has to be an
				// RSA key.
				signGen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
						.setSignedAttributeGenerator(attr)
						.build("SHA256withRSA", 
								pkcs7Parameters.getCertificateConf().getPrivateKey(), 
								pkcs7Parameters.getCertificateConf().getCertificateX509()));
			} catch (CertificateEncodingException e2) {				
				// A builder failure ends this entry with an error; no signature without its signer.
				e2.printStackTrace();
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0304", e2));
				continue;
			} catch (OperatorCreationException e2) {
				
				e2.printStackTrace();
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0304", e2));
				continue;
			}			
			try {
				signGen.addCertificates(certs);
			} catch (CMSException e1) {
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0303", e1));
				continue;
			}
			CMSTypedData content = null;
			boolean cosign = false;
			CMSSignedData signedDataCosign = null;
			logger.debug("for signatureParameters isAttached: " + pkcs7Parameters.isAttached());
			// Co-signing is tried only for attached output. If bytesToSign parses as CMS signed
			// data, its certificates, attribute certificates and signers are copied in so the new
			// signer sits beside them. Any exception, such as plain document bytes that are not
			// CMS, leaves cosign false and the bytes are signed as raw content.
			if (pkcs7Parameters.isAttached()){
				try {
					signedDataCosign = new CMSSignedData(pkcs7Parameters.getBytesToSign());
					signGen.addCertificates(signedDataCosign.getCertificates());
					signGen.addAttributeCertificates(signedDataCosign.getAttributeCertificates());
					signGen.addSigners(signedDataCosign.getSignerInfos()); 
					cosign = true;
				}catch (Exception e) {
					//Si se lanza esta excepcion es porque no es un CoSign
				}				
			}
			logger.debug("for signatureParameters iscoSign: " + cosign);
			if(cosign){
				// The new signer signs the content inside the existing structure, not that
				// structure's own encoding.
				content =  signedDataCosign.getSignedContent();
			} else {
				content = new CMSProcessableByteArray(pkcs7Parameters.getBytesToSign());
			}
			CMSSignedData signedData = null;
			byte[] bytesSign = null;
			try {				
				// The attached flag also decides encapsulation; false leaves the content out, so
				// verifying needs the original bytes.
				signedData = signGen.generate(content, pkcs7Parameters.isAttached());
			}catch(CMSException e){
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0304", e));
				continue;
			} 			
			try {
				bytesSign = signedData.getEncoded();
			}catch(IOException e) {
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0305", e));
				continue;
			} 
			logger.debug("for signatureParameters isVerifyDocument: " + signatureParameters.isVerifyDocument());
			// Verification runs before any stamp is added; any message turns this entry into a
			// failed response without signature bytes.
			if(signatureParameters.isVerifyDocument()) {
				List<MessageResponse> messageVerify = 
						PKCS7SignVerify.verifyPKCS7(bytesSign,
								pkcs7Parameters.getBytesToSign(), 
								pkcs7Parameters.getRevocationVerify(), 
								pkcs7Parameters.isAttached());
				if (!messageVerify.isEmpty()) {
					ProcessResponseSign processResponse = new ProcessResponseSign();
					processResponse.setExito(false);					
					processResponse.getMessageResponse().addAll(messageVerify);
					respuesta.add(processResponse);
					continue;
				}
			}
			
			logger.debug("for signatureParameters isTimestamp: " + pkcs7Parameters.isTimestamp());
			
			if(pkcs7Parameters.isTimestamp()){
				try{
					logger.debug("for signatureParameters inicio extendsSignature ");
					// The stamped encoding replaces bytesSign; IO, time-stamp service and CMS
					// failures map to codes S0708, S0707 and S0707.
					bytesSign = PKCS7Sign.extedsSignature(signedData.getEncoded(), pkcs7Parameters.getTsaProperties());
					logger.debug("for signatureParameters fin extendsSignature ");
				} catch (IOException e) {
					ProcessResponseSign processResponse = new ProcessResponseSign();
					MessageResponse messageResponse = new MessageResponse();
					processResponse.setExito(false);
					messageResponse.setCodigo("S0708");
					messageResponse.setMensaje(SignException.getMessage("S0708") + " " + e.getMessage());
					messageResponse.setTrace(SignException.getStackTrace(e));
					processResponse.addMessage(messageResponse);
					respuesta.add(processResponse);
					continue;
				} catch (KronosException e) {
					ProcessResponseSign processResponse = new ProcessResponseSign();
					MessageResponse messageResponse = new MessageResponse();
					processResponse.setExito(false);
					messageResponse.setCodigo("S0707");
					messageResponse.setMensaje(SignException.getMessage("S0707") + " " + e.getMessage());
					messageResponse.setTrace(SignException.getStackTrace(e));
					processResponse.addMessage(messageResponse);
					respuesta.add(processResponse);
					continue;
				} catch (CMSException e) {
					ProcessResponseSign processResponse = new ProcessResponseSign();
					MessageResponse messageResponse = new MessageResponse();
					processResponse.setExito(false);
					messageResponse.setCodigo("S0707");
					messageResponse.setMensaje("Error leyendo contenido a firmar. " +
							SignException.getMessage("S0707") + " " + e.getMessage());
					messageResponse.setTrace(SignException.getStackTrace(e));
					processResponse.addMessage(messageResponse);
					respuesta.add(processResponse);
					continue;
				}
			}
			ProcessResponseSign processResponse = new ProcessResponseSign(bytesSign);
			if(pkcs7Parameters.isTimestamp()){
				// Carries the time this thread's extedsSignature stored.
				processResponse.setTimeStamp(timeStamp.get());
				processResponse.setTimeStamped(true);
			}
			respuesta.add(processResponse);
			logger.debug("Fin for signatureParameters");
		}
		return respuesta;
	}

	/**
	 * Returns a new encoding in which one signer carries a token. Signers are sorted first. Each
	 * signer's signature value is loaded into tsaProperties, but the service is called only for
	 * the last. With one signer, as a plain signature has, that signer is stamped; with co-signers
	 * timed T1 < T2, only T2's signer is.
	 */
	private static byte[] extedsSignature(byte[] signature, TSAProperties tsaProperties)
			throws IOException, KronosException, CMSException, OperatorCreationException, CertificateException {

		CMSSignedData sd = new CMSSignedData(signature);
		sd = orderSigners(sd);
		List<SignerInformation> newSigners = new ArrayList<SignerInformation>();
		Iterator<SignerInformation> signerIterator = sd.getSignerInfos().getSigners().iterator();

		while (signerIterator.hasNext()) {
			SignerInformation si = signerIterator.next();
			byte[] signedDigest = si.getSignature();

			tsaProperties.setBytesToStamp(signedDigest, false);
			ResponseTimeStamp resp = null;

			// Only the last signer (after ordering) receives the timestamp
			if(!signerIterator.hasNext()){
				TimeStampObject timeStamper = new TimeStampObject(tsaProperties);
				resp = timeStamper.stampObject();
				timeStamp.set(resp.getResponseTSR().getTimeStamp());
				byte[] encoded = resp.getResponseTSR().getTSRstampToken();

				// The service returns the token encoded; it is parsed back to an ASN.1 object to
				// be the single attribute value.
				ASN1Encodable obj = new ASN1InputStream(encoded).readObject();

				Hashtable<String, Attribute> ht = new Hashtable<String, Attribute>();
				DERSet derSet = new DERSet(obj);
				Attribute unsignAtt = new Attribute(new ASN1ObjectIdentifier(ID_TIME_STAMP_TOKEN), derSet);
				ht.put(ID_TIME_STAMP_TOKEN, unsignAtt);

				AttributeTable unsignedAtts = new AttributeTable(ht);			
				// The new table holds only the token and takes the place of the signer's earlier
				// unsigned attributes. The signed attributes and signature value stay untouched,
				// so the signature still checks.
				newSigners.add(SignerInformation.replaceUnsignedAttributes(si, unsignedAtts));
			} else{
				newSigners.add(si);
			}
		}
		
		SignerInformationStore newSignerInformationStore = new SignerInformationStore(newSigners);

		CMSSignedData newSd = CMSSignedData.replaceSigners(sd, newSignerInformationStore);

		return newSd.getEncoded();

	}
	
	
	
	
	/**
	 * Stamps an already signed structure given as bytesToSign and returns one response: a failure
	 * on parse or on the optional verification, else the re-encoded data. With timeStampAll true,
	 * each signer lacking a readable token gets its own stamp. With false, no signer is stamped
	 * and the output is the input with sorted signers.
	 */
	public static List<ProcessResponseSign> extedsSignature(PKCS7Parameters signParameters, TSAProperties tsaProperties, boolean timeStampAll)
			throws IOException, KronosException, OperatorCreationException, CertificateException {

		List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
		CMSSignedData sd = null;

		try { 
			sd = new CMSSignedData(signParameters.getBytesToSign());			
			sd = orderSigners(sd);
			if(signParameters.isVerifyDocument()){
				List<MessageResponse> messageVerify = 
						PKCS7SignVerify.verifyPKCS7(sd.getEncoded(),
								signParameters.getBytesToSign(), 
								signParameters.getRevocationVerify(), 
								signParameters.isAttached());
				if (!messageVerify.isEmpty()) {
					ProcessResponseSign processResponse = new ProcessResponseSign();
					processResponse.setExito(false);					
					processResponse.getMessageResponse().addAll(messageVerify);
					respuesta.add(processResponse);
				}
				
			}
			if(!respuesta.isEmpty()){
				return respuesta;
			}
			
		} 
		catch (CMSException e1) {
			respuesta.add(ProcessResponseSign.getBadProcessResponse("S0718", e1));
			return respuesta;
		}
		List<SignerInformation> newSigners = new ArrayList<SignerInformation>();
		Iterator<SignerInformation> signerIterator = sd.getSignerInfos().getSigners().iterator();

		while (signerIterator.hasNext()) {
			SignerInformation si = signerIterator.next();
			byte[] signedDigest = si.getSignature();

			// tsaProperties is rewritten for every signer, so a stamp taken below covers the
			// signature value of the signer in hand.
			tsaProperties.setBytesToStamp(signedDigest, false);
			ResponseTimeStamp resp = null;

			// A signer whose token can be read is kept as is, so a second run does not stamp it
			// again.
			TimeStampToken token = readTimestampToken(si);

			if(token==null && timeStampAll){
				TimeStampObject timeStamper = new TimeStampObject(tsaProperties);
				resp = timeStamper.stampObject();
				// After the loop this holds the time of the last stamp, or its earlier value when
				// none was taken.
				timeStamp.set(resp.getResponseTSR().getTimeStamp());

				byte[] encoded = resp.getResponseTSR().getTSRstampToken();

				ASN1Encodable obj = new ASN1InputStream(encoded).readObject();
				Hashtable<String, Attribute> ht = new Hashtable<String, Attribute>();
				DERSet derSet = new DERSet(obj);
				Attribute unsignAtt = new Attribute(new ASN1ObjectIdentifier(ID_TIME_STAMP_TOKEN), derSet);
				ht.put(ID_TIME_STAMP_TOKEN, unsignAtt);

				AttributeTable unsignedAtts = new AttributeTable(ht);			
				newSigners.add(SignerInformation.replaceUnsignedAttributes(si, unsignedAtts));
			} else{
				newSigners.add(si);
			}
		}
		SignerInformationStore newSignerInformationStore = new SignerInformationStore(newSigners);
		CMSSignedData newSd = CMSSignedData.replaceSigners(sd, newSignerInformationStore);
		ProcessResponseSign processResponse = new ProcessResponseSign(newSd.getEncoded());
		respuesta.add(processResponse);
		
		return respuesta;
	}

	/**
	 * Any failure lands in the catch and gives null, which callers treat as unstamped: no unsigned
	 * attributes, no token attribute, or a value that won't parse.
	 */
	private static TimeStampToken readTimestampToken(SignerInformation signer) {
		try {
			AttributeTable attrs = signer.getUnsignedAttributes();
			Attribute att = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			ASN1Encodable token = att.getAttrValues().getObjectAt(0);
			CMSSignedData signedData = new CMSSignedData(token.toASN1Primitive().getEncoded());

			return new TimeStampToken(signedData);
		} catch (Exception e) {
			return null;
		}
	}

	// Sorts the signers by their signing-time attribute (bubble sort)
	private static CMSSignedData orderSigners(CMSSignedData signedData) {
		CMSSignedData newSd;
		ArrayList<SignerInformation> newSigners = new ArrayList<SignerInformation>();

		Iterator<SignerInformation> signerIterator = signedData.getSignerInfos().getSigners().iterator();
		while (signerIterator.hasNext()) {
			SignerInformation si = signerIterator.next();
			newSigners.add(si);			
		}

		// Neighbours swap only when the right one is strictly earlier, so signers with equal times
		// keep their input order.
		for(int i=0; i<newSigners.size()-1; i++){
			for(int j=0; j<newSigners.size()-i-1; j++){
				// Times compare as text with String.compareTo on the printed attribute value, not
				// as parsed dates.
				if(signingTime(newSigners.get(j+1)).compareTo(signingTime(newSigners.get(j))) < 0){
					// Swap traced on [A, B] with B earlier: removing B gives [A]; inserting A at
					// j+1 gives [A, A]; removing j gives [A]; inserting B at j gives [B, A].
					SignerInformation aux = newSigners.get(j+1);
					newSigners.remove(j+1);
					newSigners.add(j+1, newSigners.get(j));
					newSigners.remove(j);
					newSigners.add(j, aux);	
				}
			}
		}

		SignerInformationStore newSignerInformationStore = new SignerInformationStore(newSigners);
		newSd = CMSSignedData.replaceSigners(signedData, newSignerInformationStore);

		return newSd;
	}

	// The signing-time attribute (1.2.840.113549.1.9.5) as text; empty when the signer has none, so it sorts first
	private static String signingTime(SignerInformation si) {
		Attribute time = si.getSignedAttributes() == null ? null : si.getSignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"));
		return time == null ? "" : time.getAttrValues().toString();
	}

	@Override
	public List<ProcessResponseSign> signStream() {
		
		return null;
	}

	@Override
	public List<ProcessResponseSign> signStream(Boolean coSign) {
	
		return null;
	}

	

}
