/*
 * Replacement for the absent radio library (com.pelviza.xbee): TX Request 16-bit address frame (0x01): frame ID, 16-bit destination,
 * transmit options, RF data.
 */
package com.pelviza.xbee.packet.raw;

import java.util.Objects;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TX16Packet extends TXPacket {

	private final XBee16BitAddress destAddress;

	public TX16Packet(int frameID, XBee16BitAddress destAddress, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_16, frameID,
				Objects.requireNonNull(destAddress, "Destination address cannot be null.").getValue(), transmitOptions,
				rfData);
		this.destAddress = destAddress;
	}

	public static TX16Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TX_16);
		return new TX16Packet(r.u8(), r.address16(), r.u8(), r.rest());
	}

	public XBee16BitAddress get16bitDestinationAddress() {
		return destAddress;
	}
}
