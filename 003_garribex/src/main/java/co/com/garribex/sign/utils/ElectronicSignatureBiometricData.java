/*
 * JAXB bean that the three-argument UtilsSign.CrearXmlInformacion fills with a type, biometric
 * text, the current date and an argument list. It is then marshalled under an
 * "ElectronicSignatureBiometricData" root with Type, BiometricData, Date and ListArguments
 * elements.
 */
package co.com.garribex.sign.utils;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ElectronicSignatureBiometricData")
@XmlType(propOrder = { "_tipo", "_datoBiometrico", "_fecha", "_argumentos"})

public class ElectronicSignatureBiometricData {
	private String _tipo;
	private String _datoBiometrico;
	private Date _fecha;	
	private Arguments _argumentos;
	
	public String get_tipo() {
		return _tipo;
	}

	@XmlElement(name = "Type")
	public void set_tipo(String _tipo) {
		this._tipo = _tipo;
	}
	
	public String get_datoBiometrico() {
		return _datoBiometrico;
	}

	@XmlElement(name = "BiometricData")
	public void set_datoBiometrico(String _datoBiometrico) {
		this._datoBiometrico = _datoBiometrico;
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
