/*
 * Produces PKCS7/CMS signatures for a list of PKCS7Parameters, either in two phases or in one
 * call. In the two-phase path, getHashs digests each document with SHA-256 and records the hashed
 * bytes in bytesToSign1. An external signer then returns CMS blobs, which one of the
 * joinPKCS7Signatures overloads stores in each entry's signature holder. joinPKCS7 then repackages
 * each blob with that content and with any signers already present in the input, so getHashs must
 * run before a join because joinPKCS7 reads bytesToSign1. signData instead signs locally with each
 * entry's private key, and both joinPKCS7 and signData return one response per parameter, in list
 * order.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;

import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.iharder.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma PKCS7 a partir de los hash de los documentos.
 * 
 * <p>
 * Los campos {@code signatureParameters} deben ser de tipo
 * {@code PKCS7Parameters}. El metodo {@code getHashs} entrega los hash de los
 * documentos concatenados, listos para ser firmados por token o por un servicio
 * de HSM, y {@code joinPKCS7Signatures} une las firmas obtenidas con los
 * documentos para generar los PKCS7 resultantes.
 * 
 * @see Sign
 * 
 */
public class PKCS7SignHash extends Sign {

	private static final long serialVersionUID = -6047391347015838252L;

	private static final Logger logger = LogManager.getLogger(PKCS7SignHash.class);

	/**
	 * The list is checked against PKCS7Parameters before use, since every method below casts each
	 * entry to that type.
	 */
	public PKCS7SignHash(ArrayList<SignatureParameters> signatureParameters) throws SignatureParametersException {
		super(signatureParameters);
		validateClassAndParameters(PKCS7Parameters.class);

	}

	/**
	 * permite obtener la sumatoria de hashs a los que se le aplica la firma.
	 * generando un string concatenado por cada hash
	 * 
	 * Se aplica el algoritmo SHA-256
	 * 
	 * @return lista de hashs que deberan ser firmados procesados a traves de
	 *         {@code joinPKCS7Signatures} la cual devolvera un List<ProcessResponseSign>
	 * @throws SignException
	 */
	public String getHashs() throws SignException {

		String hashesDocuments = "";

		for (SignatureParameters signatureParameters : super.signatureParameters) {
			PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) signatureParameters;

			// A fresh digest for each document keeps each entry's hash independent of the
			// documents hashed before it.
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e1) {
				throw new SignException(SignException.getMessage("S0704"));
			}

			try {
				byte[] bytesToSign = pkcs7Parameters.getBytesToSign();
				// bytesToSign1 is set to the input first, so both the catch block and the later
				// joinPKCS7 have bytes to work with even if verification fails.
				pkcs7Parameters.setBytesToSign1(bytesToSign);

				SignParameters signParameters = new SignParameters();
				signParameters.setDocumentSigned(bytesToSign);
				signParameters.setRevocationValidation(pkcs7Parameters.getRevocationVerify());
				
				// The input is passed to the attached-PKCS7 verifier. When the verifier returns
				// non-null documentClear bytes, those replace the input both for hashing and in
				// bytesToSign1, so a document that is already signed is hashed and later
				// re-wrapped by those bytes rather than by its envelope.
				VerifySign v = VerifySignFactory.getVerifier(VerifySignFactory.PKCS7AttachedFile, signParameters);
				
				ProcessResponseVerify processResponseVerify = v.verifyDocument(true);
				
				if(processResponseVerify.getDocumentClear()!=null) {
					bytesToSign = processResponseVerify.getDocumentClear();
					pkcs7Parameters.setBytesToSign1(bytesToSign);
				}

				md.update(bytesToSign);

			} catch (Exception e) {
				// If verification throws, the input itself (bytesToSign1) is hashed.
				e.printStackTrace();
				md.update(pkcs7Parameters.getBytesToSign1());
			}

			// For example, a file named a.pdf gives one entry made of 44 Base64 characters (the
			// 32-byte SHA-256 digest) followed by "$a.pdf%".
			if (pkcs7Parameters.getFileNameAndExtension() != null
					&& !pkcs7Parameters.getFileNameAndExtension().isEmpty()) {

				// Each entry is "base64(SHA-256 digest)$fileName%", so the result always ends with
				// "%" and is empty when there are no parameters.
				hashesDocuments += Base64.encodeBytes(md.digest()) + "$" + pkcs7Parameters.getFileNameAndExtension()
						+ "%";
			} else {
				// en caso de no existir este parametro se asigna un nombre por defecto
				pkcs7Parameters.setFileNameAndExtension("defaultName.dat");
				// The default name is written back to the parameter and persists. After getHashs
				// every entry therefore has a non-empty file name, which signData later uses to
				// choose signDataPkcs7Hash for algorithms other than "SHA-256".
				hashesDocuments += Base64.encodeBytes(md.digest()) + "$" + pkcs7Parameters.getFileNameAndExtension()
						+ "%";
			}
		}

		return hashesDocuments;
	}

	/**
	 * Permite unir los documentos firmados con los documentos PKCS7 generados, se
	 * procede a realizar una verificación. La firma puede ser co firma o primera
	 * firma dependiendo de si en el momento de generar los hocumentos, los
	 * documentos originales tenian o no firmas electronicas.
	 * 
	 * @param base64Signatures firmas en base64 de los documentos
	 * @return firmas los documentos PKCS7 resultantes.
	 * @throws SignException
	 */
	public List<ProcessResponseSign> joinPKCS7Signatures(String base64Signatures) throws SignException {

		// Signatures are expected to be "%"-separated and in parameter order, as getHashs emits
		// them. Java's split drops trailing empty strings, so "s1%s2%" yields two items and
		// matches two parameters.
		String[] signatures = base64Signatures.split("%");

		// Any count mismatch rejects the whole batch with S0714 before any entry is touched.
		if (signatures.length != super.signatureParameters.size()) {
			throw new SignException(SignException.getMessage("S0714"));
		}
		// i is advanced on both the failure and the success path, so one bad entry does not shift
		// later signatures onto the wrong document.
		int i = 0;
		for (SignatureParameters signatureParameters : super.signatureParameters) {

			PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) signatureParameters;

			byte[] cms = null;
			try {
				cms = Base64.decode(signatures[i]);

			} catch (IOException e) {

				// A decode failure records S0718 with its trace and skips setSignature, leaving
				// this entry's signature as it was before the call. joinPKCS7 reports a null
				// signature as S0711.
				MessageResponse message = new MessageResponse();
				message.setCodigo("S0718");
				message.setMensaje(SignException.getMessage("S0718"));
				message.setTrace(SignException.getStackTrace(e));

				pkcs7Parameters.getPkcs7ParametersSignature().setMessage(message);
				i++;
				continue;
			}

			pkcs7Parameters.getPkcs7ParametersSignature().setSignature(cms);
			i++;
		}

		return joinPKCS7();
	}

	/**
	 * Permite unir los documentos firmados con los documentos en cms generados, se
	 * procede a realizar una verificación. La firma puede ser coFirma o primera
	 * firma dependiendo de si en el momento de generar los hashs, los documentos
	 * originales tenian o no firmas electronicas. Las firmas se toman de los
	 * parametros, no es necesario pasarlas por parametro.
	 * 
	 * @return firmas los hashs PKCS7 resultantes.
	 * @throws SignException
	 */
	public List<ProcessResponseSign> joinPKCS7Signatures() throws SignException {



		for (SignatureParameters signatureParameters : super.signatureParameters) {

			PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) signatureParameters;

			byte[] cms = null;

			// Only code 200 carries a Base64 CMS in getData. Any other code turns the code, title
			// and data into the entry's message instead.
			if (signatureParameters.getHahsSigned().getCode() == 200) {
				try {
					cms = Base64.decode(signatureParameters.getHahsSigned().getData());

				} catch (IOException e) {

					// As in the String overload, a decode failure records S0718 and skips the
					// setSignature call below.
					MessageResponse message = new MessageResponse();
					message.setCodigo("S0718");
					message.setMensaje(SignException.getMessage("S0718"));
					message.setTrace(SignException.getStackTrace(e));

					pkcs7Parameters.getPkcs7ParametersSignature().setMessage(message);
					continue;
				}
			} else {
				MessageResponse message = new MessageResponse();
				message.setCodigo(String.valueOf(signatureParameters.getHahsSigned().getCode()));
				message.setMensaje(signatureParameters.getHahsSigned().getTitle() + " "
						+ signatureParameters.getHahsSigned().getData());

				pkcs7Parameters.getPkcs7ParametersSignature().setMessage(message);

			}
			// For non-200 responses cms is still null here, so the signature is set to null and
			// joinPKCS7 reports this entry as S0711 with the message built above.
			pkcs7Parameters.getPkcs7ParametersSignature().setSignature(cms);

		}

		
		
		return joinPKCS7();

	}

	/**
	 * método interno para unir los hashs PKCS7
	 * 
	 * @return firmas los documentos PKCS7 resultantes.
	 */
	private List<ProcessResponseSign> joinPKCS7() {
		
		List<ProcessResponseSign> respuesta = new ArrayList<>();
		for (SignatureParameters signatureParameters : super.signatureParameters) {
			
			try {
				ProcessResponseSign processResponse = new ProcessResponseSign();

				PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) signatureParameters;

				// A null signature marks an entry that failed earlier. Its stored message text and
				// trace are appended to S0711, and no CMS is built for it.
				if (pkcs7Parameters.getPkcs7ParametersSignature().getSignature() == null) {
					MessageResponse messageResponse = new MessageResponse();
					processResponse.setExito(false);
					messageResponse.setCodigo("S0711");
					messageResponse.setMensaje(SignException.getMessage("S0711") + " "
							+ pkcs7Parameters.getPkcs7ParametersSignature().getMessage().getMensaje());

					messageResponse.setTrace(pkcs7Parameters.getPkcs7ParametersSignature().getMessage().getTrace());

					processResponse.addMessage(messageResponse);

					respuesta.add(processResponse);

					continue;
				}

				// The bytes hashed in getHashs are used as content, so the detached signature
				// returned by the external signer matches them.
				CMSTypedData msg = new CMSProcessableByteArray(pkcs7Parameters.getBytesToSign1());
				CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
				// Parsing the returned blob against that content gives access to its certificates
				// and signer infos.
				CMSSignedData cms = new CMSSignedData(msg, pkcs7Parameters.getPkcs7ParametersSignature().getSignature());

				signGen.addCertificates(cms.getCertificates());
				signGen.addAttributeCertificates(cms.getAttributeCertificates());
				// Signer infos are added as finished objects and no SignerInfoGenerator is
				// registered. As a result generate computes no new signature; it only assembles
				// existing ones with the chosen content.
				signGen.addSigners(cms.getSignerInfos());

				CMSTypedData content = null;
				boolean cosign = false;
				CMSSignedData signedDataCosign = null;
				// si los bytes originales ya son un CMS SignedData se trata como cofirma

				try {
					// The unmodified input (bytesToSign, not bytesToSign1) is parsed as CMS. If
					// parsing succeeds, its certificates and signers are merged in and the result
					// is a co-signature; any parse failure is ignored and the output carries only
					// the new signer.
					signedDataCosign = new CMSSignedData(pkcs7Parameters.getBytesToSign());
					signGen.addCertificates(signedDataCosign.getCertificates());
					signGen.addAttributeCertificates(signedDataCosign.getAttributeCertificates());

					signGen.addSigners(signedDataCosign.getSignerInfos());

					cosign = true;

				} catch (Exception e) {
				}

				if (cosign) {
					// For a co-signature the content comes from the input envelope, so every
					// signer in the output covers the same encapsulated data.
					content = signedDataCosign.getSignedContent();
				} else {
					content = msg;
				}

				CMSSignedData signedData = null;
				// Passing true encapsulates the content, so join output is always attached,
				// whatever isAttached says.
				signedData = signGen.generate(content, true);

				byte[] bytesSign = null;
				try {
					bytesSign = signedData.getEncoded();
				} catch (IOException e) {
					respuesta.add(ProcessResponseSign.getBadProcessResponse("S0305", e));
					continue;
				}
				
				// verificación opcional de la firma pkcs7 resultante
				if (pkcs7Parameters.isVerifyDocument() ) {
					
				// The new CMS is verified against the input bytes. Any returned message counts as
				// a failure and a failed entry is added in place of the signed one.
				List<MessageResponse> messageVerify = PKCS7SignVerify.verifyPKCS7(bytesSign, pkcs7Parameters.getBytesToSign(),
						pkcs7Parameters.getRevocationVerify(), pkcs7Parameters.isAttached());

				if (!messageVerify.isEmpty()) {
					processResponse = new ProcessResponseSign();

					processResponse.setExito(false);

					processResponse.getMessageResponse().addAll(messageVerify);

					respuesta.add(processResponse);
					continue;
				} else {
					LinkedHashMap<String, Certificate> signersPDF = PKCS7SignVerify.signers;
					for (String key : signersPDF.keySet()) {
						processResponse.setSignCertificates(signersPDF.get(key).getCertificate());
					}
				}
				
				}

				// On success the entry carries the encoded CMS bytes.
				ProcessResponseSign response = new ProcessResponseSign(bytesSign);
				respuesta.add(response);

			} catch (Exception ex) {

				// Any other failure adds a failed entry, so the result list stays aligned with the parameters.
				ex.printStackTrace();
				respuesta.add(ProcessResponseSign.getBadProcessResponse("S0706", ex));

			}	
		}

		return respuesta;

	}

	@Override
	public List<ProcessResponseSign> signData() throws CertificateEncodingException, OperatorCreationException {
		logger.debug("Inicio");
		List<ProcessResponseSign> respuesta = new ArrayList<>();
		// adding the provider
		Security.addProvider(new BouncyCastleProvider());

		// BouncyCastle is registered above because signDataPkcs7Hash, signDataPDF and, for keys
		// not from Windows, SignHash all name the BC provider. addProvider does not add a second
		// copy when one is already installed.
		for (int i = 0; i < super.signatureParameters.size(); i++) {

			PKCS7Parameters pkcs7Parameters = (PKCS7Parameters) super.signatureParameters.get(i);

			logger.debug("Inicio for signatureParameters - signHash PDF Id: " + pkcs7Parameters.getId());
			
			// Each entry is dispatched separately: exactly "SHA-256" goes to SignHash, while any
			// other algorithm goes to signDataPkcs7Hash when a file name is set and to signDataPDF
			// otherwise. For example, "SHA-512" with the name a.pdf is signed by
			// signDataPkcs7Hash.
			if (pkcs7Parameters.getHashAlgorithm().equals("SHA-256")) {
				respuesta.add(SignHash(pkcs7Parameters));
				
				
			} else if (pkcs7Parameters.getFileNameAndExtension() != null
					&& !pkcs7Parameters.getFileNameAndExtension().isEmpty()) {

				respuesta.add(signDataPkcs7Hash(pkcs7Parameters));
			} else {
				respuesta.add(signDataPDF(pkcs7Parameters));
			}

			logger.debug("Fin for signatureParameters - signHash PDF Id: " + pkcs7Parameters.getId());
		}

		return respuesta;
	}

	/**
	 * Builds a CMS with iText over an already computed digest held in bytesToSign, which is not
	 * hashed again, and signs locally with the entry's private key. Any failure, including a
	 * missing key, returns a failed response with S0304.
	 */
	public ProcessResponseSign SignHash(PKCS7Parameters pkcs7Parameters) {
		ArrayList<java.security.cert.Certificate> certList;
		ProcessResponseSign processResponse = null;
		try {
			byte[] encodedSign = null;
			String hashAlgorithm = pkcs7Parameters.getHashAlgorithm();
			certList = new ArrayList<java.security.cert.Certificate>();

			// Without a configured chain only getCertificateX509 is embedded; with a chain, its
			// certificates are embedded in the given order. The same rule appears in the two
			// methods below.
			if (pkcs7Parameters.getCertificateConf().getCertificateChain() == null) {

				certList.add(pkcs7Parameters.getCertificateConf().getCertificateX509());
			} else {
				for (java.security.cert.Certificate cert : pkcs7Parameters.getCertificateConf().getCertificateChain()) {
					certList.add(cert);
				}
			}

			java.security.cert.Certificate[] chain = new java.security.cert.Certificate[certList.size()];
			chain = certList.toArray(chain);

			byte[] hash = pkcs7Parameters.getBytesToSign();
			// No private key is given to PdfPKCS7, so the signature value must be supplied through
			// setExternalDigest below.
			PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, null, false);

			Calendar cal = Calendar.getInstance();
			// These are the DER-encoded signed attributes that wrap the given hash as message
			// digest. The key signs these bytes, not the hash itself.
			byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
			// The key check comes after the attributes are built but before any signing.
			if (pkcs7Parameters.getCertificateConf().getPrivateKey() == null) {
				throw new Exception("No es posible acceder a la llave privada del certificado");
			}

			PrivateKeySignature es = null;
			// Keys from the Windows store are used through SunMSCAPI, and all other keys through
			// BouncyCastle.
			if(pkcs7Parameters.getCertificateConf().isFromSunWindowsCAPI()) {
				es = new PrivateKeySignature(pkcs7Parameters.getCertificateConf().getPrivateKey(), hashAlgorithm,
				        "SunMSCAPI");
			}else {
				es = new PrivateKeySignature(pkcs7Parameters.getCertificateConf().getPrivateKey(), hashAlgorithm,
				        "BC");
			}
			
         	byte[] extSignature = es.sign(sh);
	        sgn.setExternalDigest(extSignature, null, es.getEncryptionAlgorithm());
			// The same hash and Calendar used in getAuthenticatedAttributeBytes are passed here,
			// so the encoded attributes are exactly the ones that were signed.
			encodedSign = sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
	         
			processResponse = new ProcessResponseSign(encodedSign);
			return processResponse;
	        

		} catch (Exception e) {
			return ProcessResponseSign.getBadProcessResponse("S0304", e);
		}
		
	}

	/**
	 * Builds a detached CMS over a precomputed digest. bytesToSign is not hashed but placed as the
	 * messageDigest signed attribute, next to the signing time, the content type data and the file
	 * name.
	 */
	private ProcessResponseSign signDataPkcs7Hash(PKCS7Parameters pkcs7Parameters)
			throws CertificateEncodingException, OperatorCreationException {
		List<java.security.cert.Certificate> certList = new ArrayList<>();
		JcaCertStore certs = null;

		byte[] cms = pkcs7Parameters.getBytesToSign();

		if (pkcs7Parameters.getCertificateConf().getCertificateChain() == null) {

			certList.add(pkcs7Parameters.getCertificateConf().getCertificateX509());
		} else {
			for (java.security.cert.Certificate cert : pkcs7Parameters.getCertificateConf().getCertificateChain()) {
				certList.add(cert);
			}
		}

		certs = new JcaCertStore(certList);

		ASN1EncodableVector v = new ASN1EncodableVector();
		ASN1ObjectIdentifier originalFileNameOID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");

		ASN1Set set = null;
		try {
			// The name is stored as UTF-16LE bytes, two per ASCII character, so "a.pdf" becomes 10
			// bytes.
			set = new DERSet(new DEROctetString(pkcs7Parameters.getFileNameAndExtension().getBytes("UTF-16LE")));
		} catch (UnsupportedEncodingException e) {
			return ProcessResponseSign.getBadProcessResponse("S0302", e);
		}

		Attribute fileNameAttribute = new Attribute(originalFileNameOID, set);
		// DefaultSignedAttributeTableGenerator keeps a messageDigest that is already present in
		// the supplied table instead of computing one. That is how the given hash ends up signed
		// even though no content is processed.
		Attribute attrmessageDigest = new Attribute(CMSAttributes.messageDigest,
				new DERSet(new DEROctetString(cms)));

		Attribute attrcontentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
		// The signing time is the local clock at the moment of signing.
		Attribute attrsigningTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		// ATRIBUTTOS
		v.add(attrmessageDigest);
		v.add(attrsigningTime);
		v.add(attrcontentType);
		v.add(fileNameAttribute);

		AttributeTable table = new AttributeTable(v);

		// The attribute table built above (messageDigest and file name) is signed over the given hash.
		DefaultSignedAttributeTableGenerator attGen = new DefaultSignedAttributeTableGenerator(table);

		// The algorithm name is derived from the hash name, so "SHA-512" becomes "SHA512withRSA",
		// which needs an RSA key.
		ContentSigner shaSigner = new JcaContentSignerBuilder(pkcs7Parameters.getHashAlgorithm().replace("-", "") + "withRSA").setProvider("BC")
				.build(pkcs7Parameters.getCertificateConf().getPrivateKey());

		SignerInfoGenerator signerInfo = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).setSignedAttributeGenerator(attGen).build(shaSigner,
						pkcs7Parameters.getCertificateConf().getCertificateX509());

		gen.addSignerInfoGenerator(signerInfo);

		try {
			// A failure to add the certificates is only printed, and signing continues.
			gen.addCertificates(certs);
		} catch (CMSException e1) {
			e1.printStackTrace();
		}

		CMSSignedData sigData = null;
		try {
			// Detached: the content is absent, its hash is the messageDigest attribute; if generation
			// fails sigData stays null and the getEncoded call below throws.
			sigData = gen.generate(new CMSAbsentContent());
		} catch (CMSException e1) {
			e1.printStackTrace();
		}

		// Only IOException becomes S0305 here; any other exception leaves this method and
		// signData.
		try {
			ProcessResponseSign processResponse = new ProcessResponseSign(sigData.getEncoded());
			return processResponse;
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0305", e);
		}

	}

	/**
	 * Builds a CMS over the full bytesToSign with SHA256withRSA, attached or detached according to
	 * isAttached. It co-signs when attached input already parses as CMS, and signData reaches it
	 * only when the algorithm is not "SHA-256" and no file name is set.
	 */
	private ProcessResponseSign signDataPDF(PKCS7Parameters pkcs7Parameters)
			throws OperatorCreationException, CertificateEncodingException {
		List<java.security.cert.Certificate> certList = new ArrayList<>();
		JcaCertStore certs = null;

		@SuppressWarnings("unused")
		DefaultSignedAttributeTableGenerator attGen = new DefaultSignedAttributeTableGenerator();

		if (pkcs7Parameters.getCertificateConf().getCertificateChain() == null) {

			certList.add(pkcs7Parameters.getCertificateConf().getCertificateX509());
		} else {
			for (java.security.cert.Certificate cert : pkcs7Parameters.getCertificateConf().getCertificateChain()) {
				certList.add(cert);
			}
		}

		certs = new JcaCertStore(certList);
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

		if (pkcs7Parameters.getFileNameAndExtension() != null
				&& !pkcs7Parameters.getFileNameAndExtension().isEmpty()) {
			ASN1EncodableVector attributes = new ASN1EncodableVector();

			ASN1ObjectIdentifier originalFileNameOID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");

			ASN1Set set = null;
			try {
				set = new DERSet(new DEROctetString(pkcs7Parameters.getFileNameAndExtension().getBytes("UTF-16LE")));
			} catch (UnsupportedEncodingException e) {
				return ProcessResponseSign.getBadProcessResponse("S0302", e);
			}

			Attribute fileNameAttribute = new Attribute(originalFileNameOID, set);

			attributes.add(fileNameAttribute);

			AttributeTable table = new AttributeTable(attributes);
			attGen = new DefaultSignedAttributeTableGenerator(table);

		} else {
			attGen = new DefaultSignedAttributeTableGenerator();
		}

		// The algorithm is fixed at SHA256withRSA here, independent of getHashAlgorithm.
		ContentSigner shaSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
				.build(pkcs7Parameters.getCertificateConf().getPrivateKey());

		SignerInfoGenerator signerInfo = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(shaSigner,
						pkcs7Parameters.getCertificateConf().getCertificateX509());

		signGen.addSignerInfoGenerator(signerInfo);

		try {
			signGen.addCertificates(certs);

		} catch (CMSException e1) {
			// A failure to add the certificates aborts this entry with S0303.
			return ProcessResponseSign.getBadProcessResponse("S0303", e1);

		}

		CMSTypedData content = null;
		// cuando es pkcs7 y co firma se debe firmar sobre el documento original
		boolean cosign = false;
		CMSSignedData signedDataCosign = null;

		// Co-signing is attempted only for attached output. A parse failure is ignored, and the
		// bytes are then signed as plain content.
		if (pkcs7Parameters.isAttached()) {
			try {
				signedDataCosign = new CMSSignedData(pkcs7Parameters.getBytesToSign());
				signGen.addCertificates(signedDataCosign.getCertificates());
				signGen.addAttributeCertificates(signedDataCosign.getAttributeCertificates());
				signGen.addSigners(signedDataCosign.getSignerInfos());

				cosign = true;

			} catch (Exception e) {
			}
		}
		if (cosign) {
			// The new signer signs the content taken from the existing envelope, so it and the
			// existing signers cover the same data.
			content = signedDataCosign.getSignedContent();
		} else {
			content = new CMSProcessableByteArray(pkcs7Parameters.getBytesToSign());
		}
		// fin co firma

		CMSSignedData signedData = null;
		try {
			// el contenido se encapsula segun el atributo attached
			signedData = signGen.generate(content, pkcs7Parameters.isAttached());
		} catch (CMSException e) {
			// A generation failure returns S0304, and an encoding failure below returns S0305.
			return ProcessResponseSign.getBadProcessResponse("S0304", e);
		}

		try {
			ProcessResponseSign processResponse = new ProcessResponseSign(signedData.getEncoded());
			return processResponse;
		} catch (IOException e) {
			return ProcessResponseSign.getBadProcessResponse("S0305", e);
		}
	}
	
	/**
	 * Both signStream overloads return null rather than a result list; signing goes through
	 * signData, or through getHashs followed by a join method.
	 */
	@Override
	public List<ProcessResponseSign> signStream() {
		return null;
	}

	@Override
	public List<ProcessResponseSign> signStream(Boolean coSign) {
		return null;
	}



}
