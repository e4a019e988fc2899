/*
 * Replacement for the absent radio library (com.pelviza.xbee): CoAP Passthru TX Request frame of Thread modules
 * (a CoAP request sent with explicit options): frame ID, transmit options, method, 16-byte IPv6 destination, URI
 * length, URI, options length, options (TLV), payload.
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

public class CoAPPassthruTxRequestPacket extends XBeeAPIPacket {

	private final int transmitOptions;
	private final int method;
	private final byte[] destAddress;
	private final String uri;
	private final List<TLV> options;
	private final byte[] payload;

	public CoAPPassthruTxRequestPacket(int frameID, int transmitOptions, int method, byte[] destAddress, String uri,
			List<TLV> options, byte[] payload) {
		super(XBeeAPIType.COAP_PASSTHRU_TX_REQUEST);
		setFrameID(frameID);
		this.transmitOptions = transmitOptions & 0xFF;
		this.method = method & 0xFF;
		this.destAddress = CoAPFields.checkAddress(destAddress);
		this.uri = CoAPFields.checkText(uri, "URI");
		this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
		this.payload = payload == null ? new byte[0] : payload;
	}

	public static CoAPPassthruTxRequestPacket createPacket(byte[] data) {
		PacketReader r = new PacketReader(data, XBeeAPIType.COAP_PASSTHRU_TX_REQUEST);
		return new CoAPPassthruTxRequestPacket(r.u8(), r.u8(), r.u8(), r.bytes(16), r.lengthText(), r.lengthOptions(),
				r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(transmitOptions).u8(method).bytes(destAddress).lengthText(uri)
				.lengthOptions(options).bytes(payload).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Transmit options", hexByte(transmitOptions));
		parameters.put("Method", hexByte(method) + " " + CoAPFields.methodName(method));
		parameters.put("Destination address", CoAPFields.address(destAddress));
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

	public byte[] getDestAddress() {
		return destAddress.clone();
	}

	/** The URI; its length is the byte count of the URI field. */
	public String getURI() {
		return uri;
	}

	/** The CoAP options, in frame order. */
	public List<TLV> getOptions() {
		return options;
	}

	public byte[] getPayload() {
		return payload;
	}
}
