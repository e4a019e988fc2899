package com.pelviza.xstudio.app.models.metaprofile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Represents one of the values a Quick Settings configuration can take:
 * {@code <value id="stored value">text</value>}. The id is the value stored in the setting;
 * the text is what the user picks ("true"/"false" for a check box, the combo text otherwise).
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSConfigurationValue {

	@XmlAttribute(name = "id")
	private String id;

	@XmlValue
	private String value;

	/**
	 * Constructor.
	 */
	QSConfigurationValue() {
		// JAXB uses this constructor.
	}

	/**
	 * Returns the value stored in the setting.
	 *
	 * @return The stored value.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the value as the user picks it.
	 *
	 * @return The value text.
	 */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
