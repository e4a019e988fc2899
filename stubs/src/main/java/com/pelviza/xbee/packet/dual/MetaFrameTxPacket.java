/*
 * Replacement for the absent radio library (com.pelviza.xbee): Meta Frame TX frame of dual-network modules:
 * zero-based network index, then the embedded API frame's data (its frame type first).
 */
package com.pelviza.xbee.packet.dual;

import java.util.LinkedHashMap;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.packet.XBeePacket;

public class MetaFrameTxPacket extends XBeeAPIPacket {

	private final int networkIndex;
	private final XBeeAPIPacket embeddedFrame;

	public MetaFrameTxPacket(int networkIndex, XBeeAPIPacket embeddedFrame) {
		super(XBeeAPIType.META_FRAME_TX);
		if (embeddedFrame == null)
			throw new NullPointerException("Embedded frame cannot be null.");
		this.networkIndex = networkIndex & 0xFF;
		this.embeddedFrame = embeddedFrame;
	}

	public static MetaFrameTxPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.META_FRAME_TX);
		int index = r.u8();
		byte[] embedded = r.rest();
		if (embedded.length == 0)
			throw new IllegalArgumentException("No embedded frame.");
		try {
			XBeePacket packet = XBeePacket.generateAPIPacket(embedded, XBeeMode.API);
			if (!(packet instanceof XBeeAPIPacket))
				throw new IllegalArgumentException("Invalid embedded frame.");
			return new MetaFrameTxPacket(index, (XBeeAPIPacket) packet);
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
