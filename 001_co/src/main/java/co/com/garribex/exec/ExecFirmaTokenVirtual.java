/*
 * Command-line entry point for signing through FirmaTokenVirtual. It needs at least 16 arguments,
 * trims the main ones and signs only if ValidateInformation.validate accepts the whole array. It
 * then rejects unsupported types before reading the first <general> element of the XML config.
 * From that element it checks the CRL, keystore and TSA certificate files and configures the
 * signer: type, token URL, LTV, TSA, PADES appearance and verification. Then firmar runs and
 * "success" is printed; any exception is printed with its stack trace instead.
 */
package co.com.garribex.exec;

import co.com.garribex.main.FirmaTokenVirtual;
import co.com.garribex.validate.ValidateInformation;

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

public class ExecFirmaTokenVirtual {
  /**
   * Unlike ExecFirma, XADES-EPES is not accepted here.
   */
  private static final String[] types = {"XADES-T", "PADES", "CADES"};
  private static final String[] falses = { "", "0", "NULL", "FALSE" };

  public static void main(String[] args) throws Exception
  {
    try
    {
      // Indices 0 to 15 are read unconditionally, so fewer than 16 arguments are rejected up front
      // with a readable message.
      if (args.length < 16) {
        throw new Exception("Error:No se enviaron todos los parametros");
      }
      String signType = args[0].trim();
      String xmlConfPath = args[1].trim();

      String filePath = args[2].trim();
      String signedPath = args[3].trim();

      String signCertificate = args[4].trim();
      String signPassword = args[5].trim();

      String timeStamp = args[6].trim();

      // LTV flag, sign-by-parts flag, virtual-token flag and PDF constants come from indices 12 to
      // 15, a different layout from ExecFirma.
      String ltv = args[12].trim();
      String signByParts = args[13].trim();
      String virtualToken = args[14].trim();
      String pdfSignTypeConstants = args[15].trim();

      // When validate returns false nothing is signed and "success" is not printed.
      if (ValidateInformation.validate(args)) {
        // Indices 9 to 11 are read without trim, unlike the arguments above.
        String signReasonOrXmlId = null;
        String signLocation = null;
        String signVisibleAttrs = null;

        if (!signType.equals("CADES")) {
          signReasonOrXmlId = args[9];
        }

        if (signType.equals("PADES"))
        {
          signLocation = args[10];
          signVisibleAttrs = args[11];
        }

        // The type is checked before the config file is opened, so an unsupported type fails
        // before any file checks.
        if (!Arrays.asList(types).contains(signType)) {
          throw new Exception(signType + " debe ser uno de " + Arrays.toString(types));
        }

        File fXmlFile = fileExistAndCanRead(xmlConfPath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fXmlFile);
        doc.getDocumentElement().normalize();

        Node nNodeGeneral = doc.getElementsByTagName("general").item(0);

        String verifyType = getTagValue("VERIFY_TYPE", (Element)nNodeGeneral);
        String crlPath = getTagValue("CRL_PATH", (Element)nNodeGeneral);

        // CRL and keystore files must be readable before the signer is created.
        fileExistAndCanRead(crlPath);
        
        String keyStorePath = getTagValue("KEYSTORE_PATH", (Element)nNodeGeneral);
        
        fileExistAndCanRead(keyStorePath);

        // TOKEN_URL must be present in <general>, or getTagValue throws.
        String tokenURL = getTagValue("TOKEN_URL", (Element)nNodeGeneral);

        FirmaTokenVirtual firma = new FirmaTokenVirtual();
        firma.setSignType(signType);
        firma.setTokenURL(tokenURL);

        boolean esLtv = ltv.equalsIgnoreCase("TRUE");
        // LTV settings are applied before the TSA settings.
        if (esLtv) {
          String pathTsaCertificates = getTagValue("PATH_TSA_CERTIFICATES", (Element)nNodeGeneral);
          firma.setLtvProperties(pathTsaCertificates);
        }

        // Timestamping is forced for XADES-T or LTV even when args[6] is not "TRUE".
        boolean esEstampado = (timeStamp.equalsIgnoreCase("TRUE") || signType.equals("XADES-T") || esLtv);

        if (esEstampado) {
          // A "not given" value such as "0" or "NULL" falls back to the TSA_CERTIFICATE config
          // value.
          String tsaCertificate = Arrays.asList(falses).contains(args[7].toUpperCase()) ? getTagValue("TSA_CERTIFICATE", (Element)nNodeGeneral) : args[7];

          // The TSA certificate file is always checked here, with no USER stamp-type exception.
          fileExistAndCanRead(tsaCertificate);
          String tsaPassword = Arrays.asList(falses).contains(args[8].toUpperCase()) ? getTagValue("TSA_CERTIFICATE_PASSWORD", (Element)nNodeGeneral) : args[8];

          String tsaUrl = getTagValue("TSA_URL", (Element)nNodeGeneral);
          String tsaPolicy = getTagValue("TSA_POLICY", (Element)nNodeGeneral);

          firma.setTSAProperties(tsaUrl, tsaPolicy, tsaCertificate, tsaPassword, "SHA-256");
        }

        boolean acro6Layers = getTagValue("ACRO6LAYER", (Element)nNodeGeneral).equalsIgnoreCase("TRUE");

        boolean isSignByParts = signByParts.equalsIgnoreCase("TRUE");

        if (signType.equals("PADES"))
        {
          firma.setup(signReasonOrXmlId, signLocation);

          if (!Arrays.asList(falses).contains(signVisibleAttrs.toUpperCase())) {
            // In sign-by-parts mode the attribute list has four items: image path, field name,
            // content and validation flag. The page is fixed at "1", all coordinates at 0 and the
            // search text is empty; "sello.png,Firma1,texto,true" is a valid example.
            // setSignByParts is called only in this branch.
            if (isSignByParts)
            {
              String[] attrs = signVisibleAttrs.split(",");

              String signPage = "1";

              int lowerLeftX = 0;
              int lowerLeftY = 0;
              int upperRightX = 0;
              int upperRightY = 0;

              // The validation flag must be exactly lower-case "true".
              boolean imageValidation = attrs[3].equals("true");
              String stringToFind = "";

              String pdf2SignImagePath = attrs[0];
              String signFieldName = attrs[1];

              String contentSignature = attrs[2];

              firma.setImageSettings(signFieldName, pdf2SignImagePath, signPage, lowerLeftX, lowerLeftY, upperRightX, upperRightY, contentSignature, imageValidation, stringToFind);

              firma.setSignByParts(isSignByParts);
            } else {
              // Ten-item layout: page, four coordinates, image path, field name, content,
              // validation flag and text to find, where "null" in any case means no search.
              String[] attrs = signVisibleAttrs.split(",");

              String signPage = attrs[0];

              int lowerLeftX = Integer.parseInt(attrs[1]);
              int lowerLeftY = Integer.parseInt(attrs[2]);
              int upperRightX = Integer.parseInt(attrs[3]);
              int upperRightY = Integer.parseInt(attrs[4]);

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
        }

        firma.setVerify(verifyType, crlPath, keyStorePath);
        firma.setPdfSignTypeConstants(pdfSignTypeConstants);

        // Only "TRUE" in any case enables the virtual token; any other value passes false.
        boolean isVirtualToken = virtualToken.equalsIgnoreCase("TRUE");

        firma.firmar(filePath, signedPath, signCertificate, signPassword, acro6Layers, signReasonOrXmlId, isVirtualToken);
        // Printed only when firmar returns without throwing.
        System.out.println("success");
      }
    }
    catch (Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      String exceptionAsString = sw.toString();
      System.out.println("El o los documentos NO han sido firmados correctamente. ERROR: " + exceptionAsString + System.getProperty("line.separator") + e.getMessage());
    }
  }

  /**
   * Returns the first child value of the first sTag element, "" when it has no child, and throws
   * NullPointerException when the tag is missing.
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
   * Throws with the path in the message when the file is missing or unreadable; otherwise returns
   * its File.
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
