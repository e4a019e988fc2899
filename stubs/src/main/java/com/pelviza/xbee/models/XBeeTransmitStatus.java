/*
 * Replacement for the absent radio library (com.pelviza.xbee): delivery status byte of a transmit status frame.
 */
package com.pelviza.xbee.models;

public enum XBeeTransmitStatus {

	SUCCESS(0x00, "Delivered"),
	NO_ACK(0x01, "The destination did not acknowledge the frame"),
	CCA_FAILURE(0x02, "The channel was busy"),
	NETWORK_ACK_FAILURE(0x21, "The network did not acknowledge the frame"),
	NOT_JOINED_NETWORK(0x22, "The module has not joined a network"),
	ADDRESS_NOT_FOUND(0x24, "The destination address was not found"),
	ROUTE_NOT_FOUND(0x25, "No route to the destination was found"),
	NO_SS_CONNECTION(0x34, "No secure session connection with the destination"),
	PAYLOAD_TOO_LARGE(0x74, "The payload is too large"),
	UNKNOWN(0xFF, "Unknown delivery status");

	private final int id;
	private final String description;

	XBeeTransmitStatus(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public static XBeeTransmitStatus get(int id) {
		for (XBeeTransmitStatus status : values()) {
			if (status.id == id)
				return status;
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return description;
	}
}
