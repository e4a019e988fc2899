/*
 * Maps a console session XML document (root data) to a model holding a loop flag, a repeat count,
 * a repeat period and a list of packets. The packets may be written either as packets_list/packet
 * entries or as frames_list/frame entries. getPackets decides which list is in effect, and
 * toString, hashCode and equals all go through it, so two instances whose frames convert to the
 * same packets compare equal.
 */
package com.pelviza.xstudio.app.models.console.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsoleData {

	@XmlElement(name = "loop")
	private boolean loop;
	
	@XmlElement(name = "repeat_times")
	private int repeatTimes;
	
	@XmlElement(name = "repeat_period")
	private int repeatPeriod;
	
	@XmlElementWrapper(name = "packets_list")
	@XmlElement(name = "packet")
	private List<ConsolePacket> packets = new ArrayList<>();

	@XmlElementWrapper(name = "frames_list")
	@XmlElement(name = "frame")
	private List<ConsoleFrame> frames = new ArrayList<>();

	/**
	 * No-argument constructor for JAXB unmarshalling; fields keep their defaults until the XML
	 * fills them.
	 */
	ConsoleData() {
	}

	/**
	 * Leaves frames as the empty list, so getPackets returns the given packets list itself.
	 */
	public ConsoleData(boolean loop, int repeatTimes, int repeatPeriod, List<ConsolePacket> packets) {
		this.loop = loop;
		this.repeatTimes = repeatTimes;
		this.repeatPeriod = repeatPeriod;
		this.packets = packets;
	}

	public boolean isLoop() {
		return loop;
	}

	public int getRepeatTimes() {
		return repeatTimes;
	}

	public int getRepeatPeriod() {
		return repeatPeriod;
	}

	public List<ConsolePacket> getPackets() {
		// A non-empty frames list wins over packets, and each frame is converted, giving a new
		// list on every call; an empty frames list falls back to packets.
		if (!frames.isEmpty()) {
			return frames.stream().map((frame) -> frame.toPacket()).collect(Collectors.toList());
		}
		return packets;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConsoleData [");
		builder.append("loop=");
		builder.append(loop);
		builder.append(", repeatTimes=");
		builder.append(repeatTimes);
		builder.append(", repeatPeriod=");
		builder.append(repeatPeriod);
		builder.append(", packets=");
		builder.append(getPackets());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		int result = prime * 1 + (loop ? 1231 : 1237);
		result = prime * result + getPackets().hashCode();
		result = prime * result + repeatPeriod;
		result = prime * result + repeatTimes;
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
		ConsoleData other = (ConsoleData) obj;
		if (loop != other.loop)
			return false;
		if (!getPackets().equals(other.getPackets()))
			return false;
		if (repeatPeriod != other.repeatPeriod)
			return false;
		if (repeatTimes != other.repeatTimes)
			return false;
		return true;
	}
}
