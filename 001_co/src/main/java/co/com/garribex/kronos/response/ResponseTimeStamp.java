package co.com.garribex.kronos.response;

import co.com.garribex.commons.response.ProcessResponse;

/**
 * Resultado de estampar o de verificar una estampa de tiempo.
 */
public class ResponseTimeStamp extends ProcessResponse {

	private static final long serialVersionUID = 1L;
	/**
	 * transient because ResponseTSR is not Serializable; after deserialization this is null.
	 */
	private transient ResponseTSR responseTSR;

	public ResponseTSR getResponseTSR() {
		return responseTSR;
	}

	public void setResponseTSR(ResponseTSR responseTSR) {
		this.responseTSR = responseTSR;
	}

}
