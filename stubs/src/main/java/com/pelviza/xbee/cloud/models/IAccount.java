/*
 * Replacement for the absent radio library's remote-manager part (com.pelviza.xbee.cloud): an account on a
 * remote-management server.
 */
package com.pelviza.xbee.cloud.models;

public interface IAccount {

	AccountType getType();

	String getUser();

	/**
	 * Checks the credentials against the server.
	 *
	 * @return null when the server accepts them, otherwise the reason.
	 */
	String hasValidCredentials();
}
