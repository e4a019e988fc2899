/*
 * Replacement for the absent radio-module library: reads one API frame from a stream positioned after its start
 * byte (0x7E): length, frame data and checksum, unescaping in API mode with escapes, and builds the packet.
 */
package com.pelviza.xbee;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.SpecialByte;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeChecksum;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;

public class XBeePacketParser {

	private final InputStream in;
	private final XBeeMode mode;

	public XBeePacketParser(InputStream in, XBeeMode mode) {
		this.in = in;
		this.mode = mode;
	}

	/**
	 * @return The packet of the next frame; an invalid packet for a frame with a wrong checksum or an unknown
	 *         layout; null when the stream ends before the frame does.
	 */
	public XBeePacket parsePacket() {
		byte[] data;
		int checksum;
		try {
			int length = (readByte() << 8) | readByte();
			data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = (byte) readByte();
			checksum = readByte();
		} catch (IOException e) {
			return null;
		}
		XBeeChecksum sum = new XBeeChecksum();
		for (byte b : data)
			sum.add(b);
		if ((sum.generate() & 0xFF) != checksum)
			return invalidPacket(data, checksum, "Invalid checksum.");
		try {
			return XBeePacket.generateAPIPacket(data, XBeeMode.API);
		} catch (XBeeException | RuntimeException e) {
			return invalidPacket(data, checksum, e.getMessage());
		}
	}

	/**
	 * The bytes of the frame as received (unescaped), header included.
	 */
	private static XBeePacket invalidPacket(byte[] data, int checksum, String error) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = SpecialByte.HEADER_BYTE.getValue();
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 1] = (byte) checksum;
		return new InvalidPacket(frame, error);
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		if (mode == XBeeMode.API_ESCAPE && (byte) b == SpecialByte.ESCAPE_BYTE.getValue()) {
			b = in.read();
			if (b < 0)
				throw new EOFException();
			b ^= 0x20;
		}
		return b & 0xFF;
	}
}
