/*
 * Replacement for the absent remote-manager client library (com.pelviza.client): the HTTP client of one
 * account. Every request goes to http://<host>/ws/... with the account's user and password (basic
 * authentication), through the JDK's java.net.http client. The server stand-in is
 * standin.RemoteManagerStandIn.
 */
package com.pelviza.client;

import com.pelviza.client.monitor.MonitorClient;
import com.pelviza.client.sci.SciClient;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceCloudClient {

	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

	private final String host;
	private final String username;
	private final String password;

	private ExecutorService executor;
	private HttpClient httpClient;

	private final SciClient sciClient;
	private final MonitorClient monitorClient;

	public DeviceCloudClient(String host, String username, String password) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.sciClient = new SciClient(this);
		this.monitorClient = new MonitorClient(this);
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public SciClient getSciClient() {
		return sciClient;
	}

	public MonitorClient getMonitorClient() {
		return monitorClient;
	}

	/**
	 * Stops the client: its monitors are deleted and its HTTP threads end.
	 */
	public void shutdown() {
		monitorClient.deleteAll();
		synchronized (this) {
			if (executor != null)
				executor.shutdownNow();
			httpClient = null;
		}
	}

	/** The HTTP client, made on first use so accounts that are only listed start no threads. */
	private synchronized HttpClient httpClient() {
		if (httpClient == null) {
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "cloud-http");
				t.setDaemon(true);
				return t;
			});
			httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).executor(executor).build();
		}
		return httpClient;
	}

	/**
	 * Sends a request to the server.
	 *
	 * @param method HTTP method.
	 * @param path Path below the host, starting with "/ws/", query included.
	 * @param body Body to send, or null.
	 *
	 * @return The body of the answer.
	 *
	 * @throws IOException if the server cannot be reached.
	 * @throws BadStatusException if the server answers with a status other than 2xx.
	 */
	public byte[] request(String method, String path, byte[] body) throws IOException, BadStatusException {
		if (host == null || host.trim().isEmpty())
			throw new IOException("No remote-manager host set (system property standin.cloud.host).");
		String base = host.trim().contains("://") ? host.trim() : "http://" + host.trim();
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(REQUEST_TIMEOUT)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(username + ":" + password).getBytes(StandardCharsets.UTF_8)))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> response;
		try {
			response = httpClient().send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Request interrupted.", e);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid remote-manager host: " + host, e);
		}
		if (response.statusCode() / 100 != 2) {
			String text = new String(response.body(), StandardCharsets.UTF_8).trim();
			throw new BadStatusException(response.statusCode(), text.isEmpty() ? "HTTP status " + response.statusCode() : text);
		}
		return response.body();
	}

	/**
	 * Sends a request whose body and answer are UTF-8 text.
	 */
	public String requestText(String method, String path, String body) throws IOException, BadStatusException {
		return new String(request(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Encodes a query or path value.
	 */
	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
