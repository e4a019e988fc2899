// Host stand-in for equinox secure storage (org.eclipse.equinox.security, not served): opens the
// file-backed secure preferences. The password comes in the options under DEFAULT_PASSWORD (a
// PBEKeySpec); values put with encrypt=true are then encrypted with it (see SecureStorage).
package org.eclipse.equinox.security.storage;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.PBEKeySpec;

public final class SecurePreferencesFactory {

	/** Option key of the storage password (a PBEKeySpec). */
	public static final String DEFAULT_PASSWORD = "org.eclipse.equinox.security.storage.defaultPassword";

	// One storage a file, shared by every open of that file.
	private static final Map<File, SecureStorage> STORAGES = new HashMap<>();

	private SecurePreferencesFactory() {
	}

	/**
	 * Opens the secure preferences kept in the file of the given file: URL.
	 *
	 * @param location file: URL of the storage file (created on the first flush).
	 * @param options  {@code null} or the options; DEFAULT_PASSWORD gives the password.
	 * @return The root node.
	 * @throws IOException If the location is no file or the file can't be read.
	 */
	public static ISecurePreferences open(URL location, Map<?, ?> options) throws IOException {
		if (location == null)
			return getDefault();
		if (!"file".equals(location.getProtocol()))
			throw new IOException("Secure storage must be a local file: " + location);
		File file;
		try {
			file = new File(location.toURI()).getCanonicalFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			// A file: URL built from a plain path string (spaces, doubled separators).
			file = new File(location.getPath()).getCanonicalFile();
		}
		char[] password = null;
		Object option = options == null ? null : options.get(DEFAULT_PASSWORD);
		if (option instanceof PBEKeySpec)
			password = ((PBEKeySpec) option).getPassword();
		return storageFor(file).root(password);
	}

	/**
	 * Opens the default secure preferences of the user (no password: values are kept unencrypted).
	 */
	public static ISecurePreferences getDefault() {
		File file = new File(System.getProperty("user.home"),
				".eclipse/org.eclipse.equinox.security/secure_storage");
		try {
			return storageFor(file.getCanonicalFile()).root(null);
		} catch (IOException e) {
			return null;
		}
	}

	private static synchronized SecureStorage storageFor(File file) throws IOException {
		SecureStorage storage = STORAGES.get(file);
		if (storage == null || storage.isChangedOnDisk()) {
			storage = new SecureStorage(file);
			STORAGES.put(file, storage);
		}
		return storage;
	}
}
