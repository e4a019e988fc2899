/*
 * Replacement for the absent radio library (com.pelviza.xbee): common part of the CoAP frames of Thread modules.
 * Their fields come in one order, each frame having some of them: a head (transmit or receive options and the
 * method of a request, or the response code of a response), the 16-byte IPv6 address (the source in frames from
 * the module, the destination in frames to it), token length and token, URI length and URI, options length and
 * options (TLV), payload.
 */
package com.pelviza.xbee.packet.thread;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public abstract class CoAPPacket extends XBeeAPIPacket {

	/** The optional fields a frame has. */
	static final int TOKEN = 1, URI = 2, OPTIONS = 4;

	/** Name of the options byte of a request; null in a response, whose head is the response code. */
	private final String headName;
	final int head;
	final int method;
	final byte[] address;
	/** The optional fields, null when the frame has none. */
	final byte[] token;
	final String uri;
	final List<TLV> options;
	final byte[] payload;

	CoAPPacket(XBeeAPIType type, int fields, int frameID, String headName, int head, int method, byte[] address,
			byte[] token, String uri, List<TLV> options, byte[] payload) {
		super(type);
		setFrameID(frameID);
		this.headName = headName;
		this.head = head & 0xFF;
		this.method = method & 0xFF;
		if (address == null || address.length != 16)
			throw new IllegalArgumentException("The IPv6 address must have 16 bytes.");
		this.address = address.clone();
		if ((fields & TOKEN) != 0 && token != null && token.length > 8)
			throw new IllegalArgumentException("The token cannot be longer than 8 bytes.");
		this.token = (fields & TOKEN) == 0 ? null : token == null ? new byte[0] : token;
		if ((fields & URI) != 0 && uri == null)
			throw new NullPointerException("URI cannot be null.");
		if ((fields & URI) != 0 && uri.length() > 255)
			throw new IllegalArgumentException("URI cannot be longer than 255 characters.");
		this.uri = (fields & URI) == 0 ? null : uri;
		this.options = (fields & OPTIONS) == 0 ? null : options == null ? new ArrayList<>() : new ArrayList<>(options);
		this.payload = payload == null ? new byte[0] : payload;
	}

	@Override
	public boolean needsAPIFrameID() {
		return getAPIID().hasFrameID();
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		PacketWriter writer = new PacketWriter().u8(head);
		if (headName != null)
			writer.u8(method);
		writer.bytes(address);
		if (token != null)
			writer.u8(token.length).bytes(token);
		if (uri != null)
			writer.lengthText(uri);
		if (options != null)
			writer.lengthOptions(options);
		return writer.bytes(payload).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		if (headName == null) {
			// Response code as class.detail, e.g. 0x45 gives "2.05".
			parameters.put("Response code", hexByte(head) + String.format(" %d.%02d", head >> 5, head & 0x1F));
		} else {
			parameters.put(headName, hexByte(head));
			parameters.put("Method", hexByte(method) + " " + methodName(method));
		}
		String addressText = hex(address);
		try {
			addressText += " (" + InetAddress.getByAddress(address).getHostAddress() + ")";
		} catch (UnknownHostException e) {
			// Shown as hex only.
		}
		// Frames from the module (type 0x80 and up) carry the source address.
		parameters.put(getFrameTypeValue() >= 0x80 ? "Source address" : "Destination address", addressText);
		if (token != null) {
			parameters.put("Token length", hexByte(token.length));
			parameters.put("Token", hex(token));
		}
		if (uri != null) {
			parameters.put("URI length", hexByte(uri.length()));
			parameters.put("URI", hexText(uri));
		}
		if (options != null) {
			byte[] tlvs = new PacketWriter().lengthOptions(options).toByteArray();
			parameters.put("Options length", hexByte(tlvs[0] & 0xFF));
			parameters.put("Options", hex(Arrays.copyOfRange(tlvs, 1, tlvs.length)));
		}
		parameters.put("Payload data", hex(payload));
		return parameters;
	}

	private static String methodName(int method) {
		switch (method) {
		case 0:
			return "GET";
		case 1:
			return "POST";
		case 2:
			return "PUT";
		case 3:
			return "DELETE";
		default:
			return "Unknown";
		}
	}

	public byte[] getPayload() {
		return payload;
	}
}
