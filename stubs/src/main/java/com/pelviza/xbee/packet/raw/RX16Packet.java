/*
 * Replacement for the absent radio library (com.pelviza.xbee): RX Packet 16-bit address frame (0x81): 16-bit source, RSSI, receive
 * options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.raw;

import java.util.Objects;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIType;

public class RX16Packet extends RXPacket {

	private final XBee16BitAddress sourceAddress;

	/**
	 * @param rssi the received signal strength as the frame carries it (-dBm, 0..255).
	 */
	public RX16Packet(XBee16BitAddress sourceAddress, int rssi, int receiveOptions, byte[] rfData) {
		super(XBeeAPIType.RX_16, Objects.requireNonNull(sourceAddress, "Source address cannot be null.").getValue(),
				rssi, receiveOptions, rfData);
		this.sourceAddress = sourceAddress;
	}

	public static RX16Packet createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.RX_16);
		return new RX16Packet(r.address16(), r.u8(), r.u8(), r.rest());
	}

	public XBee16BitAddress get16bitSourceAddress() {
		return sourceAddress;
	}
}
