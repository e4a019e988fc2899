/*
 * Replacement for the absent radio library (com.pelviza.xbee): TX Request 64-bit address frame (0x00): frame ID, 64-bit destination,
 * transmit options, RF data.
 */
package com.pelviza.xbee.packet.raw;

import java.util.Objects;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TX64Packet extends TXPacket {

	private final XBee64BitAddress destAddress;

	public TX64Packet(int frameID, XBee64BitAddress destAddress, int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.TX_64, frameID,
				Objects.requireNonNull(destAddress, "Destination address cannot be null.").getValue(), transmitOptions,
				rfData);
		this.destAddress = destAddress;
	}

	public static TX64Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TX_64);
		return new TX64Packet(r.u8(), r.address64(), r.u8(), r.rest());
	}

	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress;
	}
}
