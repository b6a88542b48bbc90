/*
 * Declares operations that configure keying, general, time-stamp and signer/validation data, then
 * prepare, sign and return a document. Each operation reports a ProcessResponseSign, and the
 * algorithms provider is exposed as a xades4j type.
 */
package co.com.garribex.adapters;

import co.com.garribex.commons.ProcessResponseSign;

import xades4j.providers.AlgorithmsProviderEx;

public interface Xades4jToSign4JAdaptable {
	
	public ProcessResponseSign adaptKeyingProvider();
	public ProcessResponseSign adaptGeneralParameters(boolean isCounterSign);
	public ProcessResponseSign adaptTimeStampParameters();
	public ProcessResponseSign adaptSignerAndValidationDataProvider();
	
	public ProcessResponseSign prepareDocument();
	public ProcessResponseSign signDocument();
	
	public AlgorithmsProviderEx getAlgorithmsProvider();
	
	public ProcessResponseSign getSignedDocument(boolean isDetached);

}
