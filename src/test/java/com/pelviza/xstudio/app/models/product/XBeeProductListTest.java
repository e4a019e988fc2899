/*
 * Parses a product list written to a temporary file and checks the product fields, the split of
 * firmware by the excluded attribute, and the links from firmware back to its product. A second
 * test gives a truncated file.
 */
package com.pelviza.xstudio.app.models.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XBeeProductListTest {

	@TempDir
	Path folder;

	@Test
	void parsesProductsAndSplitsAvailableFromExcludedFirmware() throws IOException {
		Path file = folder.resolve("xbee_products.xml");
		// One product with one family and one function set, holding one plain firmware and one
		// marked excluded.
		Files.writeString(file, "<xbee_products><product name=\"XBee 3\"><hardware>42</hardware><comm_type>SSH</comm_type>"
				+ "<families><family name=\"XBee 3\"><function_sets><function_set name=\"Zigbee\"><firmware_list>"
				+ "<firmware>1012</firmware><firmware excluded=\"true\">1009</firmware>"
				+ "</firmware_list></function_set></function_sets></family></families></product></xbee_products>");

		XBeeProductList list = XBeeProductList.parse(file.toUri());

		XBeeProduct product = list.getProducts().get(0);
		assertEquals("XBee 3", product.getName());
		assertEquals("42", product.getHardwareVersion());
		assertEquals("SSH", product.getCommType().getID());
		// A firmware without the excluded attribute lands in the available list, and the one
		// marked true lands in the excluded list.
		assertEquals("[1012]", product.getAvailableFirmware().stream().map(XBeeProductFirmware::getVersion).collect(Collectors.toList()).toString());
		assertEquals("[1009]", product.getExcludedFirmware().stream().map(XBeeProductFirmware::getVersion).collect(Collectors.toList()).toString());
		XBeeProductFirmware firmware = product.getAllFirmware().get(0);
		assertEquals("Zigbee", firmware.getFunctionSet().getName());
		// The back-references lead from the firmware through its function set and family to the
		// very product object, not to a copy.
		assertSame(product, firmware.getFunctionSet().getFamily().getProduct());
	}

	@Test
	void unreadableFileGivesNull() throws IOException {
		Path file = folder.resolve("broken.xml");
		// Unclosed elements make the XML unreadable, and parse is expected to return null rather
		// than throw.
		Files.writeString(file, "<xbee_products><product>");
		assertNull(XBeeProductList.parse(file.toUri()));
	}
}
