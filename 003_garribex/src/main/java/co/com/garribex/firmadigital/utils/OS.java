/*
 * Static helpers that serialize a DOM document to bytes or to a file, read a file fully into
 * memory and load a PKCS#12 key store from disk. Both document outputs go through write, so they
 * produce the same serialization.
 */
package co.com.garribex.firmadigital.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Utilidades de archivos, documentos XML y almacenes de llaves.
 */
public class OS {

	/** El documento serializado sin cambiar su formato (la firma cubre sus bytes). */
	public static byte[] outputDocumentByte(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same identity transform is used as for the file output, so the bytes match what
		// outputDocument would write.
		write(doc, out);
		return out.toByteArray();
	}

	public static void outputDocument(Document doc, String path) throws Exception {
		// An existing file is overwritten, and try-with-resources closes it even if the transform
		// throws.
		try (OutputStream out = new FileOutputStream(path)) {
			write(doc, out);
		}
	}

	private static void write(Document doc, OutputStream out) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		// Reads the whole file into memory at once.
		return Files.readAllBytes(file.toPath());
	}

	public static KeyStore getKeyStore(String p12Path, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12Path)) {
			// A null password throws NullPointerException here; the file stream is closed after
			// load, whether or not load succeeds.
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

}
