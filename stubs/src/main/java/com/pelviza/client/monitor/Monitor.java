/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): a push monitor on one
 * topic. connect() registers it on the server (POST /ws/monitors) and long-polls its events
 * (GET /ws/monitors/<id>?wait=ms, a JSON array) on its own thread, handing each to the listeners
 * registered for its resource type; disconnect() deletes it. Event types: "cli_write" (payload in
 * base64), "cli_terminate" (hint), "device" (action added/updated/deleted and the device as JSON,
 * delivered as a gson JsonObject).
 */
package com.pelviza.client.monitor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.client.BadStatusException;
import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.CliTerminateEventResource;
import com.pelviza.client.resource.CliWriteEventResource;
import com.pelviza.client.resource.PushMessage;
import com.pelviza.edpsim.ConnectionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Monitor {

	private static final int POLL_WAIT_MS = 20000;

	private final DeviceCloudClient client;
	private final String topic;

	private final List<ConnectionListener<Monitor>> connectionListeners = new CopyOnWriteArrayList<>();
	private final List<Object[]> pushListeners = new CopyOnWriteArrayList<>();

	private volatile String monitorId;
	private volatile boolean running;
	private boolean disconnectNotified;

	Monitor(DeviceCloudClient client, String topic) {
		this.client = client;
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public void addMonitorConnectionListener(ConnectionListener<Monitor> listener) {
		connectionListeners.add(listener);
	}

	public <T> void registerListener(PushMessageListener<T> listener, Class<T> resourceType) {
		pushListeners.add(new Object[] {listener, resourceType});
	}

	/**
	 * Registers the monitor on the server and starts receiving its events. The connection listeners
	 * are called on the monitor's thread before the first event.
	 */
	public void connect() throws IOException {
		JsonObject request = new JsonObject();
		request.addProperty("topic", topic);
		try {
			String answer = client.requestText("POST", "/ws/monitors", request.toString());
			monitorId = JsonParser.parseString(answer).getAsJsonObject().get("id").getAsString();
		} catch (BadStatusException e) {
			throw new IOException(e.getMessage(), e);
		}
		running = true;
		disconnectNotified = false;
		Thread thread = new Thread(this::run, "cloud-monitor-" + monitorId);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops receiving events and deletes the monitor on the server.
	 */
	public void disconnect() throws IOException {
		running = false;
		try {
			delete();
		} finally {
			notifyDisconnection();
		}
	}

	public boolean isConnected() {
		return running;
	}

	void delete() {
		String id = monitorId;
		if (id == null)
			return;
		monitorId = null;
		try {
			client.request("DELETE", "/ws/monitors/" + id, null);
		} catch (IOException | BadStatusException e) {
			// Already gone on the server.
		}
	}

	private void run() {
		for (ConnectionListener<Monitor> listener : connectionListeners)
			listener.connection(this);
		while (running) {
			String id = monitorId;
			if (id == null)
				break;
			JsonArray events;
			try {
				events = JsonParser.parseString(client.requestText("GET", "/ws/monitors/" + id + "?wait=" + POLL_WAIT_MS, null)).getAsJsonArray();
			} catch (IOException | BadStatusException | RuntimeException e) {
				if (running) {
					running = false;
					notifyDisconnection();
				}
				break;
			}
			for (JsonElement event : events) {
				if (!running)
					break;
				dispatch(event.getAsJsonObject());
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void dispatch(JsonObject event) {
		String type = event.get("type").getAsString();
		String session = event.has("session") ? event.get("session").getAsString() : null;
		Object resource;
		switch (type) {
		case "cli_write":
			resource = new CliWriteEventResource(session, Base64.getDecoder().decode(event.get("payload").getAsString()));
			break;
		case "cli_terminate":
			resource = new CliTerminateEventResource(session, event.has("hint") ? event.get("hint").getAsString() : "");
			break;
		default:
			resource = event;
			break;
		}
		List<Object[]> targets = new ArrayList<>(pushListeners);
		for (Object[] entry : targets) {
			if (((Class<?>) entry[1]).isInstance(resource))
				((PushMessageListener) entry[0]).messageReceived(new PushMessage(topic, resource));
		}
	}

	private void notifyDisconnection() {
		synchronized (this) {
			if (disconnectNotified)
				return;
			disconnectNotified = true;
		}
		for (ConnectionListener<Monitor> listener : connectionListeners)
			listener.disconnection(this);
	}
}
