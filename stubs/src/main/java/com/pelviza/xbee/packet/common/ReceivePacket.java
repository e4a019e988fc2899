/*
 * Replacement for the absent radio library (com.pelviza.xbee): Receive Packet frame (0x90): 64-bit and 16-bit
 * source address, receive options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ReceivePacket extends XBeeAPIPacket {

	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int receiveOptions;
	private final byte[] rfData;

	public ReceivePacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16, int receiveOptions,
			byte[] rfData) {
		super(XBeeAPIType.RECEIVE_PACKET);
		if (sourceAddress64 == null || sourceAddress16 == null)
			throw new NullPointerException("Source addresses cannot be null.");
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.receiveOptions = receiveOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static ReceivePacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.RECEIVE_PACKET);
		return new ReceivePacket(r.address64(), r.address16(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(sourceAddress64.getValue()).bytes(sourceAddress16.getValue())
				.u8(receiveOptions).bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit source address", hex(sourceAddress64.getValue()));
		parameters.put("16-bit source address", hex(sourceAddress16.getValue()));
		parameters.put("Receive options", hexByte(receiveOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	public XBee16BitAddress get16bitSourceAddress() {
		return sourceAddress16;
	}

	public int getReceiveOptions() {
		return receiveOptions;
	}

	/** The RF payload bytes. */
	public byte[] getReceivedData() {
		return rfData;
	}
}
