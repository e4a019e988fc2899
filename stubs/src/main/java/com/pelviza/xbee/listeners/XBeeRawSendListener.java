/*
 * Replacement for the absent radio library (com.pelviza.xbee): told of the raw bytes written to the module
 * (called on library threads).
 */
package com.pelviza.xbee.listeners;

public interface XBeeRawSendListener {

	void dataSent(byte[] data);
}
