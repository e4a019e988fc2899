/*
 * Replacement for the absent radio library (com.pelviza.xbee): Transmit Status frame (0x8B): frame ID of the
 * acknowledged transmit request, 16-bit address of the destination, retry count, delivery status, discovery status.
 */
package com.pelviza.xbee.packet.common;

import java.util.LinkedHashMap;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.PacketReader;
import com.pelviza.xbee.packet.PacketWriter;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeeAPIType;

public class TransmitStatusPacket extends XBeeAPIPacket {

	private final XBee16BitAddress destAddress16;
	private final int retryCount;
	private final int deliveryStatus;
	private final int discoveryStatus;

	public TransmitStatusPacket(int frameID, XBee16BitAddress destAddress16, int retryCount,
			XBeeTransmitStatus deliveryStatus, int discoveryStatus) {
		this(frameID, destAddress16, retryCount, deliveryStatus.getId(), discoveryStatus);
	}

	private TransmitStatusPacket(int frameID, XBee16BitAddress destAddress16, int retryCount, int deliveryStatus,
			int discoveryStatus) {
		super(XBeeAPIType.TRANSMIT_STATUS);
		if (destAddress16 == null)
			throw new NullPointerException("Address cannot be null.");
		setFrameID(frameID);
		this.destAddress16 = destAddress16;
		this.retryCount = retryCount & 0xFF;
		this.deliveryStatus = deliveryStatus & 0xFF;
		this.discoveryStatus = discoveryStatus & 0xFF;
	}

	public static TransmitStatusPacket createPacket(byte[] payload) {
		PacketReader r = new PacketReader(payload, XBeeAPIType.TRANSMIT_STATUS);
		return new TransmitStatusPacket(r.u8(), r.address16(), r.u8(), r.u8(), r.u8());
	}

	@Override
	public boolean needsAPIFrameID() {
		return true;
	}

	@Override
	protected byte[] getAPIPacketSpecificData() {
		return new PacketWriter().bytes(destAddress16.getValue()).u8(retryCount).u8(deliveryStatus)
				.u8(discoveryStatus).toByteArray();
	}

	@Override
	protected LinkedHashMap<String, String> getAPIPacketParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		parameters.put("16-bit dest. address", hex(destAddress16.getValue()));
		parameters.put("Tx. retry count", hexByte(retryCount));
		parameters.put("Delivery status", hexByte(deliveryStatus) + " " + getDeliveryStatus().getDescription());
		parameters.put("Discovery status", hexByte(discoveryStatus));
		return parameters;
	}

	public XBee16BitAddress get16bitDestinationAddress() {
		return destAddress16;
	}

	public XBeeTransmitStatus getDeliveryStatus() {
		return XBeeTransmitStatus.get(deliveryStatus);
	}
}
