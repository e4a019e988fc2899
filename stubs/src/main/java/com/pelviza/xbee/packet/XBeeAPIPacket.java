/*
 * Replacement for the absent radio library (com.pelviza.xbee): base of the API frames: frame type, frame ID (for
 * the types that carry one) and the type-specific fields, with the parameter map the frames viewer shows.
 */
package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

import com.pelviza.xbee.utils.HexUtils;

public abstract class XBeeAPIPacket extends XBeePacket {

	/** Frame ID value of frames that carry none. */
	public static final int NO_FRAME_ID = -1;

	private final int frameTypeValue;
	private final XBeeAPIType type;
	protected int frameID = NO_FRAME_ID;

	protected XBeeAPIPacket(XBeeAPIType type) {
		this(type.getValue());
	}

	protected XBeeAPIPacket(int frameTypeValue) {
		if (frameTypeValue < 0 || frameTypeValue > 255)
			throw new IllegalArgumentException("Frame type must be between 0 and 255.");
		this.frameTypeValue = frameTypeValue;
		this.type = XBeeAPIType.get(frameTypeValue);
	}

	/** The frame type, null when the frame-type byte is not a known type. */
	public XBeeAPIType getAPIID() {
		return type;
	}

	/** The frame-type byte. */
	public int getFrameTypeValue() {
		return frameTypeValue;
	}

	/** Whether this frame carries a frame ID after the frame-type byte. */
	public abstract boolean needsAPIFrameID();

	/** The fields after the frame ID (or after the frame type when there is no frame ID). */
	protected abstract byte[] getAPIPacketSpecificData();

	/** The type-specific fields, name to value text, in frame order. */
	protected abstract LinkedHashMap<String, String> getAPIPacketParameters();

	/** The frame ID (0..255; 0 asks for no response frame), NO_FRAME_ID when the frame has none. */
	public int getFrameID() {
		return frameID;
	}

	public void setFrameID(int frameID) {
		if (!needsAPIFrameID())
			return;
		if (frameID < 0 || frameID > 255)
			throw new IllegalArgumentException("Frame ID must be between 0 and 255.");
		this.frameID = frameID;
	}

	@Override
	public byte[] getPacketData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(frameTypeValue);
		if (needsAPIFrameID())
			out.write(frameID & 0xFF);
		byte[] specific = getAPIPacketSpecificData();
		if (specific != null)
			out.write(specific, 0, specific.length);
		return out.toByteArray();
	}

	@Override
	public LinkedHashMap<String, String> getParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
		int length = getPacketLength();
		parameters.put("Start delimiter", "7E");
		parameters.put("Length", HexUtils.prettyHexString(HexUtils.integerToHexString(length, 2)) + " (" + length + ")");
		parameters.put("Frame type", HexUtils.integerToHexString(frameTypeValue, 1)
				+ (type != null ? " (" + type.getName() + ")" : ""));
		if (needsAPIFrameID())
			parameters.put("Frame ID", HexUtils.integerToHexString(frameID, 1) + " (" + frameID + ")");
		LinkedHashMap<String, String> specific = getAPIPacketParameters();
		if (specific != null)
			parameters.putAll(specific);
		parameters.put("Checksum", HexUtils.integerToHexString(getChecksum(), 1));
		return parameters;
	}

	/* Helpers for the subclasses. */

	/** Pretty hex of the bytes ("01 02"), "" when null. */
	protected static String hex(byte[] data) {
		return data == null ? "" : HexUtils.prettyHexString(HexUtils.byteArrayToHexString(data));
	}

	/** Hex of one byte with its decimal value. */
	protected static String hexByte(int value) {
		return HexUtils.integerToHexString(value, 1) + " (" + value + ")";
	}

	/** Hex of the text's bytes with the text. */
	protected static String hexText(String text) {
		if (text == null)
			return "";
		return hex(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)) + " (" + text + ")";
	}

	/** Checks that {@code payload} holds at least {@code min} bytes; the frame name goes in the message. */
	protected static void checkLength(byte[] payload, int min, String frame) {
		if (payload == null)
			throw new NullPointerException(frame + " payload cannot be null.");
		if (payload.length < min)
			throw new IllegalArgumentException("Incomplete " + frame + " packet.");
	}
}
