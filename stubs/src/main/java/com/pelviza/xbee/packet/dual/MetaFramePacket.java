/*
 * Replacement for the absent radio library (com.pelviza.xbee): common part of the Meta Frame TX and RX frames of
 * dual-network modules: zero-based network index, then the embedded API frame's data (its frame type first).
 */
package com.pelviza.xbee.packet.dual;

import java.util.LinkedHashMap;
import java.util.function.BiFunction;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;

public abstract class MetaFramePacket extends XBeeAPIPacket {

	private final int networkIndex;
	private final XBeeAPIPacket embeddedFrame;

	MetaFramePacket(XBeeAPIType type, int networkIndex, XBeeAPIPacket embeddedFrame) {
		super(type);
		if (embeddedFrame == null)
			throw new NullPointerException("Embedded frame cannot be null.");
		this.networkIndex = networkIndex & 0xFF;
		this.embeddedFrame = embeddedFrame;
	}

	/** Reads a meta frame of the given type; {@code make} builds it from the network index and embedded frame. */
	static <P extends MetaFramePacket> P parse(byte[] payload, XBeeAPIType type,
			BiFunction<Integer, XBeeAPIPacket, P> make) {
		PacketReader r = new PacketReader(payload, type);
		int index = r.u8();
		byte[] embedded = r.rest();
		if (embedded.length == 0)
			throw new IllegalArgumentException("No embedded frame.");
		try {
			XBeePacket packet = XBeePacket.generateAPIPacket(embedded, XBeeMode.API);
			if (!(packet instanceof XBeeAPIPacket))
				throw new IllegalArgumentException("Invalid embedded frame.");
			return make.apply(index, (XBeeAPIPacket) packet);
		} catch (XBeeException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().u8(networkIndex).bytes(embeddedFrame.getPacketData()).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Network index", hexByte(networkIndex));
		LinkedHashMap<String, String> embedded = embeddedFrame.getParameters();
		embedded.remove("Start delimiter");
		embedded.remove("Length");
		embedded.remove("Checksum");
		for (String key : embedded.keySet())
			parameters.put(key.startsWith("Frame ") ? "Embedded " + key.toLowerCase() : key, embedded.get(key));
		return parameters;
	}

	/** The zero-based index of the network the embedded frame belongs to. */
	public int getNetworkIndex() {
		return networkIndex;
	}

	public XBeeAPIPacket getEmbeddedFrame() {
		return embeddedFrame;
	}
}
