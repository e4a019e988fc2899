/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): comparison of firmware versions
 * (hex text such as "3012") and application versions (dotted text such as "6.1.2").
 * Both return 1 when the first is newer, 2 when the second is newer and 0 otherwise.
 */
package com.pelviza.xctung.xbee.utils;

public class VersionUtils {

	private VersionUtils() {
	}

	/**
	 * Compares two hexadecimal firmware versions.
	 */
	public static int compareHexVersions(String version1, String version2) {
		if (version1 == null || version2 == null)
			return 0;
		try {
			long v1 = Long.parseLong(strip(version1), 16);
			long v2 = Long.parseLong(strip(version2), 16);
			return result(Long.compare(v1, v2));
		} catch (NumberFormatException e) {
			return result(version1.trim().compareToIgnoreCase(version2.trim()));
		}
	}

	/**
	 * Compares two dotted versions part by part; missing parts count as 0 and each part is read by its leading
	 * digits ("2-beta" is 2).
	 */
	public static int compareVersions(String version1, String version2) {
		if (version1 == null || version2 == null)
			return 0;
		String[] parts1 = version1.trim().split("\\.");
		String[] parts2 = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			long p1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
			long p2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
			if (p1 != p2)
				return result(Long.compare(p1, p2));
		}
		return 0;
	}

	private static String strip(String version) {
		String v = version.trim();
		return v.startsWith("0x") || v.startsWith("0X") ? v.substring(2) : v;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end)))
			end++;
		return end == 0 ? 0 : Long.parseLong(part.substring(0, Math.min(end, 18)));
	}

	private static int result(int comparison) {
		return comparison > 0 ? 1 : comparison < 0 ? 2 : 0;
	}
}
