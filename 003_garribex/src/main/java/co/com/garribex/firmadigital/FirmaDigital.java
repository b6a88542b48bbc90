/*
 * Creates CMS signatures with Bouncy Castle, or adds a signature to one, using keys from a
 * KeyStore built by KeyStoreProviderFactory or from PKCS#12 bytes and a password. The firmar
 * overloads that take a File, or bytes and an alias, hand the work to a CMSSignatureProcessor. The
 * overloads with an attached flag, and both coFirmar methods, parse the input as existing
 * CMSSignedData, keep its signer infos and add one more signer over the same encapsulated content.
 * Methods that look a key up by alias in the factory keystore first call fixAliases, so the
 * aliases they receive must be in the rewritten form.
 */
package co.com.garribex.firmadigital;

import co.com.garribex.firmadigital.keystore.KeyStoreProvider;
import co.com.garribex.firmadigital.keystore.KeyStoreProviderFactory;
import co.com.garribex.firmadigital.signature.BouncyCastleSignatureProcessor;
import co.com.garribex.firmadigital.signature.CMSSignatureProcessor;
import co.com.garribex.firmadigital.signature.SignatureVerificationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Logger;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class FirmaDigital {

	private static final Logger logger = Logger.getLogger(FirmaDigital.class.getName());
		
	/**
	 * Signs with whatever alias the keystore lists first; an empty keystore makes nextElement
	 * throw NoSuchElementException. Only GeneralSecurityException is wrapped in a
	 * RuntimeException.
	 */
	public byte[] firmar(File data) throws OperatorCreationException {
		try {
			KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			KeyStore keyStore = keyStoreProvider.getKeystore("PASSWORD".toCharArray());
			Enumeration<String> enumeration = keyStore.aliases();
				String alias = enumeration.nextElement();
				// The key is read with a null password, which only works for stores that do not
				// protect entries individually; for a certificate-only alias getKey returns null.
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
				Certificate[] certs = keyStore.getCertificateChain(alias);
				CMSSignatureProcessor cms = new BouncyCastleSignatureProcessor(keyStore);
				return cms.sign(data, privateKey, certs);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * llave is the alias, already in the form produced by fixAliases (for example "firma - 12345"
	 * on the Windows store).
	 */
	public byte[] firmar(byte[] data,String llave){
		try {
			KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			KeyStore keyStore = keyStoreProvider.getKeystore("PASSWORD1WQERQWER".toCharArray());
			FirmaDigital.fixAliases(keyStore);
			keyStore.aliases();
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(llave, null);
			Certificate[] certs = keyStore.getCertificateChain(llave);
			CMSSignatureProcessor cms = new BouncyCastleSignatureProcessor(keyStore);
			return cms.sign(data, privateKey, certs);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
/**
 * data must be an encoded CMS SignedData; its existing signers are kept and its content is signed
 * again, with attached choosing between an encapsulated and a detached result.
 */
public byte[] firmar(byte[] data,String llave,boolean attached) throws Exception {
		
		try {
			
			Security.addProvider(new BouncyCastleProvider());
			KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			KeyStore keyStore = keyStoreProvider.getKeystore("PASSWORD1WQERQWER".toCharArray());
			FirmaDigital.fixAliases(keyStore);
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(llave, null);
			// Failing here gives a readable message instead of an error later inside the signer
			// builder.
			if(privateKey == null) {
				throw new Exception("No se puede firmar con el certificado seleccionado porque no contiene la llave privada o no es un certificado vÃ¡lido.");
			}
            // The first element of the chain is taken as the signer certificate; an alias without
            // a chain yields null and fails with NullPointerException on the next use.
            Certificate[] certList = keyStore.getCertificateChain(llave);
            
            CMSSignedDataGenerator  signGen= new CMSSignedDataGenerator();  
            
            // data must already be an encoded CMS SignedData; its signers are kept and its content
            // is signed again with the selected key.
            CMSSignedData signedData = new CMSSignedData(data);
            
            // Copying the old signer infos is what makes the output carry the earlier signatures
            // alongside the new one.
            signGen.addSigners(signedData.getSignerInfos());
            signGen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
                    .build("SHA256withRSA", privateKey, (X509Certificate) certList[0]));
            // Add other certificates to be stored into signature block
            JcaCertStore certStore = new JcaCertStore(Arrays.asList(certList));
            signGen.addCertificates(certStore);
			
			CMSTypedData content =  (CMSTypedData) signedData.getSignedContent();
			
			// With attached true the signed bytes are embedded in the output; with false only the
			// signatures and certificates are written.
			CMSSignedData signedDataReturn  = signGen.generate(content,attached);  
			
			return signedDataReturn.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (CMSException e) {
			throw e;
		}
		 catch (IOException e) {
			throw e;
		}
		
	}

/**
 * Same re-signing as the alias overload, but the key comes from a PKCS#12 blob whose store
 * password is also used as the key password; the first alias is used. Security failures become
 * RuntimeException, while IOException, such as from a wrong password or damaged blob in load,
 * passes through.
 */
public byte[] firmar(byte[] data, byte [] binaryPkcs12, String  pkcs12password,boolean attached) throws IOException
{
    // Registering is needed so that setProvider("BC") can find the provider by name; if it is
    // already installed, addProvider returns -1 and changes nothing, so repeated calls are
    // harmless.
    Security.addProvider(new BouncyCastleProvider());

    try {
        InputStream  is = new ByteArrayInputStream(binaryPkcs12);
        KeyStore keyStore = KeyStore.getInstance("pkcs12");

        keyStore.load(is, pkcs12password.toCharArray());
        is.close();
        String alias = keyStore.aliases().nextElement();

        Certificate[] certList = keyStore.getCertificateChain(alias);

        // Add certificates to be stored into signature block
        JcaCertStore certStore = new JcaCertStore(Arrays.asList(certList));
        
        CMSSignedDataGenerator  signGen= new CMSSignedDataGenerator();	
        
        CMSSignedData signedData = new CMSSignedData(data);
        
        signGen.addSigners(signedData.getSignerInfos());
        signGen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
                .build("SHA256withRSA", (PrivateKey) keyStore.getKey(alias, pkcs12password.toCharArray()), (X509Certificate) certList[0]));
        
        signGen.addCertificates(certStore);
        
		CMSTypedData content =  (CMSTypedData) signedData.getSignedContent();
		
		CMSSignedData signedDataReturn  = signGen.generate(content,attached);  
		
		return signedDataReturn.getEncoded();
       
    }
    catch(OperatorCreationException e) {
        throw new RuntimeException(e);
    }
    catch(GeneralSecurityException e) {
    	e.printStackTrace();
        throw new RuntimeException(e);
    }
    catch (CMSException e) {
        throw new RuntimeException(e);
	}
    catch (IOException e) {
        throw e;
	}
}


/**
 * Adds a signer to an existing CMS SignedData taken from PKCS#12 bytes. Unlike firmar, it also
 * copies the input's certificates and attribute certificates, so the earlier signers can still be
 * verified, and it picks the algorithm from the key type. The output always embeds the content.
 */
public byte[] coFirmar(byte[] data, byte [] binaryPkcs12, String  pkcs12password) throws IOException, OperatorCreationException
{
    Security.addProvider(new BouncyCastleProvider());

    try {
        InputStream  is = new ByteArrayInputStream(binaryPkcs12);
        KeyStore keyStore = KeyStore.getInstance("pkcs12");

        keyStore.load(is, pkcs12password.toCharArray());
        is.close();
        String alias = keyStore.aliases().nextElement();

        DefaultSignedAttributeTableGenerator tableGenerator = new DefaultSignedAttributeTableGenerator();
        CMSSignedData signedData = new CMSSignedData(data); 
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, pkcs12password.toCharArray());
        Certificate[] certList = keyStore.getCertificateChain(alias);

        // Add certificates to be stored into signature block
        JcaCertStore certStore = new JcaCertStore(Arrays.asList(certList));
        Certificate storeCert = keyStore.getCertificate(alias);
        
        CMSSignedDataGenerator  signGen= new CMSSignedDataGenerator();
        // Certificates from the input come first, then the new signer's chain, so the result holds
        // both sets.
        signGen.addCertificates(signedData.getCertificates());
        signGen.addCertificates(certStore);
        signGen.addAttributeCertificates(signedData.getAttributeCertificates());
        signGen.addSigners(signedData.getSignerInfos());
        
        // The signer certificate is the alias's own certificate, not the first element of the
        // chain as in firmar.
        SignerInfoGenerator signerInfoGenerator = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
        		.build(algoritmoFirma(privateKey), privateKey, (X509Certificate) storeCert);		
	    signGen.addSignerInfoGenerator(signerInfoGenerator);

		CMSTypedData content =  signedData.getSignedContent();
		
		CMSSignedData signed = signGen.generate(content,true);  
		
		return signed.getEncoded();
    }
    catch(GeneralSecurityException e) {
        throw new RuntimeException(e);
    }
    catch (CMSException e) {
        throw new RuntimeException(e);
	}
    catch (IOException e) {
        throw e;
	}
}

/**
 * Same co-signing as the PKCS#12 overload, but the key comes from the factory keystore by alias,
 * read with a null password after the aliases are rewritten.
 */
public byte[] coFirmar(byte[] data, String llave) throws IOException, OperatorCreationException
{
    try {
    	Security.addProvider(new BouncyCastleProvider());
    	KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
		KeyStore keyStore = keyStoreProvider.getKeystore("PASSWORD1WQERQWER".toCharArray());
		FirmaDigital.fixAliases(keyStore);

        DefaultSignedAttributeTableGenerator tableGenerator = new DefaultSignedAttributeTableGenerator();
        CMSSignedData signedData = new CMSSignedData(data); 
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(llave, null);
        Certificate[] certList = keyStore.getCertificateChain(llave);
       
        // Add certificates to be stored into signature block
        JcaCertStore certStore = new JcaCertStore(Arrays.asList(certList));
        Certificate storeCert = keyStore.getCertificate(llave);
        
        CMSSignedDataGenerator  signGen= new CMSSignedDataGenerator();
        signGen.addCertificates(signedData.getCertificates());
        signGen.addCertificates(certStore);
        signGen.addAttributeCertificates(signedData.getAttributeCertificates());
        signGen.addSigners(signedData.getSignerInfos());
        
        SignerInfoGenerator signerInfoGenerator = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
        		.build(algoritmoFirma(privateKey), privateKey, (X509Certificate) storeCert);		
	    signGen.addSignerInfoGenerator(signerInfoGenerator);

		// The content that is signed is the one encapsulated in the input, so all signers cover
		// the same bytes.
		CMSTypedData content =  signedData.getSignedContent();
		
		CMSSignedData signed = signGen.generate(content,true);  
		
		return signed.getEncoded();
    }
    catch(GeneralSecurityException e) {
        throw new RuntimeException(e);
    }
    catch (CMSException e) {
        throw new RuntimeException(e);
	}
    catch (IOException e) {
        throw e;
	}
}

	/**
	 * Obtiene el algoritmo de firma SHA-256 correspondiente al tipo de llave
	 * 
	 * @param privateKey
	 * @return el nombre del algoritmo de firma
	 */
	private static String algoritmoFirma(PrivateKey privateKey) {
		// Builds the Java signature name from the key algorithm: an RSA key gives "SHA256withRSA",
		// an EC key gives "SHA256withECDSA" because EC signatures are named ECDSA, and DSA gives
		// "SHA256withDSA".
		String algoritmo = privateKey.getAlgorithm();
		if ("EC".equalsIgnoreCase(algoritmo)) {
			algoritmo = "ECDSA";
		}
		return "SHA256with" + algoritmo;
	}

	/**
	 * Verification is handed to the processor, built over a keystore requested with a null
	 * password; security exceptions are wrapped in RuntimeException.
	 */
	public byte[] verificar(byte[] data) throws SignatureVerificationException, OperatorCreationException {
		try {
			KeyStoreProvider keyStoreProvider = KeyStoreProviderFactory.createKeyStoreProvider();
			KeyStore keyStore = keyStoreProvider.getKeystore(null);
			CMSSignatureProcessor cms = new BouncyCastleSignatureProcessor(keyStore);
			return cms.verify(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * En el almacen de Windows agrega el hash del certificado a los alias
	 * repetidos para que cada entrada tenga un alias distinto
	 * 
	 * @param keyStore
	 */
	public static void fixAliases(KeyStore keyStore) {
		try {
			// Reads the private keyStoreSpi field of java.security.KeyStore to reach the
			// provider's own store. On runtimes that block reflective access to java.base this
			// throws, and the catch below swallows it.
			Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
			field.setAccessible(true);
			KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);

			// Only the SunMSCAPI personal store is changed; any other store type is left as it is.
			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {

				// The entries collection is declared on the enclosing class of the MY type, hence
				// getEnclosingClass.
				field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
				field.setAccessible(true);
				Collection entries = (Collection) field.get(keyStoreVeritable);

				for (Object entry : entries) {

					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					Certificate[] certificates = (Certificate[]) field.get(entry);

					// Certificate.hashCode is derived from the encoded certificate, so two entries
					// with the same alias but different certificates get different suffixes.
					String hashCode = Integer.toString(certificates[0].hashCode());

					field = entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					String alias = (String) field.get(entry);

					// Every entry gets the suffix, not only repeated ones: "firma" with hash 12345
					// becomes "firma - 12345". A second call on the same store appends the suffix
					// again, giving "firma - 12345 - 12345".
					if (!alias.equals(hashCode)) {
						field.set(entry, alias.concat(" - ").concat(hashCode));
					}
				}
			}
		} catch (Exception exception) {
			// Failures are printed and not rethrown, so the store keeps its original aliases and a
			// later lookup by a suffixed alias returns null.
			System.err.println(exception);
			exception.printStackTrace();
		}
	}
	
}
