package com.pelviza.xstudio.app.utils;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.LineEnding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Helpers to convert text to and from space-separated hexadecimal byte strings and to manage
 * clipboard text.
 */
public class TextUtils {

	/** Regular expression to select & remove non visible characters from a string. */
	public static final String REGEX_NON_VISIBLE_CHARS = "[\\p{Cntrl}&&[^\r\n\t]]";

	/**
	 * Formats the input text of the given {@linkplain TextInputControl} in 
	 * order to have groups of two chars separated by a single blank space. This method also 
	 * replaces the invalid characters or the invalid blank spaces by a valid ones.
	 * <p>A valid repetition character is defined by a digit [0-9] or a character in the 
	 * range [a-f] or [A-F] (hexadecimal format).</p>
	 * <p>A valid blank space is defined by a blank space at the start or end of the text 
	 * and single ones in the middle of the text.</p>
	 * 
	 * @param textInputControl - {@linkplain TextInputControl} over which the text will 
	 *                           be formatted.
	 */
	public static void formatText(TextInputControl textInputControl) {
		formatText(textInputControl, false);
	}

	/**
	 * Formats the input text of the given {@linkplain TextInputControl} in 
	 * order to have groups of two chars separated by a single blank space. This method also 
	 * replaces the invalid characters or the invalid blank spaces by a valid ones.
	 * <p>A valid repetition character is defined by a digit [0-9] or a character in the 
	 * range [a-f] or [A-F] (hexadecimal format).</p>
	 * <p>A valid blank space is defined by a blank space at the start or end of the text 
	 * and single ones in the middle of the text.</p>
	 * 
	 * @param textInputControl - {@linkplain TextInputControl} over which the text will 
	 *                           be formatted.
	 * @param removeBlankSpaces - {@code true} if blank spaces in the text should be removed, 
	 *                            {@code false} otherwise.
	 */
	public static void formatText(TextInputControl textInputControl, boolean removeBlankSpaces) {
		// Get current caret position in the input.
		int caretPosition = textInputControl.getCaretPosition();
		String originalText = textInputControl.getText();
		// Normalize the input text.
		String normalizedText = TextUtils.normalizeText(originalText);
		// Remove blank spaces if specified in the parameter.
		if (removeBlankSpaces) {
			normalizedText = normalizedText.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		int originalLength = originalText.length();
		int normalizedLength = normalizedText.length();

		// Get substring of the original text from start to the caret position.
		String originalSubstring = "";
		// Caret at or past the end is clamped to length - 1. Example: "AB" with caret 2 gives "A".
		if (!originalText.isEmpty()) {
			originalSubstring = originalText.substring(0, caretPosition < originalLength 
					? caretPosition : originalLength - 1);
		}

		/*
		 * Get substring of the normalized text from start to the caret position, or if the 
		 * caret position is out of bounds get the whole normalized text.
		 */
		String normalizedSubstring;
		if (caretPosition > normalizedLength)
			normalizedSubstring = normalizedText;
		else
			normalizedSubstring = normalizedText.substring(0, caretPosition);

		// Update text and select appropriate position.
		textInputControl.setText(normalizedText);

		// Example: typing "ABC" with caret 3 gives "AB C"; the prefixes "AB" and "AB " differ, so
		// the caret moves by 1 to 4, after the inserted space.
		if (originalLength < normalizedText.length()) {
			if (!originalSubstring.equals(normalizedSubstring))
				caretPosition = caretPosition + (normalizedLength - originalLength);
		} else if (originalLength > normalizedText.length()
				&& originalSubstring.length() == normalizedSubstring.length()
				&& caretPosition != 1)
			caretPosition = caretPosition - (originalLength - normalizedText.length());

		// The caret is kept within the new text, since the shifts above can push it out of range.
		if (caretPosition < 0)
			caretPosition = 0;
		if (caretPosition > normalizedText.length())
			caretPosition = normalizedText.length();
		textInputControl.selectRange(caretPosition, caretPosition);
	}

	/**
	 * Returns the normalized text from the given input text 
	 * This method also replaces the invalid characters or the invalid blank 
	 * spaces by a valid ones.
	 * <p>A valid repetition character is defined by a digit [0-9] or a character in the 
	 * range [a-f] or [A-F] (hexadecimal format).</p>
	 * <p>A valid blank space is defined by a blank space at the start or end of the text 
	 * and single ones in the middle of the text.</p>
	 * 
	 * @param text - Input text.
	 * 
	 * @return Normalized input text.
	 */
	public static String normalizeText(String text) {
		// Remove all characters except hexadecimal ones.
		String onlyHexaText = "";
		// Only 0-9, a-f and A-F are kept; everything else, spaces included, is dropped before
		// regrouping.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) >= '0' && text.charAt(i) <= '9' // Digits
					|| text.charAt(i) >= 'a' && text.charAt(i) <= 'f' // Lowercase alphabetical chars
							|| text.charAt(i) >= 'A' && text.charAt(i) <= 'F')  // Uppercase alphabetical chars
				onlyHexaText += text.charAt(i);
		}

		ByteArrayInputStream byteStream = null;
		String normalizedText = ""; //$NON-NLS-1$

		try {
			try {
				// ISO-8859-1 gives one byte per hex digit, so reading two bytes takes two digits.
				byteStream = new ByteArrayInputStream(onlyHexaText.getBytes("ISO-8859-1"));
			} catch (UnsupportedCharsetException ucse) {
				byteStream = new ByteArrayInputStream(onlyHexaText.getBytes(Charset.defaultCharset()));
			}

			// Read two bytes of data from the stream in every iteration.
			byte[] buffer = new byte[2];
			int bytesRead = 0;
			// An odd digit count leaves a last single digit. Example: "abc" gives "ab c ",
			// returned as "AB C" after trim and upper case.
			while ((bytesRead = byteStream.read(buffer)) > 0) {
				//  If two bytes were read, add a blank space to the end
				if (bytesRead == 2) {
					try {
						normalizedText += new String(buffer, "ISO-8859-1") + " ";
					} catch (UnsupportedCharsetException ucse) {
						normalizedText += new String(buffer, Charset.defaultCharset()) + " ";						
					}
				} else {
					// If only one byte was read, add it followed by a blank space
					try {
						normalizedText += new String(new byte[] {buffer[0]}, "ISO-8859-1") + " ";
					} catch (UnsupportedCharsetException ucse) {
						normalizedText += new String(new byte[] {buffer[0]}, Charset.defaultCharset()) + " "; 
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (byteStream != null) {
				try {
					byteStream.close();
				} catch (IOException e) {
					// Do not need to do anything here.
				}
			}
		}
		return normalizedText.trim().toUpperCase();
	}

	/**
	 * Converts the provided {@code String} in hexadecimal format to {@code String} ASCII format.
	 * 
	 * @param hexText - Hexadecimal {@code String} to convert.
	 * 
	 * @return An {@code String} with the same value in ASCII format. 
	 */
	public static String hexStringToASCIIString(String hexText) {
		String returnedValue = "";
		// On Windows a CR sequence is widened to CRLF before the text is split into byte tokens.
		if (XStudioAddon.isWindows())
			hexText = hexText.replace(LineEnding.CR.getHexString(), LineEnding.CRLF.getHexString());
		String[] splitText = hexText.split(" ");
		for (String text: splitText) {
			// Empty tokens from repeated spaces are skipped, as are tokens whose first byte is
			// zero.
			if (text.length() == 0 || text == " " || HexUtils.hexStringToByteArray(text)[0] == 0)
				continue;
			try {
				// ISO-8859-1 maps each byte to exactly one character.
				returnedValue += new String(HexUtils.hexStringToByteArray(text), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				returnedValue += new String(HexUtils.hexStringToByteArray(text), Charset.defaultCharset());
			}
		}

		return returnedValue;
	}

	/**
	 * Converts the provided {@code String} in ASCII format to {@code String} hexadecimal
	 * format.
	 * 
	 * @param asciiText - {@code String} in ASCII format to convert.
	 * 
	 * @return Hexadecimal {@code String} with the specified value.
	 */
	public static String asciiStringToHexString(String asciiText) {
		String toReturn = "";
		byte[] asciiTextBytes = null;
		try {
			// Characters above U+00FF cannot be encoded in ISO-8859-1 and become the charset's
			// replacement byte.
			asciiTextBytes = asciiText.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			asciiTextBytes = asciiText.getBytes(Charset.defaultCharset());
		}

		for (byte b: asciiTextBytes) {
			// LF bytes are sent as CR.
			if (b == LineEnding.LF.getValue().charAt(0))
				b = (byte)LineEnding.CR.getValue().charAt(0);
			toReturn += HexUtils.byteArrayToHexString(new byte[] {b}) + " ";
		}
		return toReturn.toUpperCase().trim();
	}

	/**
	 * Removes all dots ('.') from the end of the provided string.<br>
	 * Example: 
	 * <ul>
	 * <li>"This is a Text..." returns "This is a Text"</li>
	 * <li>"This is a ...Text" returns "This is a ...Text"</li>
	 * <li>"." returns ""</li>
	 * <li>"This is a Text." returns "This is a Text"</li>
	 * </ul>
	 * 
	 * @param string - the String to remove dots from.
	 * <p>
	 * @return Copy of the provided string without the end dots.
	 */
	public static String removeEndDots(String string) {
		String returnedValue = string;
		// Example: "..." returns an empty string; a null argument throws.
		while (returnedValue.endsWith(".")) {
			returnedValue = returnedValue.substring(0, returnedValue.length() - 1);
		}
		return returnedValue;
	}

	/**
	 * Copies the given {@link String} value to the clipboard.
	 * 
	 * @param value The {@code String} to copy to the clipboard.
	 */
	public static void copyToClipboard(String value) {
		ClipboardContent content = new ClipboardContent();
		content.putString(value);
		Clipboard.getSystemClipboard().setContent(content);
	}
}
