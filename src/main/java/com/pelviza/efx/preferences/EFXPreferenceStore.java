package com.pelviza.efx.preferences;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.service.prefs.Preferences;

/**
 *<p>
 * This class represents a secure preference store backed by a settings file in the install location.
 *</p>  
 */
public class EFXPreferenceStore {
	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------

	// Default store values
	private static final boolean DEF_BOOLEAN_VALUE = true;
	private static final double DEF_DOUBLE_VALUE = 0d;
	private static final float DEF_FLOAT_VALUE = 0.0f;
	private static final int DEF_INT_VALUE = 0;
	private static final long DEF_LONG_VALUE = 0;
	private static final String DEF_STRING_VALUE = "";
	
	private static final String SETTINGS_FOLDER = "settings";
	private static final String SETTINGS_FILE = "app.settings";
	/**
	 * Password-protected and unprotected stores use different files, so they never read each
	 * other's data.
	 */
	private static final String SETTINGS_FILE_SECURE = "app_secure.settings";
	
	private static final String PROPERTY_OS_NAME = "os.name";
	private static final String PLATFORM_LINUX = "linux";
	
	/**
	 * Substring looked for in StorageException messages to tell a wrong password apart from other
	 * read failures.
	 */
	private static final String BAD_KEY_PATTERN = "bad key is used";

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	// Secure preference store object used to save secure preferences.
	private ISecurePreferences persistentPreferences;
	// Preference object used to save/get the default preferences.
	private Preferences defaultPreferences;
	
	// Indicates if a bad key is used to get preferences.
	boolean badKey = false;

	//------------------------------------------------------------------------------------------------
	//--------------- public methods															--------------
	//------------------------------------------------------------------------------------------------
	/**
	 * Creates a new secure preference store for the given node.
	 * <p>When the secure store is created without passing a password, it is regarded as a 
	 * common preference store.</p>
	 * 
	 * @param node The name of the node to be created.
	 */
	public EFXPreferenceStore(String node) {
		// With a null password the store is unencrypted, but on Linux an empty password is still
		// supplied.
		this(node, null);
	}
	
	/**
	 * Creates a new secure preference store for the given node.
	 * <p>When the secure store is created without passing a password, it is regarded as a 
	 * common preference store.</p>
	 * 
	 * @param node The name of the node to be created.
	 * @param password The password to lock the secure store. If {@code null}, the secure store
	 *        is not encrypted.
	 */
	public EFXPreferenceStore(String node, String password) {
		// Get the default preferences node.
		defaultPreferences = DefaultScope.INSTANCE.getNode(node);

		// Get the secure preferences node.
		boolean isSecureStore = password != null;
		// The relative form keeps the URL scheme, so new URL below can parse it. The path form
		// from absolutePath=true has no scheme.
		String sourceURL = EFXPreferenceStore.getPreferencesFilePath(isSecureStore, false);
		HashMap<String, Object> modulesParams = null;
		if (isSecureStore) {
			// Secure store is used, password needs to be set.
			modulesParams = new HashMap<String, Object>(1);
			// This option key supplies the store's password up front as a PBEKeySpec. Values are
			// then encrypted with it instead of a password from another provider.
			modulesParams.put("org.eclipse.equinox.security.storage.defaultPassword", //$NON-NLS-1$
					new PBEKeySpec(password.toCharArray()));
		}  else if (isLinux()) {
			// Without a password, on Linux an empty password needs to be set.
			modulesParams = new HashMap<String, Object>(1);
			// On other platforms without a password, modulesParams stays null and the storage
			// chooses its own password handling.
			modulesParams.put("org.eclipse.equinox.security.storage.defaultPassword", //$NON-NLS-1$
					new PBEKeySpec(DEF_STRING_VALUE.toCharArray()));
		}

		// Both a malformed URL and a failed open land here. The node then comes from the shared
		// default secure storage, not the install-location file, and the password in modulesParams
		// is not applied.
		try {
			// Get the secure store/persistent preferences.
			persistentPreferences = SecurePreferencesFactory.open(new URL(sourceURL), modulesParams).node(node);
		} catch (IOException e) {
			e.printStackTrace();
			// The secure store could not be opened, use the default store.
			persistentPreferences = SecurePreferencesFactory.getDefault().node(node);
		}
	}

	/**
	 * Sets the default value for a given key as boolean.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, boolean value) {
		// Defaults go to the default scope, which this class never flushes. They must be set again
		// on every run before reading.
		defaultPreferences.putBoolean(key, value);
	}

	/**
	 * Sets the default value for a given key as double.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, double value) {
		defaultPreferences.putDouble(key, value);
	}

	/**
	 * Sets the default value for a given key as float.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, float value) {
		defaultPreferences.putFloat(key, value);
	}

	/**
	 * Sets the default value for a given key as integer.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, int value) {
		defaultPreferences.putInt(key, value);
	}

	/**
	 * Sets the default value for a given key as long.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, long value) {
		defaultPreferences.putLong(key, value);
	}

	/**
	 * Sets the default value for a given key as string.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDefault(String key, String value) {
		defaultPreferences.put(key, value);
	}

	/**
	 * Returns the boolean default value for the given key, or {@code true} if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A boolean value for the key, or {@code true} if none is found.
	 */
	public boolean getDefaultBoolean(String key) {
		// An unset boolean with no default reads as true, while the numeric getters fall back to
		// 0.
		return defaultPreferences.getBoolean(key, DEF_BOOLEAN_VALUE);
	}

	/**
	 * Returns the double default value for the given key, or {@code 0.0d} if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A double value for the key, or {@code 0.0d} if none is found.
	 */
	public double getDefaultDouble(String key) {
		return defaultPreferences.getDouble(key, DEF_DOUBLE_VALUE);
	}

	/**
	 * Returns the float default value for the given key, or {@code 0.0f} if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A float value for the key, or {@code 0.0f} if none is found.
	 */
	public float getDefaultFloat(String key) {
		return defaultPreferences.getFloat(key, DEF_FLOAT_VALUE);
	}

	/**
	 * Returns the integer default value for the given key, or {@code 0} if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return An integer value for the key, or {@code 0} if none is found.
	 */
	public int getDefaultInt(String key) {
		return defaultPreferences.getInt(key, DEF_INT_VALUE);
	}

	/**
	 * Returns the long default value for the given key, or {@code 0l} if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A long value for the key, or {@code 0l} if none is found.
	 */
	public long getDefaultLong(String key) {
		return defaultPreferences.getLong(key, DEF_LONG_VALUE);
	}

	/**
	 * Returns the string default value for the given key, or an empty string if no value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A string value for the key, or and empty string if none is found.
	 */
	public String getDefaultString(String key) {
		return defaultPreferences.get(key, DEF_STRING_VALUE);
	}

	/**
	 * Sets the value for a given key as boolean.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setBoolean(String key, boolean value) {
		// Passing true asks for the value to be encrypted. A StorageException is only printed, so
		// the caller cannot tell that nothing was stored. The other setters follow the same
		// pattern.
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.putBoolean(key, value, true);
			// Flushing after every put writes each value to disk at once. A flush IOException is
			// swallowed in save.
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the value for a given key as double.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setDouble(String key, double value) {
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.putDouble(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the value for a given key as float.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setFloat(String key, float value) {
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.putFloat(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the value for a given key as integer.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setInt(String key, int value) {
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.putInt(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the value for a given key as long.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setLong(String key, long value) {
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.putLong(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the value for a given key as string.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @param value The value associated with the key.
	 */
	public void setString(String key, String value) {
		try {
			// Encrypt if available, otherwise the preference will be stored in plain text.
			persistentPreferences.put(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the boolean value for the given key, or the default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A boolean value for the key, or the default value if none is found.
	 */
	public boolean getBoolean(String key) {
		// The flag is reset on every get call, so badPasswordUsed reports only the most recent
		// read.
		badKey = false;
		// Keys absent from the persistent node skip decryption and go straight to the default
		// node. Any StorageException also falls back to the default node, never to a partly read
		// value.
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getBoolean(key, DEF_BOOLEAN_VALUE);
			} catch (StorageException e) {
				// A wrong password is recognised only by this text in the exception message. Other
				// storage errors leave badKey false.
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultBoolean(key);
	}

	/**
	 * Returns the double value for the given key, or {@code 0d} default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A double value for the key, or {@code 0d} if none is found.
	 */
	public double getDouble(String key) {
		badKey = false;
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getDouble(key, DEF_DOUBLE_VALUE);
			} catch (StorageException e) {
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultDouble(key);
	}

	/**
	 * Returns the float value for the given key, or {@code 0.0f} default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A float value for the key, or {@code 0.0f} if none is found.
	 */
	public float getFloat(String key) {
		badKey = false;
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getFloat(key, DEF_FLOAT_VALUE);
			} catch (StorageException e) {
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultFloat(key);
	}

	/**
	 * Returns the integer value for the given key, or {@code 0} default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return An integer value for the key, or {@code 0} if none is found.
	 */
	public int getInt(String key) {
		badKey = false;
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getInt(key, DEF_INT_VALUE);
			} catch (StorageException e) {
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultInt(key);
	}

	/**
	 * Returns the long value for the given key, or {@code 0l} default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A long value for the key, or {@code 0l} if none is found.
	 */
	public long getLong(String key) {
		badKey = false;
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getLong(key, DEF_LONG_VALUE);
			} catch (StorageException e) {
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultLong(key);
	}

	/**
	 * Returns the string value for the given key, or an empty string default value if no
	 * value found.
	 * 
	 * @param key The key identifying the preference in this node.
	 * @return A string value for the key, or and empty string if none is found.
	 */
	public String getString(String key) {
		badKey = false;
		if (this.preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.get(key, DEF_STRING_VALUE);
			} catch (StorageException e) {
				if (e.getMessage().contains(BAD_KEY_PATTERN)) 
					badKey = true;
				e.printStackTrace();
			}
		}
		return getDefaultString(key);
	}
	
	/**
	 * True only if the last get call failed decrypting with a message containing BAD_KEY_PATTERN.
	 * Any later get call clears it.
	 */
	public boolean badPasswordUsed(){
		return badKey;
		
	}
	
	/**
	 * clear all persistent preferences.
	 * 
	 */
	public void clearAllSettings() {
		// The cleared node is flushed to the file at once.
		persistentPreferences.clear();
		save(persistentPreferences);
	}

	//------------------------------------------------------------------------------------------------
	//--------------- private methods															--------------
	//------------------------------------------------------------------------------------------------
	public static String getPreferencesFilePath(boolean isSecure, boolean absolutePath){
		// For an install URL "file:/opt/app" on Linux, absolutePath=false gives
		// "file:/opt/app/settings/app_secure.settings" and true gives
		// "/opt/app/settings/app_secure.settings".
		return (absolutePath ? Platform.getInstallLocation().getURL().getPath() : 
			Platform.getInstallLocation().getURL().toString()) + File.separator+
			SETTINGS_FOLDER + File.separator +	(isSecure ? SETTINGS_FILE_SECURE : SETTINGS_FILE);
	}

	/* 
	 * Returns if the given key is stored in the given store.
	 */
	private boolean preferenceExists(String key, ISecurePreferences securePreference) {
		// Linear, case-sensitive scan of the node's keys. It lets missing keys fall back to
		// defaults without attempting decryption.
		for(String comparisonKey : securePreference.keys())
			if(comparisonKey.equals(key))
				return true;
		return false;
	}
	
	/* 
	 * Attempts to save and encrypt the preferences to the file system.
	 */
	private void save(ISecurePreferences securePreferences) {
		try {
			securePreferences.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isLinux() {
		// Case-insensitive substring match, so an os.name of "Linux" matches.
		return System.getProperty(PROPERTY_OS_NAME).toLowerCase().indexOf(PLATFORM_LINUX) != -1;
	}
}
