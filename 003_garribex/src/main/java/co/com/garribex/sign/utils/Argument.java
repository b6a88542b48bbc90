/*
 * JAXB bean for one name/value pair, written as an "Argument" element whose "Name" and "Value"
 * children come from the annotated setters.
 */
package co.com.garribex.sign.utils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Argument")
public class Argument {
	private String _nombre;
	private String _valor;
	
	/**
	 * JAXB needs this no-argument constructor to create instances.
	 */
	public Argument() {}
	
	public Argument(String nombre, String valor) {
		this._nombre=nombre;
		this._valor=valor;
	}	

	public String get_nombre() {
		return _nombre;
	}

	@XmlElement(name = "Name")
	public void set_nombre(String _nombre) {
		this._nombre = _nombre;
	}

	public String get_valor() {
		return _valor;
	}

	@XmlElement(name = "Value")
	public void set_valor(String _valor) {
		this._valor = _valor;
	}
	
}
