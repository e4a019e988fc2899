// Host stand-in for equinox secure storage (org.eclipse.equinox.security, not served): the storage error.
// A value read with another password than it was written with gives DECRYPTION_ERROR with a message
// containing "bad key is used" (the text EFXPreferenceStore looks for).
package org.eclipse.equinox.security.storage;

public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int INTERNAL_ERROR = 0;
	public static final int NO_SECURE_MODULE = 1;
	public static final int ENCRYPTION_ERROR = 2;
	public static final int DECRYPTION_ERROR = 3;
	public static final int NO_PASSWORD = 4;

	private final int errorCode;

	public StorageException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public StorageException(int errorCode, Throwable cause) {
		super(cause.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
