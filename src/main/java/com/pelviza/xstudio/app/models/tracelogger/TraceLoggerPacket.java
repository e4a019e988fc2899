package com.pelviza.xstudio.app.models.tracelogger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class containing the information of a trace logger packet.
 */
@XmlRootElement(name="packet")
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceLoggerPacket {

	/**
	 * JAXB reads and writes the fields directly. The ID is an attribute and the rest are child
	 * elements, so renaming any of these names changes the saved XML format. Previously saved
	 * sessions would then no longer load.
	 */
	@XmlAttribute(name="id")
	private long id;
	@XmlElement(name="received")
	private boolean received;
	@XmlElement(name="device")
	private String device;
	@XmlElement(name="date")
	private String date;
	/**
	 * Hexadecimal text of the packet bytes, stored as given.
	 */
	@XmlElement(name="payload")
	private String payload;
	/**
	 * The operating mode is kept as an int rather than an XBeeMode. Callers convert it in both
	 * directions.
	 */
	@XmlElement(name="operating_mode")
	private int operatingMode;
	
	/**
	 * Creates an empty {@code TraceLoggerPacket}.
	 * 
	 * <p>Only used by JAXB.</p>.
	 */
	TraceLoggerPacket() {
		// Only used by JAXB.
	}
	
	/**
	 * Creates a {@code TraceLoggerPacket} with the given information.
	 * 
	 * @param id The packet entry ID.
	 * @param received {@code true} if the packet was received, {@code false} if it was sent.
	 * @param device The device that sent or received the packet.
	 * @param date The date the packet was received or sent.
	 * @param payload The hexadecimal representation of the packet.
	 * @param operatingMode The module operating mode.
	 */
	public TraceLoggerPacket(long id, boolean received, String device, String date, String payload,
			int operatingMode){
		// Values are stored as given, with no validation or null checks.
		this.id = id;
		this.received = received;
		this.device = device;
		this.date = date;
		this.payload = payload;
		this.operatingMode = operatingMode;
	}
	
	/**
	 * Returns the packet entry ID.
	 * 
	 * @return The packet entry ID.
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Returns whether the packet was received.
	 * 
	 * @return {@code true} if the packet was received, {@code false} if it was sent.
	 */
	public boolean isReceived() {
		return received;
	}
	
	/**
	 * Returns the device that sent or received the packet.
	 * 
	 * @return The device that sent or received the packet.
	 */
	public String getDevice() {
		return device;
	}
	
	/**
	 * Returns the date the packet was received or sent.
	 * 
	 * @return The date the packet was received or sent.
	 */
	public String getDate() {
		return date;
	}
	
	/**
	 * Returns the hexadecimal representation of the packet.
	 * 
	 * @return The hexadecimal representation of the packet.
	 */
	public String getPayload() {
		return payload;
	}
	
	/**
	 * Returns the module operating mode.
	 * 
	 * @return The module operating mode.
	 */
	public int getOperatingMode() {
		return operatingMode;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TraceLoggerPacket [id=");
		sb.append(id);
		sb.append(", received=");
		sb.append(received);
		sb.append(", device=");
		sb.append(device);
		sb.append(", date=");
		sb.append(date);
		sb.append(", payload=");
		sb.append(payload);
		sb.append(", operatingMode=");
		sb.append(operatingMode);
		sb.append("]");
		return sb.toString();
	}
}
