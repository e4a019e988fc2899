/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP TX Request frame of Thread modules: frame ID,
 * transmit options, method, 16-byte IPv6 destination, URI length, URI, payload.
 */
package com.pelviza.xbee.packet.thread;

import java.util.LinkedHashMap;

import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPTxRequestPacket extends XBeeAPIPacket {

	private final int transmitOptions;
	private final int method;
	private final byte[] destAddress;
	private final String uri;
	private final byte[] payload;

	public CoAPTxRequestPacket(int frameID, int transmitOptions, int method, byte[] destAddress, String uri,
			byte[] payload) {
		super(XBeeAPIType.COAP_TX_REQUEST);
		setFrameID(frameID);
		this.transmitOptions = transmitOptions & 0xFF;
		this.method = method & 0xFF;
		this.destAddress = CoAPFields.checkAddress(destAddress);
		this.uri = CoAPFields.checkText(uri, "URI");
		this.payload = payload == null ? new byte[0] : payload;
	}

	public static CoAPTxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_TX_REQUEST);
		return new CoAPTxRequestPacket(r.u8(), r.u8(), r.u8(), r.bytes(16), r.lengthText(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(transmitOptions).u8(method).bytes(destAddress).lengthText(uri).bytes(payload)
				.toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Options", hexByte(transmitOptions));
		parameters.put("Method", hexByte(method) + " " + CoAPFields.methodName(method));
		parameters.put("Destination address", CoAPFields.address(destAddress));
		parameters.put("URI length", hexByte(uri.length()));
		parameters.put("URI", hexText(uri));
		parameters.put("Payload data", hex(payload));
		return parameters;
	}

	public int getMethod() {
		return method;
	}

	public byte[] getDestAddress() {
		return destAddress.clone();
	}

	/** The URI; its length is the byte count of the URI field. */
	public String getURI() {
		return uri;
	}

	public byte[] getPayload() {
		return payload;
	}
}
