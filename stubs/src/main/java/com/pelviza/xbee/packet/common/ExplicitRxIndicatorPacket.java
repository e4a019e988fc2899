/*
 * Replacement for the absent radio library (com.pelviza.xbee): Explicit RX Indicator frame (0x91): 64-bit and
 * 16-bit source, source and destination endpoint, cluster ID, profile ID, receive options, RF data. No frame ID.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ExplicitRxIndicatorPacket extends XBeeAPIPacket {

	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int receiveOptions;
	private final byte[] rfData;

	public ExplicitRxIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int receiveOptions,
			byte[] rfData) {
		super(XBeeAPIType.EXPLICIT_RX_INDICATOR);
		if (sourceAddress64 == null || sourceAddress16 == null)
			throw new NullPointerException("Source addresses cannot be null.");
		if (clusterID == null || clusterID.length != 2 || profileID == null || profileID.length != 2)
			throw new IllegalArgumentException("Cluster ID and profile ID must have 2 bytes.");
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.sourceEndpoint = sourceEndpoint & 0xFF;
		this.destEndpoint = destEndpoint & 0xFF;
		this.clusterID = clusterID;
		this.profileID = profileID;
		this.receiveOptions = receiveOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static ExplicitRxIndicatorPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.EXPLICIT_RX_INDICATOR);
		return new ExplicitRxIndicatorPacket(r.address64(), r.address16(), r.u8(), r.u8(), r.bytes(2), r.bytes(2),
				r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return false;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(sourceAddress64.getValue()).bytes(sourceAddress16.getValue())
				.u8(sourceEndpoint).u8(destEndpoint).bytes(clusterID).bytes(profileID).u8(receiveOptions)
				.bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit source address", hex(sourceAddress64.getValue()));
		parameters.put("16-bit source address", hex(sourceAddress16.getValue()));
		parameters.put("Source endpoint", hexByte(sourceEndpoint));
		parameters.put("Dest. endpoint", hexByte(destEndpoint));
		parameters.put("Cluster ID", hex(clusterID));
		parameters.put("Profile ID", hex(profileID));
		parameters.put("Receive options", hexByte(receiveOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
	}

	public XBee64BitAddress get64BitSourceAddress() {
		return sourceAddress64;
	}

	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	public int getDestinationEndpoint() {
		return destEndpoint;
	}

	public byte[] getClusterID() {
		return clusterID;
	}

	public byte[] getProfileID() {
		return profileID;
	}

	public int getReceiveOptions() {
		return receiveOptions;
	}

	/** The RF payload bytes. */
	public byte[] getReceivedData() {
		return rfData;
	}
}
