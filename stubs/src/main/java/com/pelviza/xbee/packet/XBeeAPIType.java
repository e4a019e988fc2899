/*
 * Replacement for the absent radio library (com.pelviza.xbee): the API frame types (value = the frame-type byte),
 * their display names and whether the frame carries a frame ID after the type byte.
 */
package com.pelviza.xbee.packet;

public enum XBeeAPIType {

	TX_64(0x00, "TX (Transmit) Request 64-bit address", true),
	TX_16(0x01, "TX (Transmit) Request 16-bit address", true),
	AT_COMMAND(0x08, "AT Command", true),
	AT_COMMAND_QUEUE(0x09, "AT Command Queue", true),
	TRANSMIT_REQUEST(0x10, "Transmit Request", true),
	EXPLICIT_ADDRESSING_COMMAND_FRAME(0x11, "Explicit Addressing Command Frame", true),
	REMOTE_AT_COMMAND_REQUEST(0x17, "Remote AT Command Request", true),
	SECURED_REMOTE_AT_COMMAND_REQUEST(0x18, "Secured Remote AT Command Request", true),
	TX_IPV6(0x1A, "TX IPv6", true),
	COAP_TX_REQUEST(0x1B, "CoAP TX Request", true),
	COAP_PASSTHRU_TX_REQUEST(0x1C, "CoAP Passthru TX Request", true),
	COAP_PASSTHRU_TX_RESPONSE(0x1D, "CoAP Passthru TX Response", true),
	TX_IPV4(0x20, "TX IPv4", true),
	CREATE_SOURCE_ROUTE(0x21, "Create Source Route", true),
	SEND_DATA_REQUEST(0x28, "Send Data Request", true),
	DEVICE_RESPONSE(0x2A, "Device Response", true),
	USER_DATA_RELAY(0x2D, "User Data Relay", true),
	META_FRAME_TX(0x2F, "Meta Frame TX", false),
	FILE_SYSTEM_REQUEST(0x3B, "File System Request", true),
	REMOTE_FILE_SYSTEM_REQUEST(0x3C, "Remote File System Request", true),
	RX_64(0x80, "RX (Receive) Packet 64-bit Address", false),
	RX_16(0x81, "RX (Receive) Packet 16-bit Address", false),
	RX_IO_64(0x82, "IO Data Sample RX 64-bit Address Indicator", false),
	RX_IO_16(0x83, "IO Data Sample RX 16-bit Address Indicator", false),
	AT_COMMAND_RESPONSE(0x88, "AT Command Response", true),
	TX_STATUS(0x89, "TX (Transmit) Status", true),
	MODEM_STATUS(0x8A, "Modem Status", false),
	TRANSMIT_STATUS(0x8B, "Transmit Status", true),
	RECEIVE_PACKET(0x90, "Receive Packet", false),
	EXPLICIT_RX_INDICATOR(0x91, "Explicit RX Indicator", false),
	IO_DATA_SAMPLE_RX_INDICATOR(0x92, "IO Data Sample RX Indicator", false),
	NODE_IDENTIFICATION_INDICATOR(0x95, "Node Identification Indicator", false),
	REMOTE_AT_COMMAND_RESPONSE(0x97, "Remote Command Response", true),
	EXTENDED_MODEM_STATUS(0x98, "Extended Modem Status", false),
	RX_IPV6(0x9A, "RX IPv6", false),
	COAP_RX_RESPONSE(0x9B, "CoAP RX Response", true),
	COAP_PASSTHRU_RX_RESPONSE(0x9C, "CoAP Passthru RX Response", true),
	COAP_PASSTHRU_RX_REQUEST(0x9D, "CoAP Passthru RX Request", false),
	OTA_FIRMWARE_UPDATE_STATUS(0xA0, "Over-the-Air Firmware Update Status", false),
	ROUTE_RECORD_INDICATOR(0xA1, "Route Record Indicator", false),
	USER_DATA_RELAY_OUTPUT(0xAD, "User Data Relay Output", false),
	META_FRAME_RX(0xAF, "Meta Frame RX", false),
	RX_IPV4(0xB0, "RX IPv4", false),
	SEND_DATA_RESPONSE(0xB8, "Send Data Response", true),
	DEVICE_REQUEST(0xB9, "Device Request", false),
	DEVICE_RESPONSE_STATUS(0xBA, "Device Response Status", true),
	FILE_SYSTEM_RESPONSE(0xBB, "File System Response", true),
	REMOTE_FILE_SYSTEM_RESPONSE(0xBC, "Remote File System Response", true),
	DIAGNOSTIC_LOGGING(0xBE, "Diagnostic Logging", false),
	FRAME_ERROR(0xFE, "Frame Error", true);

	private final int value;
	private final String name;
	private final boolean frameID;

	XBeeAPIType(int value, String name, boolean frameID) {
		this.value = value;
		this.name = name;
		this.frameID = frameID;
	}

	/** The frame-type byte (0..255). */
	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	/** Whether frames of this type carry a frame ID right after the frame-type byte. */
	public boolean hasFrameID() {
		return frameID;
	}

	/** Returns the type for the frame-type byte, null when it is not known. */
	public static XBeeAPIType get(int value) {
		for (XBeeAPIType type : values()) {
			if (type.value == (value & 0xFF))
				return type;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
