/*
 * Opens password-authenticated JSch SSH sessions to a device address and port. The session checks
 * host keys against the user's known_hosts file. MyUserInfo turns JSch's yes/no prompts, such as
 * accepting an unknown host key, into an application question dialog, and declines every other
 * prompt. Missing credentials, and connect failures whose message reports an auth failure or
 * cancel, are thrown as CredentialsException; other connect errors propagate unchanged.
 */
package com.pelviza.xstudio.app.utils;

import com.pelviza.xctung.firmware.utils.InetFormatter;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.Credentials;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Properties;

public class SSHUtils {

	/**
	 * Constants
	 */
	public static final String KNOWN_HOSTS_FILE = System.getProperty("user.home") + File.separator + ".ssh" +
			File.separator + "known_hosts";

	/**
	 * Error messages
	 */
	public static final String ERROR_AUTH_FAIL = "auth fail";
	/**
	 * Lower-case fragments matched against the lower-cased JSchException message, so the
	 * comparison ignores case.
	 */
	public static final String ERROR_AUTH_CANCEL = "auth cancel";
	public static final String ERROR_TIMEOUT_SOCKET = "timeout: socket is not established";
	public static final String ERROR_CONNECTION_TIMEOUT = "connection timed out: connect";
	public static final String ERROR_NETWORK_UNREACHABLE = "network is unreachable: connect";

	/**
	 * Class to provide an "interactive" user impersonator for establishing the connection.
	 *
	 */
	public static class MyUserInfo implements UserInfo, UIKeyboardInteractive{
		@Override
		public String getPassword() { return null; }
		@Override
		public boolean promptYesNo(String str) {
			// The dialog answer decides whether JSch proceeds, for example when accepting a host
			// key not yet in known_hosts.
			return XBeeAddon.openQuestion(XStudioAddon.getBundle().getString("console.ssh_connection"), str);
		}
		@Override
		public String getPassphrase() { return null; }
		@Override
		public boolean promptPassphrase(String message) { return false; }
		@Override
		public boolean promptPassword(String message) { return false; }
		@Override
		public void showMessage(String message) { }

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			return null;
		}
	}

	/**
	 * Opens a new SSH connection session with the given inet address and port.
	 * @param inetAddress InetAddress of the device.
	 * @param port Port.
	 * @param credentials Credentials for authentication.
	 * @return Session SSH session object.
	 * @throws JSchException
	 * @throws Credentials.CredentialsException On invalid credentials
	 */
	public static Session connectSession(InetAddress inetAddress, int port, Credentials credentials) throws JSchException, Credentials.CredentialsException {
		String deviceAddress = InetFormatter.fromInetAddress(inetAddress);

		// Rejects missing credentials before any network access, using the same message as an
		// authentication failure.
		if (credentials == null || credentials.getUsername() == null)
			throw new Credentials.CredentialsException(MessageFormat.format(
					XStudioAddon.getBundle().getString("discovery.error.authentication.error.maximum"),
					deviceAddress + ":" + port));

		String user = credentials != null ? credentials.getUsername() : "";
		String password = credentials != null ? credentials.getPassword() : null;

		JSch jsch = new JSch();
		// Host keys are checked against this file; unknown keys reach promptYesNo in MyUserInfo.
		jsch.setKnownHosts(KNOWN_HOSTS_FILE);
		Session session = jsch.getSession(user, deviceAddress, port);
		session.setPassword(password);
		// Enable zlib compression client-to-server (c2s) and server-to-client (s2c)
		Properties config = new Properties();
		// Offering "zlib,none" asks for zlib but falls back to no compression when the server
		// lacks it.
		config.put("compression.s2c", "zlib,none");
		config.put("compression.c2s", "zlib,none");
		session.setConfig(config);
		session.setUserInfo(new MyUserInfo());
		try {
			// Connecting waits at most 5000 ms; the socket read timeout is then set to 0 (none),
			// so an idle open session is not broken by reads timing out.
			session.connect(5000);
			session.setTimeout(0);
		} catch (JSchException e) {
			String errorMessage = e.getMessage().toLowerCase();
			// Auth failures become CredentialsException naming user@host:port, with the original
			// exception as cause.
			if (errorMessage.contains(ERROR_AUTH_FAIL) || errorMessage.contains(ERROR_AUTH_CANCEL))
				throw new Credentials.CredentialsException(MessageFormat.format(
						XStudioAddon.getBundle().getString("discovery.error.authentication.error.maximum"),
						user + "@" + deviceAddress + ":" + port), e);
			// Other failures, such as timeouts or unreachable networks, reach the caller as the
			// original JSchException.
			throw e;
		}
		return session;
	}
}
