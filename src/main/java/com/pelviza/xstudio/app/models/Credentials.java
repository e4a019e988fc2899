package com.pelviza.xstudio.app.models;

/**
 * User name and password used to log in a device (for example, the SSH session of a gateway).
 * A {@code null} value means that value is not set.
 */
public class Credentials {

	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * @return The user name, {@code null} if not set.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return The password, {@code null} if not set.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Thrown when the credentials are not valid: the authentication failed or it was cancelled.
	 */
	public static class CredentialsException extends Exception {

		private static final long serialVersionUID = 1L;

		public CredentialsException(String message) {
			super(message);
		}

		public CredentialsException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
