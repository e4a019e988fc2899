/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): prepares the CLI session
 * requests of an account's client.
 */
package com.pelviza.client.sci;

import com.pelviza.client.DeviceCloudClient;

public class SciClient {

	private final DeviceCloudClient client;

	public SciClient(DeviceCloudClient client) {
		this.client = client;
	}

	public CliRequest prepareCliRequest(CliRequest request) {
		return request.prepare(client);
	}
}
