/*
 * Replacement for the absent radio library (com.pelviza.xbee): Diagnostic Logging frame of cellular modules: log
 * type byte and the log text bytes. No frame ID.
 */
package com.pelviza.xbee.packet.cellular;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class DiagnosticLoggingPacket extends XBeeAPIPacket {

	private final int logType;
	private final byte[] data;

	public DiagnosticLoggingPacket(int logType, byte[] data) {
		super(XBeeAPIType.DIAGNOSTIC_LOGGING);
		this.logType = logType & 0xFF;
		this.data = data == null ? new byte[0] : data;
	}

	public static DiagnosticLoggingPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.DIAGNOSTIC_LOGGING);
		return new DiagnosticLoggingPacket(r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(logType).bytes(data).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Log type", hexByte(logType));
		parameters.put("Payload data", hex(data));
		return parameters;
	}
}
