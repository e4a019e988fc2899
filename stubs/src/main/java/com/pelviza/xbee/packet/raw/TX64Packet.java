/*
 * Replacement for the absent radio library (com.pelviza.xbee): TX Request 64-bit address frame (0x00): frame ID, 64-bit destination,
 * transmit options, RF data.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TX64Packet extends XBeeAPIPacket {

	private final XBee64BitAddress destAddress;
	private final int transmitOptions;
	private final byte[] rfData;

	public TX64Packet(int frameID, XBee64BitAddress destAddress, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_64);
		if (destAddress == null)
			throw new NullPointerException("Destination address cannot be null.");
		setFrameID(frameID);
		this.destAddress = destAddress;
		this.transmitOptions = transmitOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static TX64Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TX_64);
		return new TX64Packet(r.u8(), r.address64(), r.u8(), r.rest());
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
		parameters.put("64-bit dest. address", hex(destAddress.getValue()));
		parameters.put("Options", hexByte(transmitOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public byte[] getRFData() {
		return rfData;
	}
}
