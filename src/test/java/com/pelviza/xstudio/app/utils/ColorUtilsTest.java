package com.pelviza.xstudio.app.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class ColorUtilsTest {

	@Test
	void convertsToChannelsAndHexTheWayQualityColorsAreBuilt() {
		Color color = new Color(255 / 255.0, 128 / 255.0, 0, 1.0);
		assertArrayEquals(new int[] {255, 128, 0}, ColorUtils.toRGB(color));
		assertEquals("#ff8000", ColorUtils.toHex(color));
	}
}
