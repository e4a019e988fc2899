/*
 * Replacement for the absent radio library (com.pelviza.xbee): common part of the RX Packet 16-bit and 64-bit
 * address frames (0x81, 0x80): source address, RSSI, receive options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public abstract class RXPacket extends XBeeAPIPacket {

	private final byte[] sourceAddress;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] rfData;

	/**
	 * @param sourceAddress the value of the 16-bit or 64-bit source address.
	 * @param rssi the received signal strength as the frame carries it (-dBm, 0..255).
	 */
	RXPacket(XBeeAPIType type, byte[] sourceAddress, int rssi, int receiveOptions, byte[] rfData) {
		super(type);
		this.sourceAddress = sourceAddress;
		this.rssi = rssi & 0xFF;
		this.receiveOptions = receiveOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(sourceAddress).u8(rssi).u8(receiveOptions).bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put(sourceAddress.length * 8 + "-bit source address", hex(sourceAddress));
		parameters.put("RSSI", hexByte(rssi) + " -" + rssi + " dBm");
		parameters.put("Options", hexByte(receiveOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public int getReceiveOptions() {
		return receiveOptions;
	}

	/** The RF payload bytes. */
	public byte[] getReceivedData() {
		return rfData;
	}
}
