/*
 * Replacement for the absent radio library (com.pelviza.xbee): RX Packet 64-bit address frame (0x80): 64-bit source, RSSI, receive
 * options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class RX64Packet extends XBeeAPIPacket {

	private final XBee64BitAddress sourceAddress;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] rfData;

	/**
	 * @param rssi the received signal strength as the frame carries it (-dBm, 0..255).
	 */
	public RX64Packet(XBee64BitAddress sourceAddress, int rssi, int receiveOptions, byte[] rfData) {
		super(XBeeAPIType.RX_64);
		if (sourceAddress == null)
			throw new NullPointerException("Source address cannot be null.");
		this.sourceAddress = sourceAddress;
		this.rssi = rssi & 0xFF;
		this.receiveOptions = receiveOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static RX64Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.RX_64);
		return new RX64Packet(r.address64(), r.u8(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(sourceAddress.getValue()).u8(rssi).u8(receiveOptions).bytes(rfData)
				.toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit source address", hex(sourceAddress.getValue()));
		parameters.put("RSSI", hexByte(rssi) + " -" + rssi + " dBm");
		parameters.put("Options", hexByte(receiveOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress;
	}

	public int getRSSI() {
		return rssi;
	}

	public int getReceiveOptions() {
		return receiveOptions;
	}

	/** The RF payload bytes. */
	public byte[] getReceivedData() {
		return rfData;
	}
}
