/*
 * Replacement for the absent radio library (com.pelviza.xbee): Explicit Addressing Command frame (0x11): frame ID,
 * 64-bit and 16-bit destination, source and destination endpoint, cluster ID, profile ID, broadcast radius,
 * transmit options, RF data.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class ExplicitAddressingPacket extends XBeeAPIPacket {

	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int broadcastRadius;
	private final int transmitOptions;
	private final byte[] rfData;

	public ExplicitAddressingPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int broadcastRadius,
			int transmitOptions, byte[] rfData) {
		super(XBeeAPIType.EXPLICIT_ADDRESSING_COMMAND_FRAME);
		if (destAddress64 == null || destAddress16 == null)
			throw new NullPointerException("Destination addresses cannot be null.");
		if (clusterID == null || clusterID.length != 2 || profileID == null || profileID.length != 2)
			throw new IllegalArgumentException("Cluster ID and profile ID must have 2 bytes.");
		setFrameID(frameID);
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.sourceEndpoint = sourceEndpoint & 0xFF;
		this.destEndpoint = destEndpoint & 0xFF;
		this.clusterID = clusterID;
		this.profileID = profileID;
		this.broadcastRadius = broadcastRadius & 0xFF;
		this.transmitOptions = transmitOptions & 0xFF;
		this.rfData = rfData == null ? new byte[0] : rfData;
	}

	public static ExplicitAddressingPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.EXPLICIT_ADDRESSING_COMMAND_FRAME);
		return new ExplicitAddressingPacket(r.u8(), r.address64(), r.address16(), r.u8(), r.u8(), r.bytes(2),
				r.bytes(2), r.u8(), r.u8(), r.rest());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress64.getValue()).bytes(destAddress16.getValue()).u8(sourceEndpoint)
				.u8(destEndpoint).bytes(clusterID).bytes(profileID).u8(broadcastRadius).u8(transmitOptions)
				.bytes(rfData).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("64-bit dest. address", hex(destAddress64.getValue()));
		parameters.put("16-bit dest. address", hex(destAddress16.getValue()));
		parameters.put("Source endpoint", hexByte(sourceEndpoint));
		parameters.put("Dest. endpoint", hexByte(destEndpoint));
		parameters.put("Cluster ID", hex(clusterID));
		parameters.put("Profile ID", hex(profileID));
		parameters.put("Broadcast radius", hexByte(broadcastRadius));
		parameters.put("Transmit options", hexByte(transmitOptions));
		parameters.put("RF data", hex(rfData));
		return parameters;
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

	public int getTransmitOptions() {
		return transmitOptions;
	}

	public byte[] getRFData() {
		return rfData;
	}
}
