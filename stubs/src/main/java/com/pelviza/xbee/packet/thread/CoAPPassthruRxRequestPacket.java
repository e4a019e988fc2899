/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru RX Request frame of Thread modules
 * (a CoAP request the module received): receive options, method, 16-byte IPv6 source, token length, token, URI
 * length, URI, options length, options (TLV), payload. No frame ID.
 */
package com.pelviza.xbee.packet.thread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class CoAPPassthruRxRequestPacket extends XBeeAPIPacket {

	private final int receiveOptions;
	private final int method;
	private final byte[] sourceAddress;
	private final byte[] token;
	private final String uri;
	private final List<TLV> options;
	private final byte[] payload;

	public CoAPPassthruRxRequestPacket(int receiveOptions, int method, byte[] sourceAddress, byte[] token, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_RX_REQUEST);
		this.receiveOptions = receiveOptions & 0xFF;
		this.method = method & 0xFF;
		this.sourceAddress = CoAPFields.checkAddress(sourceAddress);
		this.token = CoAPFields.checkToken(token);
		this.uri = CoAPFields.checkText(uri, "URI");
		this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
		this.payload = payload == null ? new byte[0] : payload;
	}

	public static CoAPPassthruRxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_RX_REQUEST);
		int receiveOptions = r.u8();
		int method = r.u8();
		byte[] address = r.bytes(16);
		byte[] token = r.bytes(r.u8());
		String uri = r.lengthText();
		return new CoAPPassthruRxRequestPacket(receiveOptions, method, address, token, uri, r.lengthOptions(),
				r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(receiveOptions).u8(method).bytes(sourceAddress).u8(token.length).bytes(token)
				.lengthText(uri).lengthOptions(options).bytes(payload).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Receive options", hexByte(receiveOptions));
		parameters.put("Method", hexByte(method) + " " + CoAPFields.methodName(method));
		parameters.put("Source address", CoAPFields.address(sourceAddress));
		parameters.put("Token length", hexByte(token.length));
		parameters.put("Token", hex(token));
		parameters.put("URI length", hexByte(uri.length()));
		parameters.put("URI", hexText(uri));
		byte[] tlvs = new PacketWriter().lengthOptions(options).toByteArray();
		parameters.put("Options length", hexByte(tlvs[0] & 0xFF));
		parameters.put("Options", hex(java.util.Arrays.copyOfRange(tlvs, 1, tlvs.length)));
		parameters.put("Payload data", hex(payload));
		return parameters;
	}

	public int getMethod() {
		return method;
	}

	public byte[] getSourceAddress() {
		return sourceAddress.clone();
	}

	/** The token; its length is the byte count of the token field. */
	public byte[] getToken() {
		return token;
	}

	/** The URI; its length is the byte count of the URI field. */
	public String getURI() {
		return uri;
	}

	public List<TLV> getOptions() {
		return options;
	}

	public byte[] getPayload() {
		return payload;
	}
}
