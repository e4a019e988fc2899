package com.pelviza.xstudio.app.utils;

import java.text.DateFormat;
import java.util.Locale;

public class TimeUtils {

	public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
	public static final String PATTERN_ELAPSED = "^([0-9]{1,2}):([0-9]{1,2})$";
	public static final String PATTERN_DURATION = "^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})$";

	/**
	 * Formats the given time and returns it like this:
	 *
	 * - HH:mm:ss (if parameter {@code showHours} is {@code true}).
	 * - mm:ss (if parameter {@code showHours} is {@code false}).
	 *
	 * @param timeInSeconds Elapsed time in seconds.
	 * @param showHours {@code true} to show hours, {@code false} otherwise (only minutes
	 *                  and seconds are shown).
	 * @return A string containing the given time formatted.
	 */
	public static String formatTime(long timeInSeconds, boolean showHours) {
		long seconds = 0;
		long minutes = 0;
		long hours = 0;

		// Worked example: 3725 s gives seconds 3725 % 60 = 5, minutes 3725 % 3600 / 60 = 2 and
		// hours 3725 / 3600 = 1, so "01:02:05", or "02:05" without hours.
		seconds = timeInSeconds % 60;
		minutes = timeInSeconds % 3600 / 60;
		hours = timeInSeconds / 3600;

		StringBuilder sb = new StringBuilder();

		// Append hours if needed.
		if (showHours) {
			// Only one digit gets a leading zero and hours are not capped, so 100 hours prints
			// "100". With showHours false the hours are dropped, not folded into the minutes.
			if (String.valueOf(hours).length() == 1)
				sb.append("0" + String.valueOf(hours));
			else
				sb.append(String.valueOf(hours));
			sb.append(":");
		}

		// Append minutes.
		if (String.valueOf(minutes).length() == 1)
			sb.append("0" + String.valueOf(minutes));
		else
			sb.append(String.valueOf(minutes));
		sb.append(":");

		// Append seconds (mandatory).
		if (String.valueOf(seconds).length() == 1)
			sb.append("0" + String.valueOf(seconds));
		else
			sb.append(String.valueOf(seconds));

		return sb.toString();
	}

	/**
	 * Returns a rounded value of the given time in milliseconds.
	 *
	 * @param milliseconds The time in milliseconds.
	 *
	 * @return The rounded value of the given time in milliseconds.
	 */
	public static long roundMillis(long milliseconds) {
		// Rounds to the nearest whole second, with halves going up: 1499 gives 1000 and 1500 gives
		// 2000.
		return Math.round(milliseconds / 1000.0D) * 1000;
	}

}
