/*
 * Holds stateless static helpers for certificate and signature checks. They turn an ASN.1 UTC time
 * into a Date, read a file fully into bytes and write bytes back to a file, and decode Base64.
 * They also load a key store from bytes and a password, turning load errors into Spanish messages.
 * The remaining helpers build a display alias from a certificate's CN values and map a message
 * text to a code from the "errores" resource bundle. No state is shared, so the methods can be
 * called in any order.
 */
package co.com.garribex.verify.utils;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class Util {

    /**
     * Reads the adjusted UTC time as yyyyMMddHHmmss, so "20240131235959..." becomes year 2024,
     * month index 0, day 31, 23:59:59, taken in UTC.
     */
    public static Date utcToDate(ASN1UTCTime dertime) {

        String time = dertime.getAdjustedTime();
        int year = Integer.parseInt(time.substring(0, 4));
        int month = Integer.parseInt(time.substring(4, 6)) - 1;
        int day = Integer.parseInt(time.substring(6, 8));
        int hour = Integer.parseInt(time.substring(8, 10));

        int minutes = Integer.parseInt(time.substring(10, 12));
        int seconds = Integer.parseInt(time.substring(12, 14));

        // The calendar starts at the current instant, and set() does not touch MILLISECOND, so the
        // returned Date keeps the milliseconds of the moment of the call.
        Calendar sigDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sigDate.set(year, month, day, hour, minutes, seconds);

        return sigDate.getTime();
    }

    /**
     * Sizes the array from File.length() and fills it from the stream. A length above
     * Integer.MAX_VALUE throws VerifySingException before any reading.
     */
    public static byte[] getBytesFromFile(String path) throws Exception, IOException {

        // Get the file
        File file2process = new File(path);

        InputStream is = new FileInputStream(file2process);
        
        long length = file2process.length();

        if (length > Integer.MAX_VALUE) {
            throw new VerifySingException("File too long. ");
        }

        byte[] bytes = new byte[(int) length];

        
        int offset = 0;

        int numRead = 0;

        // A single read may return fewer bytes than asked for. For example, a 10-byte file may
        // come back as 6 and then 4 bytes, so offset grows until the array is full or read returns
        // -1.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Reached when the stream ended early, for example because the file shrank after its
        // length was taken.
        if (offset < bytes.length) {
            throw new Exception("Could not completely read file " + path);
        }

        is.close();
        return bytes;
    }

    /**
     * Joins path and fileName with "/" and creates the file, or overwrites it if it exists.
     */
    public static void createFileFromBytes(String path, String fileName, byte[] bytesFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(path + "/" + fileName);
        fileOutputStream.write(bytesFile);
        fileOutputStream.close();
    }

    public static byte[] base64decode(byte[] bytes2decode) {
        return Base64.decode(bytes2decode);
    }

    public static KeyStore getKeyStore(byte[] certificateBytes, String password, String instancia) throws Exception {
        
            try {         
                // Security.addProvider leaves the provider list unchanged when BouncyCastle is
                // already installed, so calling this helper again does not add a second copy.
                Security.addProvider(new BouncyCastleProvider());           
                KeyStore ks = KeyStore.getInstance(instancia);
                ByteArrayInputStream certificate = new ByteArrayInputStream(certificateBytes);          
                ks.load(certificate, password.toCharArray());               
                return ks;
                
            } catch (KeyStoreException ex) {
                throw new Exception("Problemas al verificar el certificado con Keystore.", ex);
            } catch(NoSuchAlgorithmException ex){
                throw new Exception("Problemas al leer el certificado.", ex);
            } catch (CertificateException ex) {
                throw new Exception("Problemas al leer la informaci\u00f3n el certificado.", ex);
            } catch (Exception e) {
                // Any other failure, such as an IOException from load, is told apart by its
                // message text. A message starting with "failed to decryp" is reported as a wrong
                // password and anything else as an invalid certificate.
                if(e.getMessage().startsWith("failed to decryp")){
                    throw new Exception("La contrase\u00f1a del certificado es incorrecta.", e);
                }else{
                    throw new Exception("El certificado ingresado no es valido", e);
                }               
            }      
    }
    
    /**
     * Uses the first CN entry of the subject DN and of the issuer DN, strips the "CN=" prefix and
     * lowercases both. For example, subject "CN=Signer, O=A" with issuer "CN=Root CA, O=B" gives
     * "signer (root ca)". A self-issued certificate gives just "signer".
     */
    public static String generarAlias(byte[] cert) throws IOException, Exception {
        
        String subject = "";
        String issuer = "";
        String alias = "";
        String[] subjectResult = null;
        String[] issuerResult = null;
        
        InputStream inputCertificate = new ByteArrayInputStream(cert);

        CertificateFactory factory = CertificateFactory.getInstance("X.509");

        X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputCertificate);

        subjectResult   = certificate.getSubjectDN().toString().split(",");
        issuerResult    = certificate.getIssuerDN().toString().split(",");
        
        for (String aux : subjectResult) {
            if (aux.startsWith("CN=")||aux.startsWith(" CN=")) {
                subject = aux;
                break;
            }
        }

        // Splitting on "," leaves a space before every entry after the first, so " CN=" needs four
        // characters cut instead of three. If no CN entry exists, subject stays "" and substring
        // throws.
        if (subject.startsWith(" ")) {
            subject = subject.substring(4);
        } else {
            subject = subject.substring(3);
        }

        for (String aux : issuerResult) {
            if (aux.startsWith("CN=")||aux.startsWith(" CN=")) {
                issuer = aux;
                break;
            }
        }
        
        if (issuer.startsWith(" ")) {
            issuer = issuer.substring(4);
        } else {
            issuer = issuer.substring(3);
        }

        if (subject.equals(issuer)) {
            alias = subject.toLowerCase();
        } else {
            alias = subject.toLowerCase() + " ("+ issuer.toLowerCase()+")";
        }
        
        return alias;
    }
        
    /**
     * Walks the bundle's keys and returns the first key whose text is contained in mensaje, or
     * that contains mensaje, as the code. If none match, the code is "9999". The original mensaje
     * is always kept as the message.
     */
    public static MessageResponse obtenerRespuesta(String mensaje) throws FileNotFoundException, IOException {

        ResourceBundle recursos = ResourceBundle.getBundle("co.com.garribex.verify.certificates.exception.errores");

        MessageResponse messageResponse = new MessageResponse();

        Enumeration<String> keys = recursos.getKeys();
        
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();

            String text = recursos.getString(key.toString());

            // The two-way check means an empty mensaje matches the first key the enumeration
            // yields. When several texts match, the enumeration order decides which key wins.
            if (mensaje.contains(text) || text.contains(mensaje)) {
                messageResponse.setCodigo(key.toString());
                messageResponse.setMensaje(mensaje);
                return messageResponse;
            }
        }
       
        messageResponse.setCodigo("9999");
        messageResponse.setMensaje(mensaje);
        return messageResponse;
    }
    
}
