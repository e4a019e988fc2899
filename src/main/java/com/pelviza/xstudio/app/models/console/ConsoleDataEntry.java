package com.pelviza.xstudio.app.models.console;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;

import java.util.Arrays;

/**
 * Class that contains information from each console log entry.
 *
 */
public class ConsoleDataEntry {

	// Variables.
	private final long id;
	/**
	 * Starts as the creation time; ConsoleSession.addDataEntry overwrites it with the time read
	 * from a log file.
	 */
	private long timestamp;
	
	private final boolean received;
	
	private XBeePacket xbeePacket;
	private byte[] rawData;
	
	private XBeeMode operatingMode;
	
	/**
	 * Class constructor. Instantiates a new {@code ConsoleDataEntry} with the provided 
	 * parameters.
	 * 
	 * @param id The entry ID.
	 * @param xbeePacket The {@code XBeePacket} object if the entry is an {@code XBeePacket}.
	 * 			 Can be null if entry is raw data.
	 * @param rawData The raw data of the entry. Can be null if entry is an {@code XBeePacket}.
	 * @param received The flag for received entries.
	 * @param operatingMode The operating mode of the console.
	 */
	public ConsoleDataEntry(long id, XBeePacket xbeePacket, byte[] rawData, 
			boolean received, XBeeMode operatingMode) {
		this.id = id;
		this.xbeePacket = xbeePacket;
		this.rawData = rawData;
		this.received = received;
		this.operatingMode = operatingMode;
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Retrieves the unique identifier associated to the entry.
	 * 
	 * @return The unique ID.
	 */
	public long getID() {
		return id;
	}
	
	/**
	 * Returns whether this is a {@link XBeePacket} entry or not.
	 * 
	 * @return {@code True} if this is a {@code XBeePacket} entry, {@code false} if it is a 
	 * 		   raw data entry.
	 */
	public boolean isXBeePacketEntry() {
		// An entry counts as a packet entry whenever a packet is present, whatever rawData holds.
		if (xbeePacket != null)
			return true;
		return false;
	}
	
	/**
	 * Returns the time stamp associated to the entry.
	 * 
	 * @return The time stamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the time stamp of the entry.
	 * 
	 * @param timestamp The time stamp to set.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the {@code XBeePacket} contained inside the entry.
	 * 
	 * @return The {@code XBeePacket}, {@code null} if this entry is composed of raw data.
	 * 
	 * @see XBeePacket
	 */
	public XBeePacket getXBeePacket() {
		return xbeePacket;
	}
		
	/**
	 * Returns whether the entry was received or sent.
	 * 
	 * @return {@code True} if it was a received entry, {@code false} if it was a sent entry.
	 */
	public boolean isReceived() {
		return received;
	}
	
	/**
	 * Returns the data contained within the entry.
	 * 
	 * @return The raw data, {@code null} if not set.
	 */
	public byte[] getRawData() {
		return rawData;
	}
	
	/**
	 * Returns the operating mode of the console when the entry was added.
	 * 
	 * @return The operating mode.
	 */
	public XBeeMode getOperatingMode() {
		return operatingMode;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit ID into 32 bits by XORing its high and low halves, e.g. 0x100000001
		// gives 1 ^ 1 = 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((operatingMode == null) ? 0 : operatingMode.hashCode());
		result = prime * result + Arrays.hashCode(rawData);
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (received ? 1231 : 1237);
		// The timestamp takes part in hashing and equality, so entries with the same ID but
		// different times are different entries.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((xbeePacket == null) ? 0 : xbeePacket.hashCode());
		return result;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConsoleDataEntry other = (ConsoleDataEntry) obj;
		if (id != other.id)
			return false;
		// An identity comparison is enough because XBeeMode is an enum.
		if (operatingMode != other.operatingMode)
			return false;
		// Compares array contents; two null arrays are equal.
		if (!Arrays.equals(rawData, other.rawData))
			return false;
		if (received != other.received)
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (xbeePacket == null) {
			if (other.xbeePacket != null)
				return false;
		} else if (!xbeePacket.equals(other.xbeePacket))
			return false;
		return true;
	}
}
