/*
 * Replacement for the absent radio library (com.pelviza.xbee): checks and texts shared by the CoAP frames of
 * Thread modules (16-byte IPv6 addresses, methods, response codes).
 */
package com.pelviza.xbee.packet.thread;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.pelviza.xbee.utils.HexUtils;

final class CoAPFields {

	private CoAPFields() {
	}

	static byte[] checkAddress(byte[] address) {
		if (address == null || address.length != 16)
			throw new IllegalArgumentException("The IPv6 address must have 16 bytes.");
		return address.clone();
	}

	static String checkText(String text, String name) {
		if (text == null)
			throw new NullPointerException(name + " cannot be null.");
		if (text.length() > 255)
			throw new IllegalArgumentException(name + " cannot be longer than 255 characters.");
		return text;
	}

	static byte[] checkToken(byte[] token) {
		if (token == null)
			return new byte[0];
		if (token.length > 8)
			throw new IllegalArgumentException("The token cannot be longer than 8 bytes.");
		return token;
	}

	static String address(byte[] address) {
		try {
			return HexUtils.prettyHexString(HexUtils.byteArrayToHexString(address)) + " ("
					+ InetAddress.getByAddress(address).getHostAddress() + ")";
		} catch (UnknownHostException e) {
			return HexUtils.prettyHexString(HexUtils.byteArrayToHexString(address));
		}
	}

	static String methodName(int method) {
		switch (method) {
		case 0:
			return "GET";
		case 1:
			return "POST";
		case 2:
			return "PUT";
		case 3:
			return "DELETE";
		default:
			return "Unknown";
		}
	}

	/** A response code as class.detail, e.g. 0x45 gives "2.05". */
	static String responseCode(int code) {
		return String.format("%d.%02d", code >> 5, code & 0x1F);
	}
}
