/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): common part of the
 * remote-manager and IoT-suite accounts: a client for the account's host, user and password, the credentials check
 * against that host, and equality by user name (case-insensitive) among accounts of the same kind.
 */
package com.pelviza.xbee.cloud.models;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;

import java.io.IOException;

public abstract class ServerAccount implements IAccount {

	private final DeviceCloudClient client;

	ServerAccount(String host, String user, String password) {
		this.client = new DeviceCloudClient(host, user, password);
	}

	public DeviceCloudClient getClient() {
		return client;
	}

	@Override
	public String getUser() {
		return client.getUsername();
	}

	@Override
	public String hasValidCredentials() {
		try {
			client.request("GET", "/ws/user", null);
			return null;
		} catch (BadStatusException e) {
			if (e.getStatusCode() == 401)
				return "Invalid user name or password.";
			return e.getMessage();
		} catch (IOException e) {
			return String.format("Cannot reach the server %s: %s", client.getHost(), e.getMessage());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!getClass().isInstance(obj))
			return false;
		String user = getUser();
		return user != null && user.equalsIgnoreCase(((ServerAccount) obj).getUser());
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
