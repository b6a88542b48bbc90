/*
 * Produces XAdES-EPES signatures for a batch of XML signing requests. The constructor hands the
 * list to Sign and checks it against XmlParameters. signData then walks the list, marks each entry
 * as EPES, and passes the actual signing to a XadesEPESToSign4JAdapter built for that entry,
 * collecting one response per entry in list order.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.adapters.XadesEPESToSign4JAdapter;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase para generar firma XAdES EPES
 */
public class XmlXadesEPES extends Sign {

  private static final long serialVersionUID = 1L;
  private XadesEPESToSign4JAdapter adaptador;

  /**
   * @param signatureParameters
   * @throws SignatureParametersException
   */
  public XmlXadesEPES(ArrayList<SignatureParameters> signatureParameters)
      throws SignatureParametersException {
    super(signatureParameters);
    // signData casts every entry to XmlParameters, so the inherited check is given that class.
    super.validateClassAndParameters(XmlParameters.class);
  }

  /**
   * Ejecuta el proceso de firma
   * 
   * @return respuesta de firma por cada conjunto de parametros
   * @throws SignException
   */
  @Override
  public List<ProcessResponseSign> signData() throws SignException {
    List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
    for (SignatureParameters signatureParameters : this.signatureParameters) {
      XmlParameters xmlParameters = (XmlParameters) signatureParameters;
      // This changes the caller's own parameter object. With the EPES type set,
      // XmlParameters.validate requires at least one of a policy id, a policy document or a role.
      xmlParameters.setTypeXADES(XmlParameters.TYPE_XADES.XADES_EPES);
      // A new adapter is built for each entry, so the field keeps only the last one.
      adaptador = new XadesEPESToSign4JAdapter(xmlParameters);
      respuesta.add(adaptador.getSignedDocument(xmlParameters.isVerifyDocument()));
    }
    return respuesta;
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
