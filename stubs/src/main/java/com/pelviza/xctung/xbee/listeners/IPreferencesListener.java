/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): how the library reads and writes
 * the program's preferences for firmware updates.
 */
package com.pelviza.xctung.xbee.listeners;

public interface IPreferencesListener {

	int getModemFWUpdateTimeoutPreference();

	int getDefaultModemFWUpdateTimeoutPreference();

	void setModemFWUpdateTimeoutPreference(int timeout);

	int getRemoteFWUpdateTimeoutPreference();

	int getDefaultRemoteFWUpdateTimeoutPreference();

	void setRemoteFWUpdateTimeoutPreference(int timeout);

	int getModemInitTimePreference();

	int getDefaultModemInitPreference();

	void setModemInitTimePreference(int time);

	int getModemUsbDriversTimeout();

	void setModemUsbDriversTimeout(int timeout);

	boolean getShowWarningModemFWUpdatePreference();

	boolean getDefaultShowWarningModemFWUpdatePreference();

	void setShowWarningModemFWUpdatePreference(boolean show);

	boolean getXBeeAutoResetPreference();
}
