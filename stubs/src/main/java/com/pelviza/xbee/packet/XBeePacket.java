/*
 * Replacement for the absent radio library (com.pelviza.xbee): root of all packets. A packet is its frame data
 * (frame type first); the frame around it is 0x7E, the 2-byte big-endian length of the frame data, the frame data
 * and the checksum. In API mode 2 every byte after the 0x7E that is 0x7E, 0x7D, 0x11 or 0x13 is sent as 0x7D
 * followed by the byte XOR 0x20. Static factories build packets from frames and from frame data.
 */
package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.SpecialByte;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;

public abstract class XBeePacket {

	/**
	 * Returns the frame data: the unescaped bytes between the length field and the checksum.
	 */
	public abstract byte[] getPacketData();

	/**
	 * Returns the fields of the packet in frame order, name to value text (hex).
	 */
	public abstract LinkedHashMap<String, String> getParameters();

	/** The value of the 2-byte length field: the number of frame-data bytes. */
	public int getPacketLength() {
		return getPacketData().length;
	}

	/** The checksum byte of the frame (0..255). */
	public int getChecksum() {
		XBeeChecksum checksum = new XBeeChecksum();
		checksum.add(getPacketData());
		return checksum.generate();
	}

	/** The whole frame, unescaped: 0x7E, length, frame data, checksum. */
	public byte[] generateByteArray() {
		byte[] data = getPacketData();
		byte[] frame = new byte[data.length + 4];
		frame[0] = SpecialByte.HEADER_BYTE.getValue();
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 1] = (byte) getChecksum();
		return frame;
	}

	/** The whole frame as sent in API mode 2 (escaped after the header). */
	public byte[] generateByteArrayEscaped() {
		return escape(generateByteArray());
	}

	/** The frame bytes in the given mode: escaped for API_ESCAPE, unescaped otherwise. */
	public byte[] generateByteArray(XBeeMode mode) {
		return mode == XBeeMode.API_ESCAPE ? generateByteArrayEscaped() : generateByteArray();
	}

	/**
	 * Escapes a frame: the first byte (header) stays, every later special byte becomes 0x7D, byte ^ 0x20.
	 */
	public static byte[] escape(byte[] frame) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 8);
		for (int i = 0; i < frame.length; i++) {
			byte b = frame[i];
			if (i > 0 && SpecialByte.isSpecialByte(b)) {
				out.write(SpecialByte.ESCAPE_BYTE.getValue());
				out.write(b ^ 0x20);
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Undoes {@link #escape(byte[])}: the byte after each 0x7D is XORed with 0x20; a trailing 0x7D is dropped.
	 */
	public static byte[] unescape(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			if (i > 0 && b == SpecialByte.ESCAPE_BYTE.getValue()) {
				if (++i >= data.length)
					break;
				b = (byte) (data[i] ^ 0x20);
			}
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * Parses a complete frame (header included) given as hex text (white space allowed).
	 *
	 * @throws XBeeException if the text is not hex or not a valid frame in that mode.
	 */
	public static XBeePacket parsePacket(String packet, XBeeMode mode) throws XBeeException {
		if (packet == null)
			throw new NullPointerException("Packet cannot be null.");
		String hex = packet.replaceAll("\\s", "");
		if (!HexUtils.isHexString(hex))
			throw new XBeeException(XBeeException.INVALID_PACKET, "The packet is not a hexadecimal string.");
		return parsePacket(HexUtils.hexStringToByteArray(hex), mode);
	}

	/**
	 * Parses a complete frame (header included): escaped when {@code mode} is API_ESCAPE. Returns the packet class
	 * of the frame type.
	 *
	 * @throws XBeeException if the mode is not an API mode or the bytes are not a valid frame (header, length,
	 *                       checksum, fields of the frame type).
	 */
	public static XBeePacket parsePacket(byte[] packet, XBeeMode mode) throws XBeeException {
		if (packet == null)
			throw new NullPointerException("Packet cannot be null.");
		if (mode == null || !mode.isApi())
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, "Packets can only be parsed in API modes.");
		if (packet.length == 0 || packet[0] != SpecialByte.HEADER_BYTE.getValue())
			throw new XBeeException(XBeeException.INVALID_PACKET, "Invalid start delimiter.");
		byte[] frame = mode == XBeeMode.API_ESCAPE ? unescape(packet) : packet;
		if (frame.length < 5)
			throw new XBeeException(XBeeException.INVALID_PACKET, "The packet is too short.");
		int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
		if (length != frame.length - 4)
			throw new XBeeException(XBeeException.INVALID_PACKET, "The length field does not match the packet length.");
		XBeeChecksum checksum = new XBeeChecksum();
		for (int i = 3; i < frame.length; i++)
			checksum.add(frame[i]);
		if (!checksum.validate())
			throw new XBeeException(XBeeException.INVALID_PACKET, "Invalid checksum.");
		return generateAPIPacket(Arrays.copyOfRange(frame, 3, frame.length - 1), XBeeMode.API);
	}

	/**
	 * Builds the packet of the frame type from frame data (frame type first, no header, length or checksum);
	 * escaped frame data when {@code mode} is API_ESCAPE.
	 *
	 * @throws XBeeException if the data is empty or does not hold the fields of its frame type.
	 */
	public static XBeePacket generateAPIPacket(byte[] frameData, XBeeMode mode) throws XBeeException {
		if (frameData == null)
			throw new NullPointerException("Frame data cannot be null.");
		byte[] data = mode == XBeeMode.API_ESCAPE ? unescapeData(frameData) : frameData;
		if (data.length == 0)
			throw new XBeeException(XBeeException.INVALID_PACKET, "The frame data is empty.");
		try {
			return APIPacketFactory.create(data);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new XBeeException(XBeeException.INVALID_PACKET, "Invalid "
					+ (XBeeAPIType.get(data[0]) != null ? XBeeAPIType.get(data[0]).getName() : "API") + " frame: "
					+ e.getMessage(), e);
		}
	}

	private static byte[] unescapeData(byte[] data) {
		byte[] withHeader = new byte[data.length + 1];
		withHeader[0] = SpecialByte.HEADER_BYTE.getValue();
		System.arraycopy(data, 0, withHeader, 1, data.length);
		byte[] result = unescape(withHeader);
		return Arrays.copyOfRange(result, 1, result.length);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBeePacket && Arrays.equals(((XBeePacket) obj).generateByteArray(), generateByteArray());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(generateByteArray());
	}

	/** The frame as upper-case hex text, unescaped. */
	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(generateByteArray());
	}
}
