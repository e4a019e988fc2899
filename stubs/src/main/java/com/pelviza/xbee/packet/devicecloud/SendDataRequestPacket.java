/*
 * Replacement for the absent radio library (com.pelviza.xbee): Send Data Request frame (0x28): frame ID, path
 * length, path, content type length, content type, transport (0), options, data.
 */
package com.pelviza.xbee.packet.devicecloud;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class SendDataRequestPacket extends XBeeAPIPacket {

	private final String path;
	private final String contentType;
	private final int transport;
	private final int options;
	private final byte[] data;

	public SendDataRequestPacket(int frameID, String path, String contentType, int options, byte[] data) {
		this(frameID, path, contentType, 0, options, data);
	}

	private SendDataRequestPacket(int frameID, String path, String contentType, int transport, int options,
			byte[] data) {
		super(XBeeAPIType.SEND_DATA_REQUEST);
		if (path == null || contentType == null)
			throw new NullPointerException("Path and content type cannot be null.");
		setFrameID(frameID);
		this.path = path;
		this.contentType = contentType;
		this.transport = transport & 0xFF;
		this.options = options & 0xFF;
		this.data = data == null ? new byte[0] : data;
	}

	public static SendDataRequestPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.SEND_DATA_REQUEST);
		return new SendDataRequestPacket(r.u8(), r.lengthText(), r.lengthText(), r.u8(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().lengthText(path).lengthText(contentType).u8(transport).u8(options).bytes(data)
				.toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Path length", hexByte(path.length()));
		parameters.put("Path", hexText(path));
		parameters.put("Content type length", hexByte(contentType.length()));
		parameters.put("Content type", hexText(contentType));
		parameters.put("Transport", hexByte(transport));
		parameters.put("Options", hexByte(options));
		parameters.put("Payload data", hex(data));
		return parameters;
	}

	/** The target path; its length is the byte count of the path field. */
	public String getPath() {
		return path;
	}

	/** The content type; its length is the byte count of the content type field. */
	public String getContentType() {
		return contentType;
	}

	public int getOptions() {
		return options;
	}

	public byte[] getData() {
		return data;
	}
}
