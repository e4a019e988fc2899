package com.pelviza.xstudio.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every method builds a new SimpleDateFormat, so no formatter instance is shared between calls.
 * All output uses the default locale and time zone.
 */
public class DateUtils {
	
	/**
	 * Default format-strings for date and time.
	 */
	public final static String DATE_FORMAT_NOW = "yyyy-MM-dd";
	public final static String TIME_FORMAT_NOW = "HH:mm:ss";
	public final static String DAY = "dd";
	public final static String HOUR = "HH";
	public final static String MONTH = "MM";
	/**
	 * Four M letters give the full month name in the default locale, not a number.
	 */
	public final static String MONTH_FULL = "MMMM";
	public final static String MINUTES = "mm";
	public final static String YEAR = "yyyy";
	public final static String SECONDS = "ss";
	public final static String DATETIME_FORMAT_NOW = DATE_FORMAT_NOW + " " + TIME_FORMAT_NOW;
	/**
	 * Colons and the space are replaced by hyphens and an underscore, because colons are not
	 * allowed in Windows file names.
	 */
	public final static String DATETIME_FORMAT_NOW_FILENAME = DATE_FORMAT_NOW + "_" + HOUR + "-" + MINUTES + "-" + SECONDS;
	public final static String DATETIME_FORMAT_DETAILED = DATETIME_FORMAT_NOW + ".SSS";
	public final static String DATETIME_FORMAT_TIME_DETAILED = TIME_FORMAT_NOW + ".SSS";
	
	/**
	 * Return date in specified format.
	 * 
	 * @param date Date object.
	 */
	public static String getDateString(Date date) {
		return new SimpleDateFormat(DATETIME_FORMAT_NOW).format(date);
	}
	
	/**
	 * Return date in specified format.
	 * 
	 * @param date Date object.
	 */
	public static String getDetailedDateString(Date date) {
		return new SimpleDateFormat(DATETIME_FORMAT_DETAILED).format(date);
	}
	
	/**
	 * Return date in specified format.
	 * 
	 * @param date Date object.
	 */
	public static String getDetailedTimeString(Date date) {
		return new SimpleDateFormat(DATETIME_FORMAT_TIME_DETAILED).format(date);
	}
	
	/**
	 * Return date in <code>yyyy-MM-dd</code> format.
	 * 
	 * @return Todays Date as String.
	 */
	public static String getDateNow() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_NOW);
		return dateFormat.format(cal.getTime());
	}
	
	/**
	 * Return time in <code>HH:mm:ss</code> format.
	 * 
	 * @return Todays time as String.
	 */
	public static String getTimeNow() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_NOW);
		return dateFormat.format(cal.getTime());
	}
	
	/**
	 * Return date and time in <code>yyyy-MM-dd HH:mm:ss</code> format.
	 * 
	 * @return Todays date and time as String.
	 */
	public static String getDateAndTimeNow() {
		// This gives the same result as getDateAndTimeNow(false), the display format with colons.
		return getDateAndTimeNow(false);
	}

	/**
	 * Return date and time in <code>yyyy-MM-dd HH:mm:ss</code> format, or in
	 * <code>yyyy-MM-dd_HH-mm-ss</code> format if it is meant for file names.
	 * 
	 * @param forFiles {@code true} to use the file name format.
	 * 
	 * @return Todays date and time as String.
	 */
	public static String getDateAndTimeNow(boolean forFiles) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(forFiles ? DATETIME_FORMAT_NOW_FILENAME : DATETIME_FORMAT_NOW);
		return dateFormat.format(cal.getTime());
	}
	
	/**
	 * Return year.
	 * 
	 * @return Current year.
	 */
	public static String getYear() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(YEAR);
		return sdf.format(cal.getTime());

	}

	/**
	 * Return month.
	 * 
	 * @return Current month.
	 */
	public static String getMonth() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(MONTH);
		return sdf.format(cal.getTime());
	}

	/**
	 * Return day.
	 * 
	 * @return Current day.
	 */
	public static String getDay() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DAY);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Return hour.
	 * 
	 * @return Current hour.
	 */
	public static String getHour() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(HOUR);
		return sdf.format(cal.getTime());
	}

	/**
	 * Return minutes.
	 * 
	 * @return Current minutes.
	 */
	public static String getMinutes() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(MINUTES);
		return sdf.format(cal.getTime());
	}

	/**
	 * Return seconds.
	 * 
	 * @return Current seconds.
	 */
	public static String getSeconds() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(SECONDS);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Return full month name from the given month number.
	 * 
	 * @param month Indicates the month for which we want to retrieve the name.
	 * 
	 * @return Full month name.
	 */
	public static String getMonthName(int month) {
		// The month is 1-based, so 1 gives January.
		return getMonthName(String.valueOf(month));
	}	
	
	/**
	 * Return full month name from the given month number.
	 * 
	 * @param month Indicates the month for which we want to retrieve the name.
	 * 
	 * @return Full month name.
	 */
	public static String getMonthName(String month) {
		SimpleDateFormat sdf = new SimpleDateFormat(MONTH);
		SimpleDateFormat sdfout = new SimpleDateFormat(MONTH_FULL);
		
		try{
			// The parser is lenient by default, so out-of-range numbers roll over: "13" gives
			// January and "0" gives December. Non-numeric input makes this method return null.
			return sdfout.format(sdf.parse(month));
		} catch(ParseException e) {
			return null;
		}
	}
	
	/**
	 * Return full name for the current month.
	 * 
	 * @return Full month name.
	 */
	public static String getMonthName() {
		// The current month number is formatted and then parsed back, so the name follows the
		// default locale.
		return getMonthName(getMonth());
	}
}
