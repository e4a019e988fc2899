package com.pelviza.xstudio.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The elapsed-time format of the network scan, range test and throughput timers.
 */
class TimeUtilsTest {

	@Test
	void formatsElapsedTimeWithAndWithoutHours() {
		assertEquals("01:02:05", TimeUtils.formatTime(3725, true));
		assertEquals("02:05", TimeUtils.formatTime(3725, false));
		assertEquals("100:00:00", TimeUtils.formatTime(360000, true));
	}
}
