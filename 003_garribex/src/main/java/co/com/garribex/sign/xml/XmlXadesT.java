/*
 * Produces XAdES-T signatures for a batch of XML signing requests, following the same flow as the
 * EPES class. The constructor checks the list against XmlParameters. signData marks each entry as
 * XADES_T and passes it to a XadesTToSign4JAdapter, collecting one response per entry in list
 * order.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.adapters.XadesTToSign4JAdapter;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.util.ArrayList;
import java.util.List;

public class XmlXadesT extends Sign {

  private static final long serialVersionUID = 1L;

  private XadesTToSign4JAdapter adaptador;

  public XmlXadesT(ArrayList<SignatureParameters> signatureParameters)
      throws SignatureParametersException {
    super(signatureParameters);

    super.validateClassAndParameters(XmlParameters.class);
  }

  @Override
  public List<ProcessResponseSign> signData() throws SignException {
    List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
    for (SignatureParameters signatureParameters : this.signatureParameters) {
      XmlParameters xmlParameters = (XmlParameters) signatureParameters;
      // With the T type set, XmlParameters.validate rejects the entry unless LTV TSA properties
      // were supplied through setLtv.
      xmlParameters.setTypeXADES(XmlParameters.TYPE_XADES.XADES_T);
      adaptador = new XadesTToSign4JAdapter(xmlParameters);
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
