// Host stand-in for equinox secure storage (org.eclipse.equinox.security, not served): a node of the
// secure preferences tree. Implemented by the file-backed SecureStorage of this package.
package org.eclipse.equinox.security.storage;

import java.io.IOException;

public interface ISecurePreferences {

	ISecurePreferences node(String pathName);

	String absolutePath();

	String[] keys();

	void put(String key, String value, boolean encrypt) throws StorageException;

	String get(String key, String def) throws StorageException;

	void putBoolean(String key, boolean value, boolean encrypt) throws StorageException;

	boolean getBoolean(String key, boolean def) throws StorageException;

	void putInt(String key, int value, boolean encrypt) throws StorageException;

	int getInt(String key, int def) throws StorageException;

	void putLong(String key, long value, boolean encrypt) throws StorageException;

	long getLong(String key, long def) throws StorageException;

	void putFloat(String key, float value, boolean encrypt) throws StorageException;

	float getFloat(String key, float def) throws StorageException;

	void putDouble(String key, double value, boolean encrypt) throws StorageException;

	double getDouble(String key, double def) throws StorageException;

	void remove(String key);

	/** Removes every key of this node. */
	void clear();

	/** Writes the whole storage to its file. */
	void flush() throws IOException;
}
