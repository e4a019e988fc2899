package com.pelviza.xstudio.app.utils;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

import java.math.BigInteger;

public class CalculatorUtils {

	/* CONSTANTS */
	public static final int CALCULATOR_TYPE_VALUE = 0;
	public static final int CALCULATOR_TYPE_BITFIELD = 1;

	/**
	 * Retrieves the number of bytes used by the given hexadecimal value.
	 * 
	 * @param hexValue The hexadecimal value to calculate its number of bytes.
	 * 
	 * @return The number of bytes of the given hexadecimal value.
	 */
	public static int getNumBytes(String hexValue) {
		// Non-hex input yields 0 rather than throwing.
		if (!ParsingUtils.isHexadecimal(hexValue))
			return 0;

		byte[] byteArray = HexUtils.hexStringToByteArray(hexValue);
		int numBytes = byteArray.length;
		// Leading zero bytes are dropped, but at least one byte is always counted. For example,
		// "001234" gives 2 and "0000" gives 1.
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] == 0 && numBytes > 1) {
				numBytes--;
			} else {
				break;
			}
		}
		return numBytes;
	}
	
	/**
	 * Calculates the equivalent hexadecimal value of dividing the
	 * given string value by the given constant.
	 * 
	 * @param originalValue The string value to convert into hexadecimal. It must
	 *                      represent a single decimal value
	 * @param multiplier The divisor value.
	 * 
	 * @return The hexadecimal result as a string.
	 */
	public static String calculateHexValue(String originalValue, int multiplier) {
		// Non-decimal input makes Integer.valueOf throw. A multiplier of 0 throws
		// ArithmeticException. The integer division truncates, so 250 / 100 gives 2.
		if (originalValue == null || originalValue.length() == 0)
			return "";

		// Convert the given String value into a decimal integer.
		int value = Integer.valueOf(originalValue);
		// Convert the decimal to hex after the division.
		String hexResult = HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(value / multiplier));

		// Strip the leading zeros of the hex string.
		while (hexResult.length() > 1 && hexResult.startsWith("0")) {
			// Leading zero digits are removed one at a time, keeping the last character so a zero
			// result stays "0". For example, 31 / 1 gives "1F".
			hexResult = hexResult.substring(1);
		}
		// Return the final hexadecimal value.
		return hexResult;
	}
	
	/**
	 * Calculates the integer value of multiplying the given byte array value
	 * by the given constant.
	 * 
	 * @param byteArray The byte array to convert into decimal.
	 * @param multiplier The multiplier value.
	 * 
	 * @return The decimal result as a string.
	 */
	public static String calculateValue(byte[] byteArray, int multiplier) {
		if (byteArray == null || byteArray.length == 0)
			return "";

		// The multiplication is int arithmetic and wraps around on overflow.
		int result = ByteUtils.byteArrayToInt(byteArray) * multiplier;
		return "" + result;
	}
	
	/**
	 * Calculates the integer value of multiplying the given
	 * hexadecimal string value by the given constant.
	 * 
	 * @param hexString The hexadecimal string to calculate.
	 * @param multiplier The multiplier value.
	 * 
	 * @return The decimal result as a string.
	 */
	public static String calculateValue(String hexString, int multiplier) {
		if (hexString == null || hexString.length() == 0)
			return "";

		int result = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(hexString)) * multiplier;
		return "" + result;
	}
	
	/**
	 * Retrieves the binary representation of a single byte from
	 * the given hexadecimal string value.
	 * 
	 * @param hexValue The hexadecimal value.
	 * @param byteNumber The position of the byte in the hexadecimal value to gather (0=LSB).
	 * 
	 * @return The binary representation of the given byte.
	 */
	public static String getBitsFromByte(String hexValue, int byteNumber) {
		if (hexValue == null || hexValue.length() == 0)
			return "";
		
		// The value is parsed as hex, and non-hex input throws NumberFormatException.
		BigInteger number = new BigInteger(hexValue, 16);
		String result = "";	
		for (int i = 7; i > -1; i--) {
			// Bits are read MSB first from bit 8*byteNumber+7 down to bit 8*byteNumber. For
			// example, "0100" with byteNumber 1 gives "0 0 0 0 0 0 0 1". A byte beyond the value
			// reads as all zeros.
			if (number.testBit(i + 8 * byteNumber)) {
				result += "1";
			} else {
				result += "0";
			}
			result += " "; // Add separator.
		}
		
		// Trim final space.
		result = result.trim();
		
		return result;
	}
}
