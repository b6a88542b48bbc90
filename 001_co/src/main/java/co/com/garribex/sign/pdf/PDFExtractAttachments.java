/*
 * Extracts the files embedded in a PDF and writes them to disk. Both tests open a PDF at a fixed
 * path with iText's PdfReader, follow the catalog's Names dictionary to EmbeddedFiles and its
 * Names array, and read each file specification in it. For each stream under the specification's
 * EF dictionary, the bytes are written into a fixed folder, named after the specification's string
 * under the same key. resolveInside builds each target path, and the second test also decrypts
 * every attachment with a PKCS#12 certificate and writes the result.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.crypt.Decrypt;
import co.com.garribex.sign.utils.UtilsSign;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * Pruebas de extracción de archivos adjuntos embebidos en documentos PDF
 * 
 *
 */
public class PDFExtractAttachments { 

	/**
	 * Both paths are made canonical, which resolves ".." and links, and the target must start with
	 * the base path plus a separator. For base /data/out, "../a.pdf" becomes /data/a.pdf and
	 * "x/../../outer/a" becomes /data/outer/a; both are rejected. Without the separator,
	 * /data/outer would pass the prefix check, and a name that resolves to the base itself is
	 * rejected too.
	 */
	private static String resolveInside(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Nombre de adjunto fuera de la carpeta destino: " + name);
		}
		return target.getPath();
	}

	@Test
	public void testAttachment(){ 
		PdfDictionary name_catalog=null;	  
		PdfDictionary embedded_files=null;
		PdfDictionary file_array=null;
		PdfDictionary file=null;
		PRStream stream=null;       
		String file_name;
		file_name="C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\Wed Jun 15 11_32_10 COT 2016.pdf";    
		try{ 
		   PdfReader reader = new PdfReader(file_name);
		   PdfDictionary catalog = reader.getCatalog();
		   name_catalog = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.NAMES));
		   // A PDF without a Names dictionary or without EmbeddedFiles is skipped silently, and
		   // the test passes having written nothing.
		   if ( name_catalog != null ){	      
			    embedded_files = (PdfDictionary) PdfReader.getPdfObject(name_catalog.get(PdfName.EMBEDDEDFILES));
			    if(embedded_files != null){ 
			    	PdfArray  filespecs = embedded_files.getAsArray( PdfName.NAMES );			    	            
			    	// El arreglo alterna nombre y especificación de archivo; se leen solo las especificaciones
			    	for(int i=0; i<filespecs.size(); i++) { 
			    		file_array = filespecs.getAsDict(++i);
			    		file = file_array.getAsDict(PdfName.EF);
			    		for(PdfName key:file.getKeys()){
			    			// The EF keys, such as F or UF, match the keys of the file name
			    			// strings in the same specification, so one key reads both the stream
			    			// and its name.
			    			stream = (PRStream) PdfReader.getPdfObject(file.getAsIndirectObject(key));
			    			String attached_file_name=file_array.getAsString(key).toString();
			    			byte[] attached_file_bytes = PdfReader.getStreamBytes(stream);
			    			// The attachment name is taken from the PDF itself and passes through
			    			// resolveInside. A name that leaves the folder throws IOException,
			    			// which ends the whole loop at the catch below.
			    			UtilsSign.saveSignedFile(resolveInside("C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\", attached_file_name), attached_file_bytes);
			    		}
			    		System.out.println("Fin del proceso");
			    	}
		    	}
		   }
 		}catch (IOException ex) {    
			// IO errors are only printed, so the test does not fail.
			ex.printStackTrace();
		} 
	}




	@Test
	public void testDecryptExtractAttachments(){ 
		PdfDictionary name_catalog=null;	  
		PdfDictionary embedded_files=null;
		PdfDictionary file_array=null;
		PdfDictionary file=null;
		PRStream stream=null;       
		String file_name;
		file_name="C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\Fri Jun 17 15_41_50 COT 2016.pdf";    
		try{ 
		   PdfReader reader = new PdfReader(file_name);
		   PdfDictionary catalog = reader.getCatalog();
		   name_catalog = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.NAMES));
		   if ( name_catalog != null ){	      
			    embedded_files = (PdfDictionary) PdfReader.getPdfObject(name_catalog.get(PdfName.EMBEDDEDFILES));
			    if(embedded_files != null){ 
			    	PdfArray  filespecs = embedded_files.getAsArray( PdfName.NAMES );			    	            
			    	// El arreglo alterna nombre y especificación de archivo; se leen solo las especificaciones
			    	for(int i=0; i<filespecs.size(); i++) { 
			    		file_array = filespecs.getAsDict(++i);
			    		file = file_array.getAsDict(PdfName.EF);
			    		for(PdfName key:file.getKeys()){
			    			stream = (PRStream) PdfReader.getPdfObject(file.getAsIndirectObject(key));
			    			String attached_file_name=file_array.getAsString(key).toString();
			    			byte[] attached_file_bytes = PdfReader.getStreamBytes(stream);
			    			UtilsSign.saveSignedFile(resolveInside("C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\", attached_file_name), attached_file_bytes);

			    			if(attached_file_bytes!=null){
								Decrypt decrypt = new Decrypt();
		
								byte []xmlDescifrado;
		
								// Each attachment is decrypted with the certificate file and
								// password. Every decrypted result is written to the same
								// xmlEnClaro.xml path.
								xmlDescifrado = decrypt.decrypData(UtilsSign.getBytesFromFile("C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\resources\\certs\\certificado_estampado.p12"), "<password>", attached_file_bytes);
								UtilsSign.saveSignedFile("C:\\Users\\usuario.ejemplo\\Documents\\pruebasCertiHuellaPrivados\\xmlEnClaro.xml", xmlDescifrado);
			    			}
			    			attached_file_bytes=null;

			    		}
			    		System.out.println("Fin del proceso");
			    	}
		    	}
		   }
 		}catch (IOException ex) {    
			ex.printStackTrace();
		}catch (Exception e) { 
			// Any other exception is printed as well, and the test does not fail.
			e.printStackTrace();
		}
	}
	
}
