/*
 * Replacement for the absent radio library (com.pelviza.xbee): a type-length-value entry (CoAP option of the Thread
 * frames): 1 type byte, 1 length byte, then the value bytes.
 */
package com.pelviza.xbee.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelviza.xbee.utils.HexUtils;

public class TLV {

	private final int type;
	private final byte[] value;

	public TLV(int type, byte[] value) {
		if (type < 0 || type > 255)
			throw new IllegalArgumentException("Type must be between 0 and 255.");
		if (value != null && value.length > 255)
			throw new IllegalArgumentException("Value cannot be longer than 255 bytes.");
		this.type = type;
		this.value = value == null ? new byte[0] : value.clone();
	}

	public int getType() {
		return type;
	}

	public byte[] getValue() {
		return value.clone();
	}

	/** The serialized entry: type, length, value. */
	public byte[] toByteArray() {
		byte[] data = new byte[value.length + 2];
		data[0] = (byte) type;
		data[1] = (byte) value.length;
		System.arraycopy(value, 0, data, 2, value.length);
		return data;
	}

	/**
	 * Reads consecutive entries from {@code data[offset..offset+length)}.
	 *
	 * @throws IllegalArgumentException if an entry runs past the end.
	 */
	public static List<TLV> parse(byte[] data, int offset, int length) {
		List<TLV> list = new ArrayList<>();
		int i = offset;
		int end = offset + length;
		while (i < end) {
			if (i + 2 > end)
				throw new IllegalArgumentException("Truncated TLV entry.");
			int len = data[i + 1] & 0xFF;
			if (i + 2 + len > end)
				throw new IllegalArgumentException("Truncated TLV entry.");
			list.add(new TLV(data[i] & 0xFF, Arrays.copyOfRange(data, i + 2, i + 2 + len)));
			i += 2 + len;
		}
		return list;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TLV && ((TLV) obj).type == type && Arrays.equals(((TLV) obj).value, value);
	}

	@Override
	public int hashCode() {
		return 31 * type + Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(toByteArray());
	}
}
