/*
 * Replacement for the absent radio library (com.pelviza.xbee): TX Status frame (0x89): frame ID of the
 * acknowledged TX request, delivery status.
 */
package com.pelviza.xbee.packet.raw;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TXStatusPacket extends XBeeAPIPacket {

	private final int status;

	public TXStatusPacket(int frameID, XBeeTransmitStatus status) {
		this(frameID, status.getId());
	}

	private TXStatusPacket(int frameID, int status) {
		super(XBeeAPIType.TX_STATUS);
		setFrameID(frameID);
		this.status = status & 0xFF;
	}

	public static TXStatusPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TX_STATUS);
		return new TXStatusPacket(r.u8(), r.u8());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new byte[] { (byte) status };
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("Status", hexByte(status) + " " + getStatus().getDescription());
		return parameters;
	}

	public XBeeTransmitStatus getStatus() {
		return XBeeTransmitStatus.get(status);
	}
}
