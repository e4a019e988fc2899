/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): an IoT-suite
 * account (host, user, password), checked against its host like a remote-manager account.
 */
package com.pelviza.xbee.cloud.models;

import com.pelviza.client.DeviceCloudClient;

public class IoTSuiteAccount implements IAccount {

	private final DeviceCloudClient client;

	public IoTSuiteAccount(String host, String user, String password) {
		this.client = new DeviceCloudClient(host, user, password);
	}

	public DeviceCloudClient getClient() {
		return client;
	}

	@Override
	public AccountType getType() {
		return AccountType.IOT_SUITE;
	}

	@Override
	public String getUser() {
		return client.getUsername();
	}

	@Override
	public String hasValidCredentials() {
		return CloudAccount.checkCredentials(client);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IoTSuiteAccount))
			return false;
		String user = getUser();
		return user != null && user.equalsIgnoreCase(((IoTSuiteAccount) obj).getUser());
	}

	@Override
	public int hashCode() {
		return getUser() == null ? 0 : getUser().toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return getUser();
	}
}
