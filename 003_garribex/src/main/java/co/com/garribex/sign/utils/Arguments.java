package co.com.garribex.sign.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB list of arguments, written as one Argument element per entry.
 */
public class Arguments {

	/**
	 * JAXB reads and writes this field directly. From code, add is the only way to grow it.
	 */
	@XmlElement(name = "Argument")
	private List<Argument> arguments = new ArrayList<Argument>();

	public boolean add(Argument argument) {
		return arguments.add(argument);
	}

}
