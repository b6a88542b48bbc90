/*
 * Command-line tool that lists certificates for a user. It takes a nuip, a password and an XML
 * config path. It reads CERTITOKEN_URL_LIST from the first <general> element and calls
 * CertificateClient.getListCertificates with a request holding the credentials. Each returned
 * certificate is printed as labelled lines; if the response reports failure, the fault string and
 * error message are printed, and any exception is printed with its stack trace.
 */
package co.com.garribex.exec;

import co.com.garribex.certitoken.CertiTokenConfiguration;
import co.com.garribex.listCertificate.CertificateClient;
import co.com.garribex.listCertificate.model.Certificate;
import co.com.garribex.listCertificate.model.EntityRequest;
import co.com.garribex.listCertificate.model.EntityResponse;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExecListCertificate {

	 public static void main(String[] args) throws Exception 
	 {
	    try 
	    {
	    	// Positions are fixed: nuip, password, config path; fewer than three arguments throw
	    	// and go to the catch block.
	    	String nuip 		= args[0];	    	
	    	String password 	= args[1];
	    	
	    	String xmlConfPath = args[2];
	    		    	

	    	File fXmlFile = fileExistAndCanRead(xmlConfPath);
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // External entities and DTD loading are off, so only the config file itself is parsed.
	        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(fXmlFile);
	        doc.getDocumentElement().normalize();
	        
	        Node nNodeGeneral = doc.getElementsByTagName("general").item(0);
	        // Only this tag is read; no CRL or keystore files are checked by this tool.
	        String urlListCT = getTagValue("CERTITOKEN_URL_LIST", (Element)nNodeGeneral);
	        
	    	CertificateClient certificateClient = new CertificateClient();
	    	EntityRequest request = new EntityRequest();
			
			request.setNuip(nuip);
			request.setPassword(password);
			
			// The list URL goes in as the second constructor argument.
			CertiTokenConfiguration certiTokenConf = new CertiTokenConfiguration("",urlListCT);
			EntityResponse respuesta =certificateClient.getListCertificates(request, certiTokenConf);
					
			
			// On success each certificate is printed as eight labelled lines followed by a blank
			// line.
			if(respuesta.isSuccess()){
				
				for (Certificate rta : respuesta.getEntity().getCertificates()) {
					
					System.out.println("CN = "+rta.getCn());
		            System.out.println("O = "+rta.getO());
		            System.out.println("serialNumber = "+rta.getSerialNumber());
		            System.out.println("OU = "+rta.getOu());
		            System.out.println("Serial = "+rta.getSerial());
		            System.out.println("issuer = "+rta.getIssuer());
		            System.out.println("Inicio de validez = "+rta.getValidity().getNotBefore());
		            System.out.println("Fin de la validez = "+rta.getValidity().getNotAfter()+"\n");
				}
						
			}else {				
				// On failure both the fault string and the error message from the error response
				// are printed on one line.
				System.out.println("Error al obtener la lista de Certificados: "+
						respuesta.getErrorResponse().getFaultString()+" "+
						respuesta.getErrorResponse().getErrorMessage());
			}
			

			
	    } 
	    catch (Exception e) 
	    {
	      // The catch prints the same "not signed" text as the signing tools, followed by the
	      // stack trace and the message.
	      StringWriter sw = new StringWriter();
	      e.printStackTrace(new PrintWriter(sw));
	      String exceptionAsString = sw.toString();

	      System.out.println("El o los documentos NO han sido firmados correctamente. ERROR: " + 
	        exceptionAsString + 
	        System.getProperty("line.separator") + 
	        e.getMessage());
	    }
	}
	    
	            
	    /**
	     * Returns the first child value of the first matching element, or "" when it is empty; a
	     * missing tag throws NullPointerException.
	     */
	    private static String getTagValue(String sTag, Element eElement)
	    {
	      NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

	      Node nValue = nlList.item(0);

	      if (nValue == null) {
	        return "";
	      }

	      return nValue.getNodeValue();
	    }

	    /**
	     * Returns the File only when the path exists and is readable, and throws with the path in
	     * the message otherwise.
	     */
	    private static File fileExistAndCanRead(String filePath)
	      throws Exception
	    {
	      File fFile = new File(filePath);

	      if (!fFile.exists()) {
	        throw new Exception("No existe archivo en la ruta " + filePath);
	      }

	      if (!fFile.canRead()) {
	        throw new Exception("No se puede leer archivo en la ruta " + filePath);
	      }

	      return fFile;
	    }
}
