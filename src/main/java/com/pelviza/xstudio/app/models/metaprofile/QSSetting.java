package com.pelviza.xstudio.app.models.metaprofile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * This class represents an XBee setting specified in a Quick Setup MetaProfile.
 * 
 */
@XmlRootElement(name = "setting")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSSetting {

	// Constants.
	public static final String PATTERN_INDEX = "{index}";

	// Variables.
	@XmlAttribute(name = "at")
	private String atCommand;

	/**
	 * Text content of the setting element. It may contain {index}, which is replaced per device.
	 */
	@XmlValue
	private String value;

	/**
	 * Creates an empty setting.
	 * <p><b><i>Note:</i></b>used by JAXB</p>.
	 */
	QSSetting() {

	}

	/**
	 * Returns the AT command of the setting.
	 * 
	 * @return The AT command of the setting.
	 */
	public String getAtCommand() {
		return atCommand;
	}

	/**
	 * Returns the value of the setting.
	 * 
	 * @return The value of the setting.
	 */
	public String getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Example: "NI = Node {index}".
		return String.format("%s = %s", atCommand, value);
	}
}
