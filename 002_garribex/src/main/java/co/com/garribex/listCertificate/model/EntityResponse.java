package co.com.garribex.listCertificate.model;

/**
 * Respuesta del servicio de lista de certificados: la lista (Entity) o el error (ErrorResponse).
 */
public abstract class EntityResponse {

	/**
	 * transient keeps the flag out of the serialized form; it is set only through setSuccess.
	 */
	private transient boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Returns null when this is an ErrorResponse, and getErrorResponse returns null for an Entity.
	 */
	public Entity getEntity() {
		return this instanceof Entity ? (Entity) this : null;
	}

	public ErrorResponse getErrorResponse() {
		return this instanceof ErrorResponse ? (ErrorResponse) this : null;
	}

}
