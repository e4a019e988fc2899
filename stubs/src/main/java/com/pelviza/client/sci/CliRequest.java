/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): a request on a device's
 * CLI session (initialize, start, write, terminate), sent as POST /ws/cli/<device id>?op=...; a write
 * carries its data as the body. Prepared by SciClient, run by execute.
 */
package com.pelviza.client.sci;

import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.commons.DeviceID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CliRequest {

	private static final Pattern ERROR = Pattern.compile(".*<error(?: id=\"(.*?)\")?>(?:<desc>)?(.*?)(?:</desc>)?(?:<hint>.*?</hint>)?</error>.*", Pattern.DOTALL);

	private final String operation;
	private final String sessionId;
	private final String query;
	private final String data;

	private DeviceCloudClient client;

	private CliRequest(String operation, String sessionId, String query, String data) {
		this.operation = operation;
		this.sessionId = sessionId;
		this.query = query;
		this.data = data;
	}

	public static CliRequest initialize() {
		return new CliRequest("initialize", null, "", null);
	}

	public static CliRequest start(String sessionId, int timeoutSeconds) {
		return new CliRequest("start", sessionId, "&timeout=" + timeoutSeconds, null);
	}

	public static CliRequest write(String sessionId, String data, String format) {
		return new CliRequest("write", sessionId, "&format=" + DeviceCloudClient.encode(format), data);
	}

	public static CliRequest terminate(String sessionId) {
		return new CliRequest("terminate", sessionId, "", null);
	}

	CliRequest prepare(DeviceCloudClient client) {
		this.client = client;
		return this;
	}

	/**
	 * Sends the request for the given device and returns the server's reply. An error reply is returned
	 * as is for initialize (the caller reads it) and thrown for the other operations.
	 */
	public CliReply execute(DeviceID deviceId) throws DeliveryFailureException, DeviceErrorException, BadStatusException {
		if (client == null)
			throw new IllegalStateException("Request not prepared by a SciClient.");
		String path = "/ws/cli/" + DeviceCloudClient.encode(deviceId.toString()) + "?op=" + operation
				+ (sessionId != null ? "&session=" + DeviceCloudClient.encode(sessionId) : "") + query;
		String reply;
		try {
			reply = client.requestText("POST", path, data);
		} catch (IOException e) {
			throw new DeliveryFailureException("Cannot deliver the CLI request: " + e.getMessage(), e);
		}
		Matcher matcher = ERROR.matcher(reply);
		if (!operation.equals("initialize") && matcher.matches())
			throw new DeviceErrorException(matcher.group(2));
		return new CliReply(reply.trim());
	}
}
