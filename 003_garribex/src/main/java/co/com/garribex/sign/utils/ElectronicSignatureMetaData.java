/*
 * JAXB bean that the two-argument UtilsSign.CrearXmlInformacion fills with metadata text, the
 * current date and an argument list, marshalled as MetaData, Date and ListArguments elements in
 * that order under an "ElectronicSignatureMetaData" root.
 */
package co.com.garribex.sign.utils;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ElectronicSignatureMetaData")
@XmlType(propOrder = { "_metaDato", "_fecha", "_argumentos"})

public class ElectronicSignatureMetaData {
	private String _metaDato;
	// JAXB writes this Date as an xsd:dateTime value.
	private Date _fecha;
	private Arguments _argumentos;
	
	public String get_metaDato() {
		return _metaDato;
	}

	@XmlElement(name = "MetaData")
	public void set_metaDato(String _metaDato) {
		this._metaDato = _metaDato;
	}
	
	public Date get_fecha() {
		return _fecha;
	}

	@XmlElement(name = "Date")
	public void set_fecha(Date _fecha) {
		this._fecha = _fecha;
	}
	
	public Arguments get_argumentos() {
		return _argumentos;
	}

	@XmlElement(name = "ListArguments")
	public void set_argumentos(Arguments _argumentos) {
		this._argumentos = _argumentos;
	}
	
}
