/*
 * Replacement for the absent radio library (com.pelviza.xbee): RX Packet 16-bit address frame (0x81): 16-bit source, RSSI, receive
 * options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class RX16Packet extends XBeeAPIPacket {

	private final XBee16BitAddress sourceAddress;
	private final int rssi;
	private final int receiveOptions;
	private final byte[] rfData;

	/**
	 * @param rssi the received signal strength as the frame carries it (-dBm, 0..255).
	 */
	public RX16Packet(XBee16BitAddress sourceAddress, int rssi, int receiveOptions, byte[] rfData) {
		super(XBeeAPIType.RX_16);
		if (sourceAddress == null)
			throw new NullPointerException("Source address cannot be null.");
		this.sourceAddress = sourceAddress;
		this.rssi = rssi & 0xFF;
		this.receiveOptions = receiveOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static RX16Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.RX_16);
		return new RX16Packet(r.address16(), r.u8(), r.u8(), r.rest());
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
		parameters.put("16-bit source address", hex(sourceAddress.getValue()));
		parameters.put("RSSI", hexByte(rssi) + " -" + rssi + " dBm");
		parameters.put("Options", hexByte(receiveOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee16BitAddress get16bitSourceAddress() {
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
