package com.pelviza.xstudio.app.utils;

/**
 * Utility class that contains constants related to secure session (SRP).
 *
 */
public class SecureSessionUtils {
	
	// AT Commands (XBee)
	public static final String AT_VERIFIER_1 = "*V";
	public static final String AT_VERIFIER_2 = "*W";
	public static final String AT_VERIFIER_3 = "*X";
	public static final String AT_VERIFIER_4 = "*Y";
	/**
	 * The salt and the four verifier commands above make up the SRP login data for SRP_USERNAME.
	 */
	public static final String AT_SALT = "*S";
	
	// SRP information
	public static final String SRP_USERNAME = "xbee";

}
