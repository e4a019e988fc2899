package com.pelviza.xstudio.app.models.tracelogger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class containing all the information of a trace logger session.
 */
@XmlRootElement(name="trace_logger_session")
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceLoggerSession {
	
	/**
	 * Each packet is written as a repeated packet element directly under the root, with no wrapper
	 * element. The list starts empty, so the no-argument constructor never leaves it null.
	 */
	@XmlElement(name="packet")
	private List<TraceLoggerPacket> packets = new ArrayList<>();
	
	/**
	 * Creates an empty {@code TraceLoggerSession}.
	 * 
	 * <p>Only used by JAXB.</p>.
	 */
	TraceLoggerSession() {
		// Only used by JAXB.
	}
	
	/**
	 * Creates a {@code TraceLoggerSession} with the given packets.
	 * 
	 * @param packets The list of packets for this trace logger session.
	 */
	public TraceLoggerSession(List<TraceLoggerPacket> packets) {
		// The list is kept as passed, not copied, so later changes by the caller show up in the
		// session.
		this.packets = packets;
	}
	
	/**
	 * Returns the list of packets for this trace logger session.
	 * 
	 * @return The list of packets for this trace logger session.
	 */
	public List<TraceLoggerPacket> getPackets(){
		return packets;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TraceLoggerSession [packets=");
		sb.append(packets);
		sb.append("]");
		return sb.toString();
	}
}
