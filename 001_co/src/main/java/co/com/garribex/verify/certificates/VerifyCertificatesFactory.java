package co.com.garribex.verify.certificates;

import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;

import java.lang.reflect.Constructor;

/**
 * Builds verifiers by reflection from a simple class name.
 */
public class VerifyCertificatesFactory {
	
	/**
	 * The values are simple class names in the verifiers package.
	 */
	public static String certificateFromFileBytes = "VerifyCertificateFromFileBytes";
	public static String certificateFromFilePath = "VerifyCertificateFromFilePath";
	public static String certificateFromFileX509 = "VerifyCertificateFromX509";
	public static String certificateFromFileKeyStore = "VerifyCertificateFromKeyStore";
	
	/**
	 * Obtiene el verificador de certificados solicitado
	 * @param typeVerifier Tipo de verificador Posibles valores: {@code VerifyCertificateFromX509, VerifyCertificateFromFileBytes, VerifyCertificateFromFilePath, VerifyCertificateFromKeyStore}
	 * @param certParams Parametros necesarios para el certificado
	 * @return Un verificador de certificados {@code VerifyCertificates} de acuerdo al tipo solicitado.
	 * @throws VerifyCertificatesInitException
	 */
	public static VerifyCertificates getVerifier(String typeVerifier, CertificateParameters certParams) throws VerifyCertificatesInitException{
		try {
			@SuppressWarnings("unchecked")
			Constructor<VerifyCertificates> constructor = (Constructor<VerifyCertificates>) Class.forName("co.com.garribex.verify.certificates.verifiers."+typeVerifier).getConstructor(CertificateParameters.class);
			return constructor.newInstance(certParams);
		} catch (Exception e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				throw new VerifyCertificatesInitException("" + e.getMessage());
			} else {
				// Exceptions thrown by the constructor arrive wrapped with no message of their
				// own, so the cause's message is used.
				throw new VerifyCertificatesInitException("" + e.getCause().getMessage());
			}
		}
	}
}
