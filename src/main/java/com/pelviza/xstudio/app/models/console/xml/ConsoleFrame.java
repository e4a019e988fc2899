/*
 * Holds a frame element from the console XML, made of a name attribute and a payload text element,
 * and converts it to a packet through toPacket; equality and hashing use both fields, with two
 * nulls counting as equal.
 */
package com.pelviza.xstudio.app.models.console.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "frame")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsoleFrame {

	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "payload")
	private String payload;

	/**
	 * The resulting packet is always an API packet and always selected, with the same name and
	 * payload, so ConsoleData.getPackets returns frame entries as selected API packets.
	 */
	public ConsolePacket toPacket() {
		return new ConsolePacket(name, true, true, payload);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConsoleFrame [");
		builder.append("name=");
		builder.append(name);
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
		ConsoleFrame other = (ConsoleFrame) obj;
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
		return true;
	}
}
