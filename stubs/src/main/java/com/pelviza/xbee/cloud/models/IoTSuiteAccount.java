/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): an IoT-suite
 * account (host, user, password), checked against its host like a remote-manager account.
 */
package com.pelviza.xbee.cloud.models;

public class IoTSuiteAccount extends ServerAccount {

	public IoTSuiteAccount(String host, String user, String password) {
		super(host, user, password);
	}

	@Override
	public AccountType getType() {
		return AccountType.IOT_SUITE;
	}
}
