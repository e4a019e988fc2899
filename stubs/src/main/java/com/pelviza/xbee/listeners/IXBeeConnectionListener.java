/*
 * Replacement for the absent radio library (com.pelviza.xbee): told when the connections manager connects or
 * disconnects a device and when a named process starts or stops using one (called from any thread).
 */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;

public interface IXBeeConnectionListener {

	void deviceConnected(XBeeDevice device, String processId);

	void deviceAboutToDisconnect(XBeeDevice device, String processId);

	void deviceDisconnected(XBeeDevice device, String processId);

	void processStarted(String processId, XBeeDevice device);

	void processStopped(String processId, XBeeDevice device);
}
