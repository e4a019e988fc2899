/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): a remote-manager
 * account (host, user, password). Made without a host, it talks to the host named by the system property
 * standin.cloud.host.
 */
package com.pelviza.xbee.cloud.models;

public class CloudAccount extends ServerAccount {

	/** System property naming the default host (host[:port]) of accounts made without one. */
	public static final String HOST_PROPERTY = "standin.cloud.host";

	public CloudAccount(String user, String password) {
		this(System.getProperty(HOST_PROPERTY), user, password);
	}

	public CloudAccount(String host, String user, String password) {
		super(host, user, password);
	}

	public String getHost() {
		return getClient().getHost();
	}

	@Override
	public AccountType getType() {
		return AccountType.DRM;
	}
}
