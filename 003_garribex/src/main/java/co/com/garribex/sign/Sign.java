package co.com.garribex.sign;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.exception.SignatureParametersException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class Sign.
 */
public abstract class Sign implements Serializable {

	private static final long serialVersionUID = -3735516231324534899L;

	/**
	 * Holds a private copy of the caller's list, so later changes to the caller's list do not
	 * reach this signer, though the parameter objects themselves are shared.
	 */
	public ArrayList<SignatureParameters> signatureParameters;

	/**
	 * Instantiates a new sign.
	 */
	public Sign(ArrayList<SignatureParameters> signatureParameters)
			throws SignatureParametersException {
		// A null or empty list is rejected here, so every signer built through this constructor
		// has at least one parameter set.
		if (signatureParameters == null || signatureParameters.isEmpty())
			throw new SignatureParametersException(
					SignatureParametersException.getMessage("S0107"));

		this.signatureParameters = new ArrayList<SignatureParameters>();
		this.signatureParameters.addAll(signatureParameters);
	}

	/**
	 * Validate parameters.
	 */
	protected void validateClassAndParameters(Class<?> classList)
			throws SignatureParametersException {
		// Stops at the first parameter set of the wrong type or failing validation; earlier sets
		// have already been validated by then.
		for (SignatureParameters ss : signatureParameters) {
			// isInstance also accepts subclasses of the given class, so a single class argument
			// covers a whole parameter hierarchy.
			if (!classList.isInstance(ss)) {
				throw new SignatureParametersException(
						SignatureParametersException.getMessage("S0106"));
			}
			ss.validate();
		}
	}

	/**
	 * Sign data. Realiza la firma de la información configurada en los
	 * parámetros de firma.
	 *
	 * @return la lista de respuestas del proceso de firma
	 * @throws SignException
	 *             el excepción cuando no se puede realizar la firma
	 */
	public abstract List<ProcessResponseSign> signData()
			throws SignException;

}
