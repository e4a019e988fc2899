package com.pelviza.efx.uicomponents.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

	@Test
	void comparesNumberByNumberAndTellsWhichIsNewer() {
		assertEquals(2, VersionUtils.compareVersions("1.9.3", "1.10"));
		assertEquals(1, VersionUtils.compareVersions("2.0.1", "2.0"));
		assertEquals(0, VersionUtils.compareVersions("3.1", "3.1.0"));
	}

	@Test
	void recognisesVersionStrings() {
		assertTrue(VersionUtils.isVersionString("6.3.1"));
		assertFalse(VersionUtils.isVersionString("Version 6"));
	}
}
