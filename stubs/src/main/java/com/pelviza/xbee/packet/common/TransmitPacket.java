/*
 * Replacement for the absent radio library (com.pelviza.xbee): Transmit Request frame (0x10): frame ID, 64-bit and
 * 16-bit destination, broadcast radius, transmit options, RF data.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TransmitPacket extends XBeeAPIPacket {

	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int broadcastRadius;
	private final int transmitOptions;
	private final byte[] rfData;

	public TransmitPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int broadcastRadius, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TRANSMIT_REQUEST);
		if (destAddress64 == null || destAddress16 == null)
			throw new NullPointerException("Destination addresses cannot be null.");
		setFrameID(frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.broadcastRadius = broadcastRadius & 0xFF;
		this.transmitOptions = transmitOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static TransmitPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TRANSMIT_REQUEST);
		return new TransmitPacket(r.u8(), r.address64(), r.address16(), r.u8(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress64.getValue()).bytes(destAddress16.getValue()).u8(broadcastRadius)
				.u8(transmitOptions).bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit dest. address", hex(destAddress64.getValue()));
		parameters.put("16-bit dest. address", hex(destAddress16.getValue()));
		parameters.put("Broadcast radius", hexByte(broadcastRadius));
		parameters.put("Options", hexByte(transmitOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress64;
	}

	public XBee16BitAddress get16bitDestinationAddress() {
		return destAddress16;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public byte[] getRFData() {
		return rfData;
	}
}
