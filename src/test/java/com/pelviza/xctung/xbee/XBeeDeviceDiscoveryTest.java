/*
 * Runs XBeeDeviceDiscovery over the STANDIN0 and STANDIN1 ports with two baud rates and one choice
 * each of the remaining serial settings. It then maps each discovered device's port to its
 * protocol and expects exactly a Zigbee module and a DigiMesh module.
 */
package com.pelviza.xctung.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;

/**
 * Discovery over the two stand-in ports finds both stand-in modules, each with its protocol.
 */
class XBeeDeviceDiscoveryTest {

	@Test
	void discoversBothStandinModulesWithTheirProtocols() {
		// Set here and never cleared; it is what lets the library open these port names.
		System.setProperty("standin.xbee.ports", "STANDIN0,STANDIN1");
		XBeeDeviceDiscovery discovery = new XBeeDeviceDiscovery(list("STANDIN0", "STANDIN1"), list("9600", "115200"),
				list("8"), list("None"), list("1"), list("None"), null);

		Map<String, XBeeProtocol> protocols = new HashMap<>();
		for (XBeeDevice device : discovery.discoverDevices())
			protocols.put(((AbstractXBeeSerialPort) device.getXBeeInterface()).getPort(), device.getXBeeProtocol());

		assertEquals(Map.of("STANDIN0", XBeeProtocol.ZIGBEE, "STANDIN1", XBeeProtocol.DIGI_MESH), protocols);
	}

	private static ArrayList<String> list(String... values) {
		// Copied into an ArrayList, the type the discovery constructor takes.
		return new ArrayList<>(List.of(values));
	}
}
