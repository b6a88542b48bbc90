/*
 * Command-line entry point that configures and runs one signing job. It reads positional arguments
 * 0 to 18 and an XML config file whose first <general> element supplies paths and URLs. It checks
 * that the needed files exist, then calls the Firma setters (type, TSA, LTV, PADES appearance,
 * verification) before firmar. The outcome goes to standard output as "success" or as an error
 * text with the stack trace.
 */
package co.com.garribex.exec;

import co.com.garribex.main.Firma;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExecFirma {
  /**
   * Accepted sign types. Membership is checked only after the TSA and argument reading steps, so a
   * wrong type can fail earlier with another error.
   */
  private static final String[] types = {"XADES-T", "XADES-EPES", "PADES", "CADES"};
  /**
   * Upper-cased argument values treated as "not given". For example "null" becomes "NULL", which
   * matches, so the config value is used instead.
   */
  private static final String[] falses = { "", "0", "NULL", "FALSE" };

  /**
   * Any missing index below 18 raises ArrayIndexOutOfBoundsException, which the catch block
   * reports like any other failure.
   */
  public static void main(String[] args) throws Exception {
    try {
      String signType = args[0];
      String xmlConfPath = args[1];

      String filePath = args[2];
      String signedPath = args[3];

      String signCertificate = args[4];
      String signPassword = args[5];

      String timeStamp = args[6];

      File fXmlFile = fileExistAndCanRead(xmlConfPath);
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Turns off external entities and external DTD loading, so parsing reads only the config
      // file itself.
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(fXmlFile);
      doc.getDocumentElement().normalize();

      // Only the first <general> element is used. If there is none, item(0) is null and the next
      // getTagValue call throws NullPointerException.
      Node nNodeGeneral = doc.getElementsByTagName("general").item(0);

      String verifyType = getTagValue("VERIFY_TYPE", (Element)nNodeGeneral);
      String crlPath = getTagValue("CRL_PATH", (Element)nNodeGeneral);
      String urlSignCT = getTagValue("CERTITOKEN_URL_SIGN", (Element)nNodeGeneral);

      // The CRL and keystore paths must exist and be readable before any Firma setup; otherwise an
      // exception ends the run.
      fileExistAndCanRead(crlPath);
      
      String keyStorePath = getTagValue("KEYSTORE_PATH", (Element)nNodeGeneral);
      
      fileExistAndCanRead(keyStorePath);

      Firma firma = new Firma();
      boolean isCertiToken = args[15].equalsIgnoreCase("TRUE");
      firma.setSignType(signType, isCertiToken);

      String ltv = args[12];
      boolean esLtv = ltv.equalsIgnoreCase("TRUE");

      String stampType = args[14];

      // Timestamping is forced for XADES-T or LTV even when args[6] is not "TRUE".
      boolean esEstampado = (timeStamp.equalsIgnoreCase("TRUE") || signType.equals("XADES-T") || esLtv);

      if (esEstampado) {

        // An argument such as "false" or "0" falls back to the TSA_CERTIFICATE value from the
        // config; any other value is used as the path.
        String tsaCertificate = Arrays.asList(falses).contains(args[7].toUpperCase()) ? getTagValue("TSA_CERTIFICATE", (Element)nNodeGeneral): args[7];
        
        String tsaPassword = Arrays.asList(falses).contains(args[8].toUpperCase()) ? getTagValue("TSA_CERTIFICATE_PASSWORD", (Element)nNodeGeneral): args[8];

        // With stamp type USER the TSA certificate is passed on without checking the file.
        if (!stampType.equalsIgnoreCase("USER")) {
          fileExistAndCanRead(tsaCertificate);

        }

        String tsaUrl = getTagValue("TSA_URL", (Element)nNodeGeneral);
        String tsaPolicy = getTagValue("TSA_POLICY", (Element)nNodeGeneral);
        
        firma.setTSAProperties(stampType, tsaUrl, tsaPolicy, tsaCertificate, tsaPassword, "SHA-256");
      }

      String signReasonOrXmlId = null;
      String signLocation = null;
      String signVisibleAttrs = null;

      // CADES leaves the reason or XML id null; every other type takes args[9].
      if (!signType.equals("CADES")) {
        signReasonOrXmlId = args[9];
      }
      
      // Location and visible-signature attributes are read only for PADES and stay null otherwise.
      if (signType.equals("PADES"))
      {
        signLocation = args[10];
        signVisibleAttrs = args[11];
      }

      String policyXmlEpes = args[13];

      String serial = args[16];
      String issuer = args[17];
      String pdfSignTypeConstants = args[18];

      if (!Arrays.asList(types).contains(signType)) {
        throw new Exception(signType + " debe ser uno de " + Arrays.toString(types));
      }
      if (esLtv) {
        String pathTsaCertificates = getTagValue("PATH_TSA_CERTIFICATES", (Element)nNodeGeneral);
        firma.setLtvProperties(pathTsaCertificates);
      }
      // The ACRO6LAYER tag must be present, or getTagValue throws; only "TRUE" in any case turns
      // it on.
      boolean acro6Layers = getTagValue("ACRO6LAYER", (Element)nNodeGeneral).equalsIgnoreCase("TRUE");
      if (signType.equals("PADES")) {

        firma.setup(signReasonOrXmlId, signLocation);

        // Expects at least ten comma-separated items: page, four coordinates, image path, field
        // name, content, validation flag and text to find. For example
        // "1,10,10,200,80,sello.png,Firma1,texto,true,null" gives page "1", box (10,10)-(200,80),
        // validation true and an empty search text.
        if (!Arrays.asList(falses).contains(signVisibleAttrs.toUpperCase())) {
          String[] attrs = signVisibleAttrs.split(",");

          String signPage = attrs[0];

          int lowerLeftX = Integer.parseInt(attrs[1]);
          int lowerLeftY = Integer.parseInt(attrs[2]);
          int upperRightX = Integer.parseInt(attrs[3]);
          int upperRightY = Integer.parseInt(attrs[4]);

          // The flag must be exactly lower-case "true"; "TRUE" gives false.
          boolean imageValidation = attrs[8].equals("true");
          String stringToFind = attrs[9];

          if (stringToFind.equalsIgnoreCase("null"))
            stringToFind = "";

          String pdf2SignImagePath = attrs[5];
          String signFieldName = attrs[6];

          String contentSignature = attrs[7];

          firma.setImageSettings(signFieldName, pdf2SignImagePath, signPage, lowerLeftX, lowerLeftY, upperRightX, upperRightY, contentSignature, imageValidation, stringToFind);
        }
      }

      // Verification settings and PDF constants are set last, just before firmar.
      firma.setVerify(verifyType, crlPath, keyStorePath);
      firma.setPdfSignTypeConstants(pdfSignTypeConstants);

      firma.firmar(filePath, signedPath, isCertiToken, signCertificate, signPassword, acro6Layers, signReasonOrXmlId, policyXmlEpes, serial, issuer, urlSignCT);
    }
    catch (Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      String exceptionAsString = sw.toString();
      System.out.println("El o los documentos NO han sido firmados correctamente. ERROR: " + exceptionAsString + System.getProperty("line.separator") + e.getMessage());
      return;
    }

    System.out.println("success");
  }

  /**
   * Takes the first element named sTag below eElement and returns the value of its first child, or
   * "" when the element is empty. A missing tag makes item(0) null and throws
   * NullPointerException.
   */
  private static String getTagValue(String sTag, Element eElement) {
    NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

    Node nValue = nlList.item(0);

    if (nValue == null) {
      return "";
    }

    return nValue.getNodeValue();
  }

  /**
   * Returns the File for a path only if it exists and is readable, and throws with the path in the
   * message otherwise.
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
