/*
 * Replacement for the absent radio library (com.pelviza.xbee): writes the fields of a frame's data in order.
 */
package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.pelviza.xbee.models.TLV;

public final class PacketWriter {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public PacketWriter u8(int value) {
		out.write(value & 0xFF);
		return this;
	}

	public PacketWriter u16(int value) {
		return u8(value >> 8).u8(value);
	}

	public PacketWriter bytes(byte[] value) {
		if (value != null)
			out.write(value, 0, value.length);
		return this;
	}

	public PacketWriter text(String value) {
		return value == null ? this : bytes(value.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A text preceded by its 1-byte length. */
	public PacketWriter lengthText(String value) {
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
		return u8(bytes.length).bytes(bytes);
	}

	/** TLV entries preceded by their 1-byte total length. */
	public PacketWriter lengthOptions(List<TLV> options) {
		ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
		if (options != null) {
			for (TLV tlv : options)
				tlvs.writeBytes(tlv.toByteArray());
		}
		return u8(tlvs.size()).bytes(tlvs.toByteArray());
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
