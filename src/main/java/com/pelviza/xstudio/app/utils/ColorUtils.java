package com.pelviza.xstudio.app.utils;

import javafx.scene.paint.Color;

/**
 * Conversions of JavaFX colors.
 */
public class ColorUtils {

	/**
	 * Returns the red, green and blue channels of the given color as 0-255 integers (the
	 * inverse of building a color from 0-255 channels divided by 255).
	 * 
	 * @param color The color.
	 * 
	 * @return An array with the red, green and blue channels.
	 */
	public static int[] toRGB(Color color) {
		return new int[] {to255(color.getRed()), to255(color.getGreen()), to255(color.getBlue())};
	}

	/**
	 * Returns the given color as a web hexadecimal string ("#rrggbb").
	 * 
	 * @param color The color.
	 * 
	 * @return The hexadecimal string of the color.
	 */
	public static String toHex(Color color) {
		int[] rgb = toRGB(color);
		return String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
	}

	private static int to255(double channel) {
		return (int) Math.round(channel * 255);
	}
}
