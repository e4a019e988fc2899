/*
 * Replacement for the absent radio library (com.pelviza.xbee): TX Request 16-bit address frame (0x01): frame ID, 16-bit destination,
 * transmit options, RF data.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TX16Packet extends XBeeAPIPacket {

	private final XBee16BitAddress destAddress;
	private final int transmitOptions;
	private final byte[] rfData;

	public TX16Packet(int frameID, XBee16BitAddress destAddress, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_16);
		if (destAddress == null)
			throw new NullPointerException("Destination address cannot be null.");
		setFrameID(frameID);
		this.destAddress = destAddress;
		this.transmitOptions = transmitOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static TX16Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TX_16);
		return new TX16Packet(r.u8(), r.address16(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress.getValue()).u8(transmitOptions).bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("16-bit dest. address", hex(destAddress.getValue()));
		parameters.put("Options", hexByte(transmitOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee16BitAddress get16bitDestinationAddress() {
		return destAddress;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public byte[] getRFData() {
		return rfData;
	}
}
