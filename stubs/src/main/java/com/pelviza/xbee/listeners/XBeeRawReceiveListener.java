/*
 * Replacement for the absent radio library (com.pelviza.xbee): told of the raw bytes read from the module
 * (called on library threads).
 */
package com.pelviza.xbee.listeners;

public interface XBeeRawReceiveListener {

	void dataReceived(byte[] data);
}
