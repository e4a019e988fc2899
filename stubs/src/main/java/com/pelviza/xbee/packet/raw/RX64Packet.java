/*
 * Replacement for the absent radio library (com.pelviza.xbee): RX Packet 64-bit address frame (0x80): 64-bit source, RSSI, receive
 * options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.raw;

import java.util.Objects;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class RX64Packet extends RXPacket {

	private final XBee64BitAddress sourceAddress;

	/**
	 * @param rssi the received signal strength as the frame carries it (-dBm, 0..255).
	 */
	public RX64Packet(XBee64BitAddress sourceAddress, int rssi, int receiveOptions, byte[] rfData) {
		super(XBeeAPIType.RX_64, Objects.requireNonNull(sourceAddress, "Source address cannot be null.").getValue(),
				rssi, receiveOptions, rfData);
		this.sourceAddress = sourceAddress;
	}

	public static RX64Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.RX_64);
		return new RX64Packet(r.address64(), r.u8(), r.u8(), r.rest());
	}

	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress;
	}
}
