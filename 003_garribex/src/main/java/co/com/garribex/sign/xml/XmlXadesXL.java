/*
 * Produces XAdES-XL signatures for a batch of XML signing requests. The constructor checks the
 * list against XmlParameters. signData marks each entry as XADES_XL, signs it through a new
 * XadesXLToSign4JAdapter, and returns the responses in list order.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.adapters.XadesXLToSign4JAdapter;
import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.util.ArrayList;
import java.util.List;

/**
 * Proveedor de firma para documentos XML para firmas XAdES-XL
 */
public class XmlXadesXL extends Sign {

  private static final long serialVersionUID = 1L;

  private XadesXLToSign4JAdapter adaptador;

  public XmlXadesXL(ArrayList<SignatureParameters> signatureParameters)
      throws SignatureParametersException {
    super(signatureParameters);
    super.validateClassAndParameters(XmlParameters.class);
  }

  @Override
  public List<ProcessResponseSign> signData() {
    List<ProcessResponseSign> respuesta = new ArrayList<ProcessResponseSign>();
    for (SignatureParameters signatureParameters : this.signatureParameters) {
      XmlParameters xmlParameters = (XmlParameters) signatureParameters;
      // Under the XL type, XmlParameters.validate requires both LTV TSA properties and an existing
      // directory at the certificate path given to setLtv.
      xmlParameters.setTypeXADES(XmlParameters.TYPE_XADES.XADES_XL);
      adaptador = new XadesXLToSign4JAdapter(xmlParameters);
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
