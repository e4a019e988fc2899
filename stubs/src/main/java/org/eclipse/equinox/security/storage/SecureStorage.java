// Host stand-in for equinox secure storage (not served): the storage file behind SecurePreferencesFactory.
// A properties file: "salt" plus one entry a value, keyed "<node path>\t<key>". An encrypted value is
// "E:" + Base64(iv | AES-GCM ciphertext) with a key derived from the password (PBKDF2, file salt);
// a plain value is "P:" + text. A wrong password fails the GCM check -> StorageException "bad key is used".
package org.eclipse.equinox.security.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class SecureStorage {

	static final String BAD_KEY_MESSAGE = "Decryption failed: bad key is used";

	private static final String SALT = "salt";
	private static final String SEPARATOR = "\t";
	private static final String ENCRYPTED = "E:";
	private static final String PLAIN = "P:";
	private static final int ITERATIONS = 10000;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File file;
	private final Properties entries = new Properties();
	private final byte[] salt;
	private long loadedModified;

	SecureStorage(File file) throws IOException {
		this.file = file;
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				entries.load(in);
			}
		}
		String savedSalt = entries.getProperty(SALT);
		if (savedSalt != null) {
			salt = Base64.getDecoder().decode(savedSalt);
		} else {
			salt = new byte[16];
			RANDOM.nextBytes(salt);
			entries.setProperty(SALT, Base64.getEncoder().encodeToString(salt));
		}
		loadedModified = file.lastModified();
	}

	boolean isChangedOnDisk() {
		return file.lastModified() != loadedModified;
	}

	ISecurePreferences root(char[] password) {
		return new Node(this, "/", password == null ? null : deriveKey(password));
	}

	private SecretKeySpec deriveKey(char[] password) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
			return new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized String[] keys(String path) {
		List<String> keys = new ArrayList<>();
		String prefix = path + SEPARATOR;
		for (String name : entries.stringPropertyNames()) {
			if (name.startsWith(prefix))
				keys.add(name.substring(prefix.length()));
		}
		return keys.toArray(new String[0]);
	}

	synchronized void put(String path, String key, String value, SecretKeySpec secret, boolean encrypt)
			throws StorageException {
		String name = path + SEPARATOR + key;
		if (value == null) {
			entries.remove(name);
			return;
		}
		// When encryption is asked for but no password was given, this stub keeps the value as
		// plain text. Equinox instead obtains a password from its password provider modules and
		// throws a StorageException when it cannot get one, so it does not store such a value
		// unencrypted.
		if (!encrypt || secret == null) {
			entries.setProperty(name, PLAIN + value);
			return;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] stored = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
			entries.setProperty(name, ENCRYPTED + Base64.getEncoder().encodeToString(stored));
		} catch (GeneralSecurityException e) {
			throw new StorageException(StorageException.ENCRYPTION_ERROR, e);
		}
	}

	synchronized String get(String path, String key, SecretKeySpec secret) throws StorageException {
		String stored = entries.getProperty(path + SEPARATOR + key);
		if (stored == null)
			return null;
		if (stored.startsWith(PLAIN))
			return stored.substring(PLAIN.length());
		// Without a password key, reading an encrypted value fails here at once with NO_PASSWORD.
		// Equinox would first ask its password provider modules for a password before giving up.
		if (secret == null)
			throw new StorageException(StorageException.NO_PASSWORD, "No password given to decrypt " + key);
		try {
			byte[] data = Base64.getDecoder().decode(stored.substring(ENCRYPTED.length()));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (AEADBadTagException e) {
			throw new StorageException(StorageException.DECRYPTION_ERROR, BAD_KEY_MESSAGE);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new StorageException(StorageException.DECRYPTION_ERROR, e);
		}
	}

	synchronized void remove(String path, String key) {
		entries.remove(path + SEPARATOR + key);
	}

	synchronized void flush() throws IOException {
		File parent = file.getParentFile();
		if (parent != null)
			Files.createDirectories(parent.toPath());
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			entries.store(out, "Secure storage");
		}
		loadedModified = file.lastModified();
	}

	/**
	 * A node of the tree, opened with the key of one password (or none).
	 */
	private static final class Node implements ISecurePreferences {
		private final SecureStorage storage;
		private final String path;
		private final SecretKeySpec secret;

		Node(SecureStorage storage, String path, SecretKeySpec secret) {
			this.storage = storage;
			this.path = path;
			this.secret = secret;
		}

		@Override
		public ISecurePreferences node(String pathName) {
			String child = pathName.startsWith("/") ? pathName : (path.endsWith("/") ? path : path + "/") + pathName;
			return new Node(storage, child, secret);
		}

		@Override
		public String absolutePath() {
			return path;
		}

		@Override
		public String[] keys() {
			return storage.keys(path);
		}

		@Override
		public void put(String key, String value, boolean encrypt) throws StorageException {
			storage.put(path, key, value, secret, encrypt);
		}

		@Override
		public String get(String key, String def) throws StorageException {
			String value = storage.get(path, key, secret);
			return value == null ? def : value;
		}

		@Override
		public void putBoolean(String key, boolean value, boolean encrypt) throws StorageException {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public boolean getBoolean(String key, boolean def) throws StorageException {
			String value = get(key, null);
			return value == null ? def : Boolean.parseBoolean(value);
		}

		@Override
		public void putInt(String key, int value, boolean encrypt) throws StorageException {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public int getInt(String key, int def) throws StorageException {
			String value = get(key, null);
			try {
				return value == null ? def : Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putLong(String key, long value, boolean encrypt) throws StorageException {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public long getLong(String key, long def) throws StorageException {
			String value = get(key, null);
			try {
				return value == null ? def : Long.parseLong(value);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putFloat(String key, float value, boolean encrypt) throws StorageException {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public float getFloat(String key, float def) throws StorageException {
			String value = get(key, null);
			try {
				return value == null ? def : Float.parseFloat(value);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putDouble(String key, double value, boolean encrypt) throws StorageException {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public double getDouble(String key, double def) throws StorageException {
			String value = get(key, null);
			try {
				return value == null ? def : Double.parseDouble(value);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void remove(String key) {
			storage.remove(path, key);
		}

		@Override
		public void clear() {
			for (String key : keys())
				storage.remove(path, key);
		}

		@Override
		public void flush() throws IOException {
			storage.flush();
		}
	}
}
