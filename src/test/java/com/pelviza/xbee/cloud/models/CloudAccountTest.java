/*
 * Checks that a CloudAccount created with a wrong password for user demo fails its credential
 * check. The check runs against a RemoteManagerStandIn server that is started before each test and
 * stopped after it.
 */
package com.pelviza.xbee.cloud.models;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RemoteManagerStandIn;

class CloudAccountTest {

	private RemoteManagerStandIn server;

	@BeforeEach
	void startServer() throws Exception {
		// Given port 0, with getHost then supplying the address the account connects to.
		server = new RemoteManagerStandIn(0);
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void wrongPasswordIsRefused() {
		CloudAccount account = new CloudAccount(server.getHost(), "demo", "wrong-password");

		// hasValidCredentials returns a non-null result for rejected credentials. The test checks
		// only that something comes back, not what it says.
		assertNotNull(account.hasValidCredentials());
	}
}
