/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): the connection to the server that
 * offers cellular modem firmware files (the type XBeeAddon.getFtpConnectionManager() returns). The server is the
 * folder URL named by the system property "xctung.modem.server" (ftp:// or http(s)://, read with java.net.URL);
 * without it there is no server and nothing is listed.
 */
package com.pelviza.xctung.xbee.models;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

public class FtpConnectionManager {

	public static final String SERVER_PROPERTY = "xctung.modem.server";

	private static final Pattern HREF = Pattern.compile("href=\"([^\"?]+)\"", Pattern.CASE_INSENSITIVE);

	private volatile List<String> fileNames;

	/**
	 * Connects to the configured server and lists its files. Does nothing when no server is configured.
	 * 
	 * @param connection Unused; the server always comes from the system property.
	 * @throws IOException if the server cannot be listed.
	 */
	public void initDefaultConnection(Object connection) throws IOException {
		String server = getServer();
		if (server == null)
			return;
		String listing;
		try (InputStream in = new URL(server).openStream()) {
			listing = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> names = new ArrayList<>();
		Matcher matcher = HREF.matcher(listing);
		if (listing.contains("<")) {
			while (matcher.find())
				names.add(matcher.group(1).substring(matcher.group(1).lastIndexOf('/') + 1));
		} else {
			for (String line : listing.split("\\R")) {
				String[] parts = line.trim().split("\\s+");
				if (!parts[parts.length - 1].isEmpty())
					names.add(parts[parts.length - 1]);
			}
		}
		names.removeIf(String::isEmpty);
		fileNames = names;
	}

	/**
	 * Returns the server URL used for the firmware's modem files, or {@code null} when none is configured.
	 */
	public String getSavedConnection(XBeeFirmware firmware) {
		return getServer();
	}

	public boolean isConnectionInitialized(XBeeFirmware firmware) {
		return fileNames != null;
	}

	/**
	 * Returns the file names on the server, connecting first if needed; empty when there is no server or it cannot
	 * be reached.
	 */
	List<String> listFiles() {
		if (fileNames == null) {
			try {
				initDefaultConnection(null);
			} catch (IOException e) {
				return new ArrayList<>();
			}
		}
		return fileNames == null ? new ArrayList<>() : fileNames;
	}

	void download(String fileName, File destination) throws IOException {
		String server = getServer();
		if (server == null)
			throw new IOException("No modem firmware server configured (system property " + SERVER_PROPERTY + ").");
		destination.getParentFile().mkdirs();
		try (InputStream in = new URL(server + (server.endsWith("/") ? "" : "/") + fileName).openStream()) {
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static String getServer() {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || server.isBlank() ? null : server.trim();
	}
}
