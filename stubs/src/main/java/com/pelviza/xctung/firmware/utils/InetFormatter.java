/*
 * Replacement library part (stubs/): stands in for the absent xctung firmware library.
 * Canonical texts of IP addresses: IPv6 in compressed lower-case form (RFC 5952), zone kept as "%zone".
 */
package com.pelviza.xctung.firmware.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetFormatter {

	private InetFormatter() {
	}

	public static String fromInetAddress(InetAddress address) {
		if (address == null)
			return null;
		if (!(address instanceof Inet6Address))
			return address.getHostAddress();
		Inet6Address inet6 = (Inet6Address) address;
		String text = compress(inet6.getAddress());
		if (inet6.getScopedInterface() != null)
			text += "%" + inet6.getScopedInterface().getName();
		else if (inet6.getScopeId() != 0)
			text += "%" + inet6.getScopeId();
		return text;
	}

	public static String fromBytes(byte[] bytes) {
		if (bytes == null)
			return null;
		if (bytes.length == 16)
			return compress(bytes);
		try {
			return InetAddress.getByAddress(bytes).getHostAddress();
		} catch (UnknownHostException e) {
			return ParsingUtils.byteArrayToHexString(bytes);
		}
	}

	/**
	 * @return The canonical form of an IPv6 text (so "FE80::1" and "fe80:0:0:0:0:0:0:1" match); other texts as
	 *         given.
	 */
	public static String fromString(String text) {
		if (!isValidIPv6(text))
			return text;
		try {
			return fromInetAddress(InetAddress.getByName(text.trim()));
		} catch (UnknownHostException e) {
			return text;
		}
	}

	public static boolean isValidIPv6(String text) {
		if (text == null)
			return false;
		String address = text.trim();
		int zone = address.indexOf('%');
		String plain = zone >= 0 ? address.substring(0, zone) : address;
		// A literal only: no name lookup ever happens for it.
		if (!plain.contains(":") || !plain.matches("[0-9a-fA-F:.]+") || plain.contains(":::"))
			return false;
		try {
			return InetAddress.getByName(plain) instanceof Inet6Address;
		} catch (UnknownHostException | SecurityException e) {
			return false;
		}
	}

	private static String compress(byte[] bytes) {
		int[] groups = new int[8];
		for (int i = 0; i < 8; i++)
			groups[i] = ((bytes[2 * i] & 0xFF) << 8) | (bytes[2 * i + 1] & 0xFF);
		int bestStart = -1;
		int bestLength = 0;
		for (int i = 0; i < 8; i++) {
			if (groups[i] != 0)
				continue;
			int j = i;
			while (j < 8 && groups[j] == 0)
				j++;
			if (j - i > bestLength && j - i > 1) {
				bestStart = i;
				bestLength = j - i;
			}
			i = j;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
				sb.append(':');
			sb.append(Integer.toHexString(groups[i]));
		}
		return sb.toString();
	}
}
