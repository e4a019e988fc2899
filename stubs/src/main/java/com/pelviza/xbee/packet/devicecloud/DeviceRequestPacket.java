/*
 * Replacement for the absent radio library (com.pelviza.xbee): Device Request frame (0xB9): request ID, transport,
 * flags, target length, target, data. The request ID takes the place of a frame ID.
 */
package com.pelviza.xbee.packet.devicecloud;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class DeviceRequestPacket extends XBeeAPIPacket {

	private final int requestID;
	private final int transport;
	private final int flags;
	private final String target;
	private final byte[] data;

	public DeviceRequestPacket(int requestID, String target, byte[] data) {
		this(requestID, 0, 0, target, data);
	}

	private DeviceRequestPacket(int requestID, int transport, int flags, String target, byte[] data) {
		super(XBeeAPIType.DEVICE_REQUEST);
		if (target == null)
			throw new NullPointerException("Target cannot be null.");
		this.requestID = requestID & 0xFF;
		this.transport = transport & 0xFF;
		this.flags = flags & 0xFF;
		this.target = target;
		this.data = data == null ? new byte[0] : data;
	}

	public static DeviceRequestPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.DEVICE_REQUEST);
		return new DeviceRequestPacket(r.u8(), r.u8(), r.u8(), r.lengthText(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(requestID).u8(transport).u8(flags).lengthText(target).bytes(data).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Request ID", hexByte(requestID));
		parameters.put("Transport", hexByte(transport));
		parameters.put("Flags", hexByte(flags));
		parameters.put("Target length", hexByte(target.length()));
		parameters.put("Target", hexText(target));
		parameters.put("Payload data", hex(data));
		return parameters;
	}

	/** The request target; its length is the byte count of the target field. */
	public String getRequestTarget() {
		return target;
	}
}
