/*
 * Replacement for the absent radio library (com.pelviza.xbee): reads the fields of a frame's data in order; a field
 * running past the end raises IllegalArgumentException (the frame is incomplete).
 */
package com.pelviza.xbee.packet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.pelviza.xbee.models.TLV;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;

public final class PacketReader {

	private final byte[] data;
	private int index;

	/**
	 * Reads {@code data} from its start, after checking that its first byte is the frame type of {@code type}.
	 */
	public PacketReader(byte[] data, XBeeAPIType type) {
		if (data == null)
			throw new NullPointerException("Frame data cannot be null.");
		if (data.length == 0 || (data[0] & 0xFF) != type.getValue())
			throw new IllegalArgumentException("The data is not a " + type.getName() + " frame.");
		this.data = data;
		this.index = 1;
	}

	private void need(int count) {
		if (count < 0 || index + count > data.length)
			throw new IllegalArgumentException("Incomplete frame.");
	}

	public int u8() {
		need(1);
		return data[index++] & 0xFF;
	}

	public int u16() {
		return (u8() << 8) | u8();
	}

	public byte[] bytes(int count) {
		need(count);
		byte[] result = Arrays.copyOfRange(data, index, index + count);
		index += count;
		return result;
	}

	/** All bytes left. */
	public byte[] rest() {
		return bytes(data.length - index);
	}

	public XBee64BitAddress address64() {
		return new XBee64BitAddress(bytes(8));
	}

	public XBee16BitAddress address16() {
		return new XBee16BitAddress(bytes(2));
	}

	public String text(int count) {
		return new String(bytes(count), StandardCharsets.ISO_8859_1);
	}

	/** A text preceded by its 1-byte length. */
	public String lengthText() {
		return text(u8());
	}

	/** TLV entries preceded by their 1-byte total length. */
	public List<TLV> lengthOptions() {
		int length = u8();
		need(length);
		List<TLV> list = TLV.parse(data, index, length);
		index += length;
		return list;
	}

	public int remaining() {
		return data.length - index;
	}
}
