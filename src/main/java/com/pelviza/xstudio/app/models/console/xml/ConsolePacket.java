/*
 * Represents one console packet as read from or written to XML: name, type and selected attributes
 * plus a payload element. The getters normalise the stored type, so anything other than api in any
 * letter case counts as raw, and a missing type attribute also makes the packet count as selected.
 * equals and hashCode compare name, payload and the normalised type, and ignore the selected flag.
 */
package com.pelviza.xstudio.app.models.console.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "packet")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsolePacket {

	private static final String TYPE_RAW = "raw";
	private static final String TYPE_API = "api";

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "type")
	private String type;

	@XmlAttribute(name = "selected")
	private boolean selected;

	@XmlElement(name = "payload")
	private String payload;

	/**
	 * Used by JAXB; type stays null until the type attribute is read, and stays null if the
	 * attribute is absent.
	 */
	ConsolePacket() {
	}

	public ConsolePacket(String name, boolean api, boolean selected, String payload) {
		this.name = name;
		type = api ? TYPE_API : TYPE_RAW;
		this.selected = selected;
		this.payload = payload;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		// For example a stored type of API or Api yields api, while null, raw or any other text
		// yields raw.
		return type == null || !type.toLowerCase().equals(TYPE_API) ? TYPE_RAW : TYPE_API;
	}

	public boolean isApi() {
		return getType().equals(TYPE_API);
	}

	public boolean isSelected() {
		// Only an unmarshalled packet can have a null type, since the public constructor always
		// sets one.
		if (type == null || selected) {
			return true;
		}
		return false;
	}

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConsolePacket [");
		builder.append("name=");
		builder.append(name);
		builder.append(", type=");
		builder.append(getType());
		builder.append(", selected=");
		builder.append(isSelected());
		builder.append(", payload=");
		builder.append(payload);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((payload == null) ? 0 : payload.hashCode());
		result = prime * result + getType().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConsolePacket other = (ConsolePacket) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (payload == null) {
			if (other.payload != null)
				return false;
		} else if (!payload.equals(other.payload))
			return false;
		if (!getType().equals(other.getType()))
			return false;
		return true;
	}
}
