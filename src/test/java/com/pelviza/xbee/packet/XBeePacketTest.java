/*
 * Checks packet parsing and generation against hand-built API frames. Each frame is built from its
 * frame-data hex by the frame helper, which adds the start byte, the length and the checksum. It
 * is then parsed to its packet class and must regenerate the same bytes. Other tests cover the
 * order and format of packet parameters, the checksum arithmetic, escaping in API mode 2, and
 * rejection of a bad checksum or a short frame. For the stream parser, the same bad checksum
 * yields an InvalidPacket instead of an exception.
 */
package com.pelviza.xbee.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeePacketParser;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.utils.HexUtils;

/**
 * Frames of the families the console and the frames generator use are parsed to their packet class and written
 * back to the same bytes; checksum, escaping and invalid data follow the API frame rules.
 */
class XBeePacketTest {

	@Test
	void framesRoundTripThroughTheirPacketClass() throws XBeeException {
		// Frame data (frame type first) of each family, to the stand-in node 0013A20041000011.
		Map<String, Class<?>> frames = Map.of(
				"08014E49", ATCommandPacket.class,
				"88014E49005354414E44494E205A42", ATCommandResponsePacket.class,
				"10010013A20041000011FFFE00004869", TransmitPacket.class,
				"8B01FFFE000000", TransmitStatusPacket.class,
				"900013A20041000011FFFE014869", ReceivePacket.class,
				"17010013A20041000011FFFE024E49", RemoteATCommandPacket.class,
				"11010013A20041000011FFFEE8E80011C10500004869", ExplicitAddressingPacket.class,
				"910013A20041000011FFFEE8E80011C105014869", ExplicitRxIndicatorPacket.class);
		// Map.of has no fixed iteration order; each entry is checked on its own, so the order does
		// not matter.
		for (Map.Entry<String, Class<?>> frame : frames.entrySet()) {
			byte[] bytes = frame(frame.getKey());
			// The frames are unescaped, so they are parsed in plain API mode.
			XBeePacket packet = XBeePacket.parsePacket(bytes, XBeeMode.API);
			assertInstanceOf(frame.getValue(), packet);
			// The class name is passed as the failure message, so a failed comparison shows which
			// family broke.
			assertArrayEquals(bytes, packet.generateByteArray(), frame.getValue().getSimpleName());
		}
	}

	@Test
	void parametersListTheFieldsInFrameOrderWithRfDataInHex() throws XBeeException {
		// The fields include the full 64-bit and 16-bit destination addresses, options and RF
		// data.
		XBeePacket packet = XBeePacket.parsePacket(frame("10010013A20041000011FFFE00004869"), XBeeMode.API);

		assertEquals(List.of("Start delimiter", "Length", "Frame type", "Frame ID", "64-bit dest. address",
				"16-bit dest. address", "Broadcast radius", "Options", "RF data", "Checksum"),
				List.copyOf(packet.getParameters().keySet()));
		// RF data is shown as hex bytes separated by single spaces.
		assertEquals("48 69", packet.getParameters().get("RF data"));
	}

	@Test
	void checksumIsFFMinusTheLowByteOfTheFrameDataSum() {
		ATCommandPacket packet = new ATCommandPacket(1, "AP", null);

		// Frame data 08 01 41 50 sums to 0x9A, and 0xFF − 0x9A = 0x65.
		assertEquals(0x65, packet.getChecksum());
		// Start 7E, length 0004, the four frame-data bytes, then the checksum 65.
		assertEquals("7E00040801415065", HexUtils.byteArrayToHexString(packet.generateByteArray()));
	}

	@Test
	void apiMode2EscapesSpecialBytesAfterTheHeader() throws XBeeException {
		// Frame ID 0x7E and parameter bytes 0x7D 0x11 0x13 must all be escaped.
		ATCommandPacket packet = new ATCommandPacket(0x7E, "NI", new byte[] { 0x7D, 0x11, 0x13 });

		byte[] escaped = packet.generateByteArrayEscaped();

		// The start byte 7E stays as it is. Each special byte after it becomes 7D followed by the
		// byte XOR 0x20: 7E becomes 7D 5E, 7D becomes 7D 5D, 11 becomes 7D 31 and 13 becomes 7D
		// 33. The length 0007 counts the frame data before escaping.
		assertEquals("7E0007087D5E4E497D5D7D317D33" + HexUtils.integerToHexString(packet.getChecksum(), 1),
				HexUtils.byteArrayToHexString(escaped));
		// Parsing in API_ESCAPE mode removes the escapes, so regenerating unescaped gives the
		// bytes of the original packet.
		assertArrayEquals(packet.generateByteArray(),
				XBeePacket.parsePacket(escaped, XBeeMode.API_ESCAPE).generateByteArray());
	}

	@Test
	void invalidFrameIsRejectedAndReadAsInvalidPacket() throws XBeeException {
		// The same frame as the checksum test, with its last byte changed from 65 to 66.
		byte[] badChecksum = HexUtils.hexStringToByteArray("7E00040801415066");

		assertThrows(XBeeException.class, () -> XBeePacket.parsePacket(badChecksum, XBeeMode.API));
		// Two bytes of frame data for frame type 0x10 are refused by generateAPIPacket with an
		// exception.
		assertThrows(XBeeException.class, () -> XBeePacket.generateAPIPacket(new byte[] { 0x10, 0x01 }, XBeeMode.API));
		// The stream parser starts after the header byte and hands back an InvalidPacket instead of throwing.
		XBeePacketParser parser = new XBeePacketParser(
				new ByteArrayInputStream(badChecksum, 1, badChecksum.length - 1), XBeeMode.API);
		assertInstanceOf(InvalidPacket.class, parser.parsePacket());
	}

	/** 0x7E, 2-byte length, the frame data, checksum. */
	private static byte[] frame(String frameDataHex) {
		// Works only for frame data of up to 255 bytes: frame[1], the length's high byte, is left
		// at 0 and frame[2] takes the low byte.
		byte[] data = HexUtils.hexStringToByteArray(frameDataHex);
		byte[] frame = new byte[data.length + 4];
		frame[0] = 0x7E;
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		int sum = 0;
		// Masked because Java bytes are signed; 0x90 would otherwise add −112 instead of 144.
		for (byte b : data)
			sum += b & 0xFF;
		// The checksum covers only the frame data, not the start byte or the length. The low byte
		// of the sum is subtracted from 0xFF.
		frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
		return frame;
	}
}
