/*
 * Replacement for the absent radio library (com.pelviza.xbee): told of every frame the library writes to the module
 * (called on library threads).
 */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

public interface XBeePacketSendListener {

	void packetSent(XBeePacket packet);
}
