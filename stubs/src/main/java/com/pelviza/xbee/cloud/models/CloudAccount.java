/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): a remote-manager
 * account (host, user, password). Made without a host, it talks to the host named by the system property
 * standin.cloud.host.
 */
package com.pelviza.xbee.cloud.models;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;

import java.io.IOException;

public class CloudAccount implements IAccount {

	/** System property naming the default host (host[:port]) of accounts made without one. */
	public static final String HOST_PROPERTY = "standin.cloud.host";

	private final DeviceCloudClient client;

	public CloudAccount(String user, String password) {
		this(System.getProperty(HOST_PROPERTY), user, password);
	}

	public CloudAccount(String host, String user, String password) {
		this.client = new DeviceCloudClient(host, user, password);
	}

	public DeviceCloudClient getClient() {
		return client;
	}

	public String getHost() {
		return client.getHost();
	}

	@Override
	public AccountType getType() {
		return AccountType.DRM;
	}

	@Override
	public String getUser() {
		return client.getUsername();
	}

	@Override
	public String hasValidCredentials() {
		return checkCredentials(client);
	}

	static String checkCredentials(DeviceCloudClient client) {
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
		if (!(obj instanceof CloudAccount))
			return false;
		String user = getUser();
		return user != null && user.equalsIgnoreCase(((CloudAccount) obj).getUser());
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
