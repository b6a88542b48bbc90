package co.com.garribex.sign.interoperabilidad;

/**
 * Escucha del proceso de firma.
 */
public interface SignProcessListener {

}
