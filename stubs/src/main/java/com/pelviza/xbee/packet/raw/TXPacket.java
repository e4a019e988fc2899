/*
 * Replacement for the absent radio library (com.pelviza.xbee): common part of the TX Request 16-bit and 64-bit
 * address frames (0x01, 0x00): frame ID, destination address, transmit options, RF data.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public abstract class TXPacket extends XBeeAPIPacket {

	private final byte[] destAddress;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * @param destAddress the value of the 16-bit or 64-bit destination address.
	 */
	TXPacket(XBeeAPIType type, int frameID, byte[] destAddress, int transmitOptions, byte[] rfData) {
		super(type);
		setFrameID(frameID);
		this.destAddress = destAddress;
		this.transmitOptions = transmitOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress).u8(transmitOptions).bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put(destAddress.length * 8 + "-bit dest. address", hex(destAddress));
		parameters.put("Options", hexByte(transmitOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public byte[] getRFData() {
		return rfData;
	}
}
