/*
 * Runs the device library against serial ports named STANDIN0, STANDIN1 and STANDIN9, which the
 * library is told about through a system property before any device is opened. One test renames a
 * module's node identifier, applies the change, reconnects and reads the name back. It then writes
 * the original name back in a finally block. Another test runs a node discovery and sends an AT
 * command to a node it finds. A third checks that a port with no module behind it fails with a
 * timeout error code.
 */
package com.pelviza.xbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;

/**
 * The device library against the module stand-ins (STANDIN0 is a Zigbee module with two remote nodes; STANDIN9
 * has no module behind it).
 */
class XBeeDeviceTest {

	/**
	 * Positional port settings shared by every test; the first value is the baud rate the ports
	 * are opened with.
	 */
	private static final XBeeSerialPortParameters PARAMETERS = new XBeeSerialPortParameters(9600, 8, 1, 0, 0);
	private static String previousPorts;

	@BeforeAll
	static void standinPorts() {
		previousPorts = System.getProperty(XBee.STANDIN_PORTS_PROPERTY);
		// Must be set before the first XBee.getXBeeDevice call, since the port names used below
		// are taken from this property.
		System.setProperty(XBee.STANDIN_PORTS_PROPERTY, "STANDIN0,STANDIN1,STANDIN9");
	}

	@AfterAll
	static void restorePorts() {
		if (previousPorts == null)
			System.clearProperty(XBee.STANDIN_PORTS_PROPERTY);
		else
			System.setProperty(XBee.STANDIN_PORTS_PROPERTY, previousPorts);
	}

	@Test
	void nodeIdentifierWrittenAndAppliedIsReadBackAfterReopening() throws Exception {
		XBeeDevice device = XBee.getXBeeDevice("STANDIN0", PARAMETERS);
		assertEquals(XBeeProtocol.ZIGBEE, device.getXBeeProtocol());
		// Read before connecting, so the finally block can write back the name the module started
		// with.
		String original = device.getNodeIdentifier();
		device.connect();
		try {
			assertEquals(original, new String(device.getParameter("NI"), StandardCharsets.ISO_8859_1));
			device.setParameter("NI", "RENAMED".getBytes(StandardCharsets.ISO_8859_1));
			// applyChanges comes before disconnect; the value read after reconnecting shows that
			// the applied name was kept.
			device.applyChanges();
			device.disconnect();
			device.connect();
			assertEquals("RENAMED", new String(device.getParameter("NI"), StandardCharsets.ISO_8859_1));
		} finally {
			// Runs even when an assertion fails, so the module is left with the name it had when
			// the test began.
			device.setParameter("NI", original.getBytes(StandardCharsets.ISO_8859_1));
			device.applyChanges();
			device.disconnect();
		}
	}

	@Test
	void discoveredNodeAnswersRemoteATCommand() throws Exception {
		XBeeDevice local = XBee.getXBeeDevice("STANDIN0", PARAMETERS);
		// A thread-safe list, because the discovery listener adds to it while this thread polls
		// hasFinished.
		List<XBeeDevice> found = new CopyOnWriteArrayList<>();
		local.connect();
		try {
			NodeDiscovery discovery = new NodeDiscovery(local, 1, 1500);
			discovery.discoverDevices(new NodeDiscovery.INodeDiscoveryListener() {
				@Override
				public void deviceDiscovered(XBeeDevice localDevice, XBeeDevice discoveredDevice) {
					found.add(discoveredDevice);
				}

				@Override
				public void discoveryError(XBeeDevice localDevice, String error) {
				}

				@Override
				public void discoveryFinished(XBeeDevice localDevice) {
				}
			});
			// discoverDevices does not block, so the test polls every 50 ms until the discovery
			// reports it has finished.
			while (!discovery.hasFinished())
				Thread.sleep(50);
			assertEquals(2, found.size());
			XBeeDevice remote = found.get(0);
			assertTrue(remote.isRemote());
			// The last eight hex digits of the 64-bit address are its low half, which the SL
			// parameter holds. For example, an address printed as 0013A20041000021 gives 41000021.
			assertEquals(remote.get64bitAddress().toString().substring(8),
					HexUtils.byteArrayToHexString(remote.getParameter("SL")));
		} finally {
			local.disconnect();
		}
	}

	@Test
	void portWithoutModuleTimesOut() {
		XBeeException e = assertThrows(XBeeException.class, () -> XBee.getXBeeDevice("STANDIN9", PARAMETERS));
		// The failure is identified by its error code, not by its message text.
		assertEquals(XBeeException.TIMEOUT, e.getErrorCode());
	}
}
