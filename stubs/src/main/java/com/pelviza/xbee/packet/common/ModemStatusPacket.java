/*
 * Replacement for the absent radio library (com.pelviza.xbee): Modem Status frame (0x8A): one status byte sent by
 * the module on its own (reset, joined, ...).
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ModemStatusPacket extends XBeeAPIPacket {

	public static final int HARDWARE_RESET = 0x00;
	public static final int WATCHDOG_TIMER_RESET = 0x01;
	public static final int JOINED_NETWORK = 0x02;
	public static final int DISASSOCIATED = 0x03;
	public static final int COORDINATOR_STARTED = 0x06;

	private final int status;

	public ModemStatusPacket(int status) {
		super(XBeeAPIType.MODEM_STATUS);
		this.status = status & 0xFF;
	}

	public static ModemStatusPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.MODEM_STATUS);
		return new ModemStatusPacket(r.u8());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new byte[] { (byte) status };
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Modem status", hexByte(status) + " " + getStatusDescription());
		return parameters;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusDescription() {
		switch (status) {
		case HARDWARE_RESET:
			return "Device was reset";
		case WATCHDOG_TIMER_RESET:
			return "Watchdog timer was reset";
		case JOINED_NETWORK:
			return "Device joined a network";
		case DISASSOCIATED:
			return "Device disassociated";
		case COORDINATOR_STARTED:
			return "Coordinator started";
		default:
			return "Unknown status";
		}
	}
}
