/*
 * Replacement for the absent radio library (com.pelviza.xbee): Meta Frame RX frame of dual-network modules:
 * zero-based network index, then the embedded API frame's data (its frame type first).
 */
package com.pelviza.xbee.packet.dual;

import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class MetaFrameRxPacket extends MetaFramePacket {

	public MetaFrameRxPacket(int networkIndex, XBeeAPIPacket embeddedFrame) {
		super(XBeeAPIType.META_FRAME_RX, networkIndex, embeddedFrame);
	}

	public static MetaFrameRxPacket createPacket(byte[] payload) {
		return parse(payload, XBeeAPIType.META_FRAME_RX, MetaFrameRxPacket::new);
	}
}
