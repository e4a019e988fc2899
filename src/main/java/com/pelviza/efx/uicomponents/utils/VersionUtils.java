package com.pelviza.efx.uicomponents.utils;

import java.util.regex.Pattern;

/**
 *<p>
 * Helpers for application version strings: numbers separated by dots ("1.2", "6.3.1.2").
 *</p>
 */
public class VersionUtils {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");

	/**
	 * Returns whether the given text is a version string.
	 * 
	 * @param text The text.
	 * 
	 * @return {@code true} if the text is a version string, {@code false} otherwise.
	 */
	public static boolean isVersionString(String text) {
		return text != null && VERSION_PATTERN.matcher(text).matches();
	}

	/**
	 * Compares two version strings number by number; a missing number counts as 0.
	 * 
	 * @param version1 The first version.
	 * @param version2 The second version.
	 * 
	 * @return 0 if both are equal, 1 if the first is newer, 2 if the second is newer.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] numbers1 = version1.trim().split("\\.");
		String[] numbers2 = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(numbers1.length, numbers2.length); i++) {
			long number1 = i < numbers1.length ? Long.parseLong(numbers1[i]) : 0;
			long number2 = i < numbers2.length ? Long.parseLong(numbers2[i]) : 0;
			if (number1 > number2)
				return 1;
			if (number1 < number2)
				return 2;
		}
		return 0;
	}
}
