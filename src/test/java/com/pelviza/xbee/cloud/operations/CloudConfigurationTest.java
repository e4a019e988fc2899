/*
 * Writes a text setting to a cloud device through CloudConfiguration, then reads it back into a
 * separate setting object. The device is built from the JSON the account's client gets for one
 * fixed device ID. A RemoteManagerStandIn server is started before each test and stopped after it.
 */
package com.pelviza.xbee.cloud.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xctung.firmware.models.XBeeSettingText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RemoteManagerStandIn;

class CloudConfigurationTest {

	private RemoteManagerStandIn server;

	@BeforeEach
	void startServer() throws Exception {
		server = new RemoteManagerStandIn(0);
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void writtenSettingReadsBack() throws Exception {
		CloudAccount account = new CloudAccount(server.getHost(), "demo", "demo-pass");
		// The device's JSON is fetched with the account's own client and parsed into the object
		// CloudDevice is built from.
		CloudDevice device = new CloudDevice(account, JsonParser.parseString(
				account.getClient().requestText("GET", "/ws/devices/00010000-00000000-03526561-00123456", null)).getAsJsonObject());
		XBeeSettingText written = new XBeeSettingText("NI", "Name", "", "", null, null, 0, 20, null);
		written.setCurrentValue("Roof");
		// A separate object, so the value checked afterwards can only come from the read and not
		// from the written setting.
		XBeeSettingText read = new XBeeSettingText("NI", "Name", "", "", null, null, 0, 20, null);

		// Both writeSetting and readSetting return null on success, so a non-null result fails the
		// test.
		assertNull(CloudConfiguration.writeSetting(device, written, null));
		assertNull(CloudConfiguration.readSetting(device, read, null));
		assertEquals("Roof", read.getXBeeValue());
	}
}
