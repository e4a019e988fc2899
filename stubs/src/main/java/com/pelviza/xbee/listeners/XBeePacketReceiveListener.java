/*
 * Replacement for the absent radio library (com.pelviza.xbee): told of every frame the library parses from the module
 * (called on library threads).
 */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

public interface XBeePacketReceiveListener {

	void packetReceived(XBeePacket packet);
}
