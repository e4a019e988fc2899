/*
 * Replacement for the absent radio library (com.pelviza.xbee): the implementation used for serial ports
 * (SERIALIO = the jSerialComm ports of this library; FTD2XX = direct FTDI access).
 */
package com.pelviza.xbee.models;

public enum SerialPortInterface {
	SERIALIO,
	FTD2XX
}
