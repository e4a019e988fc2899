/*
 * Replacement for the absent radio library (com.pelviza.xbee): makes the packet class of a frame from its frame data
 * (frame type first). Types without a class of their own give a GenericXBeePacket.
 */
package com.pelviza.xbee.packet;

import com.pelviza.xbee.packet.cellular.DiagnosticLoggingPacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.GenericXBeePacket;
import com.pelviza.xbee.packet.common.ModemStatusPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandResponsePacket;
import com.pelviza.xbee.packet.common.SecuredRemoteATCommandPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.devicecloud.DeviceRequestPacket;
import com.pelviza.xbee.packet.devicecloud.SendDataRequestPacket;
import com.pelviza.xbee.packet.dual.MetaFrameRxPacket;
import com.pelviza.xbee.packet.dual.MetaFrameTxPacket;
import com.pelviza.xbee.packet.raw.RX16Packet;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruRxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxRequestPacket;
import com.pelviza.xbee.packet.thread.CoAPPassthruTxResponsePacket;
import com.pelviza.xbee.packet.thread.CoAPTxRequestPacket;

final class APIPacketFactory {

	private APIPacketFactory() {
	}

	/**
	 * @throws IllegalArgumentException if the data does not hold the fields of its frame type.
	 */
	static XBeeAPIPacket create(byte[] data) {
		XBeeAPIType type = XBeeAPIType.get(data[0] & 0xFF);
		if (type == null)
			return GenericXBeePacket.createPacket(data);
		switch (type) {
		case TX_64:
			return TX64Packet.createPacket(data);
		case TX_16:
			return TX16Packet.createPacket(data);
		case AT_COMMAND:
			return ATCommandPacket.createPacket(data);
		case TRANSMIT_REQUEST:
			return TransmitPacket.createPacket(data);
		case EXPLICIT_ADDRESSING_COMMAND_FRAME:
			return ExplicitAddressingPacket.createPacket(data);
		case REMOTE_AT_COMMAND_REQUEST:
			return RemoteATCommandPacket.createPacket(data);
		case SECURED_REMOTE_AT_COMMAND_REQUEST:
			return SecuredRemoteATCommandPacket.createPacket(data);
		case COAP_TX_REQUEST:
			return CoAPTxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_TX_REQUEST:
			return CoAPPassthruTxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_TX_RESPONSE:
			return CoAPPassthruTxResponsePacket.createPacket(data);
		case COAP_PASSTHRU_RX_REQUEST:
			return CoAPPassthruRxRequestPacket.createPacket(data);
		case COAP_PASSTHRU_RX_RESPONSE:
			return CoAPPassthruRxResponsePacket.createPacket(data);
		case SEND_DATA_REQUEST:
			return SendDataRequestPacket.createPacket(data);
		case DEVICE_REQUEST:
			return DeviceRequestPacket.createPacket(data);
		case META_FRAME_TX:
			return MetaFrameTxPacket.createPacket(data);
		case META_FRAME_RX:
			return MetaFrameRxPacket.createPacket(data);
		case RX_64:
			return RX64Packet.createPacket(data);
		case RX_16:
			return RX16Packet.createPacket(data);
		case AT_COMMAND_RESPONSE:
			return ATCommandResponsePacket.createPacket(data);
		case TX_STATUS:
			return TXStatusPacket.createPacket(data);
		case MODEM_STATUS:
			return ModemStatusPacket.createPacket(data);
		case TRANSMIT_STATUS:
			return TransmitStatusPacket.createPacket(data);
		case RECEIVE_PACKET:
			return ReceivePacket.createPacket(data);
		case EXPLICIT_RX_INDICATOR:
			return ExplicitRxIndicatorPacket.createPacket(data);
		case REMOTE_AT_COMMAND_RESPONSE:
			return RemoteATCommandResponsePacket.createPacket(data);
		case DIAGNOSTIC_LOGGING:
			return DiagnosticLoggingPacket.createPacket(data);
		default:
			return GenericXBeePacket.createPacket(data);
		}
	}
}
