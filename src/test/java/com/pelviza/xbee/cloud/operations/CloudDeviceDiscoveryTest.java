/*
 * Runs CloudDeviceDiscovery for the demo account on the XBEE_CELLULAR platform and collects what
 * its listener reports. The test blocks on a latch until the listener says the discovery has
 * finished. The account is created without a host, so the server's address goes in through
 * CloudAccount.HOST_PROPERTY, which is set before each test and cleared after it.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.cloud.listeners.ICloudDeviceDiscoveryListener;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.CloudPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RemoteManagerStandIn;

class CloudDeviceDiscoveryTest {

	private RemoteManagerStandIn server;

	@BeforeEach
	void startServer() throws Exception {
		server = new RemoteManagerStandIn(0);
		server.start();
		// Needed because the two-argument CloudAccount below takes no host and gets it from this
		// property.
		System.setProperty(CloudAccount.HOST_PROPERTY, server.getHost());
	}

	@AfterEach
	void stopServer() throws Exception {
		// Cleared first, so a later test that does not set the property cannot pick up this
		// server's address.
		System.clearProperty(CloudAccount.HOST_PROPERTY);
		server.stop();
	}

	@Test
	void discoveryReturnsTheAccountsDevices() throws Exception {
		List<CloudDevice> found = new ArrayList<>();
		// Counted down once by discoveryFinished; the test thread waits on it because
		// discoverDevices does not block until the end.
		CountDownLatch finished = new CountDownLatch(1);
		CloudDeviceDiscovery discovery = new CloudDeviceDiscovery(new CloudAccount("demo", "demo-pass"),
				Arrays.asList(CloudPlatform.XBEE_CELLULAR));

		discovery.discoverDevices(new ICloudDeviceDiscoveryListener() {
			@Override
			public void discoveryStarted() {
			}

			@Override
			public void devicesDiscovered(ArrayList<CloudDevice> devices) {
				// Devices can arrive in several batches, so each batch is appended. The list is
				// read only after the latch has opened.
				found.addAll(devices);
			}

			@Override
			public void discoveryFinished() {
				finished.countDown();
			}
		});

		// await returns false after 10 seconds without a finish, which fails the test instead of
		// hanging it.
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// Compares names in order, so the server's listing order matters as well as which devices
		// are found.
		assertEquals(Arrays.asList("Greenhouse sensor", "Field meter"),
				found.stream().map(CloudDevice::getName).collect(Collectors.toList()));
	}
}
