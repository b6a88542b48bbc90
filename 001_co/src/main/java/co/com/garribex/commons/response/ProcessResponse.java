/*
 * Holds the outcome of a process: a success flag that starts false and an ordered list of
 * messages. addMessage appends to whichever list is current, so after setMessageResponse it writes
 * into the list the caller passed in.
 */
package co.com.garribex.commons.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de un proceso: exito y la lista de mensajes, que empieza vacia.
 */
public class ProcessResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean exito;
	private List<MessageResponse> messageResponse = new ArrayList<MessageResponse>();

	public boolean isExito() {
		return exito;
	}

	public void setExito(boolean exito) {
		this.exito = exito;
	}

	public List<MessageResponse> getMessageResponse() {
		return messageResponse;
	}

	public void setMessageResponse(List<MessageResponse> messageResponse) {
		this.messageResponse = messageResponse;
	}

	public void addMessage(MessageResponse message) {
		this.messageResponse.add(message);
	}

}
