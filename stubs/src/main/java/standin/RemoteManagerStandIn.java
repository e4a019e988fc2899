/*
 * Stand-in for the remote-management server (the service the cloud part of the program talks to); it is
 * not the real service, only a plain HTTP server on the loopback interface for the replacement client
 * library (com.pelviza.client, com.pelviza.xbee.cloud). It holds the accounts, groups and devices of a
 * small data file (resource standin/remote-manager.json, or the file named by the system property
 * standin.cloud.data), keeps in memory what clients write (names, positions, settings, files, firmware
 * version, schedules, applied profile), refuses wrong credentials with 401, and runs CLI sessions that
 * echo what they are sent. Devices do not change by themselves: a disconnected device stays so.
 *
 * Routes (basic authentication on all; JSON unless said otherwise; device routes only for the account's
 * devices, 404 otherwise; device operations answer 409 while the device is disconnected):
 *   GET  /ws/user                          the account
 *   GET  /ws/groups                        groups of the account
 *   GET  /ws/devices[?group=G...]          devices;  POST /ws/devices {"id"}  registers a device
 *   GET|PUT /ws/devices/<id>               device;  PUT changes name, latitude, longitude, smUdp
 *   GET|PUT /ws/devices/<id>/settings      GET ?at=XX...&cache=true|false;  PUT {"XX": "value"}
 *   GET|POST /ws/devices/<id>/schedule     operations waiting for the device to connect
 *   GET  /ws/devices/<id>/descriptor       settings descriptor (XML, see CloudDescriptorParser)
 *   GET|POST /ws/devices/<id>/firmware     versions offered;  POST ?version=V installs one
 *   PUT  /ws/devices/<id>/profile?name=N   applies a profile file
 *   POST /ws/devices/<id>/reboot
 *   POST /ws/devices/<id>/fs               file-system command (LS, MD, RM, MV, HASH, FORMAT, INFO) -> text
 *   GET|PUT /ws/devices/<id>/fs/file?path=P[&secure=true]   file contents
 *   POST /ws/cli/<id>?op=initialize|start|write|terminate[&session=S][&timeout=s]  -> XML reply
 *   POST /ws/monitors {"topic"}  ->  {"id"};  GET /ws/monitors/<id>?wait=ms  -> events;  DELETE
 *
 * Start: java -cp <classpath> standin.RemoteManagerStandIn [port]   (no port: a free one)
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RemoteManagerStandIn {

	/** System property naming a data file to use instead of the bundled one. */
	public static final String DATA_PROPERTY = "standin.cloud.data";

	private static final String ROOT = "/flash";
	private static final long FS_CAPACITY = 1024 * 1024;
	private static final String DEVICE_TOPIC = "DeviceCore";

	/** Failure answered to a client with an HTTP status. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static class Device {
		String account;
		JsonObject info = new JsonObject();
		Map<String, String> settings = new LinkedHashMap<>();
		TreeMap<String, byte[]> files = new TreeMap<>();
		TreeSet<String> directories = new TreeSet<>();
		TreeSet<String> secureFiles = new TreeSet<>();
		JsonArray schedule = new JsonArray();

		boolean flag(String key) {
			JsonElement e = info.get(key);
			return e != null && !e.isJsonNull() && e.getAsBoolean();
		}

		String id() {
			return info.get("id").getAsString();
		}
	}

	private static class CliSession {
		String deviceId;
		String account;
		int timeoutSeconds = 300;
		long lastActivity = System.currentTimeMillis();
		boolean started;
	}

	private static class MonitorQueue {
		String account;
		String topic;
		List<JsonObject> events = new ArrayList<>();
	}

	private final Object lock = new Object();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, List<String>> groups = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Map<String, CliSession> sessions = new HashMap<>();
	private final Map<String, MonitorQueue> monitors = new HashMap<>();
	private final List<String> firmwareVersions = new ArrayList<>();
	private JsonArray descriptor = new JsonArray();
	private int monitorCounter;

	private final int requestedPort;
	private Server server;
	private ScheduledExecutorService timer;

	/**
	 * @param port Loopback port to listen on, 0 for a free one.
	 */
	public RemoteManagerStandIn(int port) throws IOException {
		this.requestedPort = port;
		String dataFile = System.getProperty(DATA_PROPERTY);
		if (dataFile != null) {
			try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
				load(JsonParser.parseReader(reader).getAsJsonObject());
			}
		} else {
			try (InputStream in = RemoteManagerStandIn.class.getResourceAsStream("/standin/remote-manager.json")) {
				if (in == null)
					throw new IOException("Data file standin/remote-manager.json not found on the classpath.");
				load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			}
		}
	}

	private void load(JsonObject data) {
		for (JsonElement e : data.getAsJsonArray("accounts")) {
			JsonObject account = e.getAsJsonObject();
			String user = account.get("user").getAsString();
			passwords.put(user, account.get("password").getAsString());
			List<String> accountGroups = new ArrayList<>();
			if (account.has("groups"))
				for (JsonElement g : account.getAsJsonArray("groups"))
					accountGroups.add(g.getAsString());
			groups.put(user, accountGroups);
		}
		if (data.has("firmwareVersions"))
			for (JsonElement e : data.getAsJsonArray("firmwareVersions"))
				firmwareVersions.add(e.getAsString());
		if (data.has("descriptor"))
			descriptor = data.getAsJsonArray("descriptor");
		for (JsonElement e : data.getAsJsonArray("devices")) {
			JsonObject source = e.getAsJsonObject().deepCopy();
			Device device = new Device();
			device.account = source.remove("account").getAsString();
			JsonElement settings = source.remove("settings");
			if (settings != null)
				for (Map.Entry<String, JsonElement> s : settings.getAsJsonObject().entrySet())
					device.settings.put(s.getKey(), s.getValue().getAsString());
			JsonElement files = source.remove("files");
			if (files != null)
				for (Map.Entry<String, JsonElement> f : files.getAsJsonObject().entrySet()) {
					device.files.put(f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
					for (String parent = parent(f.getKey()); !parent.equals(ROOT) && parent.startsWith(ROOT); parent = parent(parent))
						device.directories.add(parent);
				}
			device.info = source;
			devices.put(device.id().toUpperCase(), device);
		}
	}

	/**
	 * Starts listening on the loopback interface.
	 *
	 * @return The port.
	 */
	public int start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort);
		connector.setHost(address.getHostString());
		connector.setPort(requestedPort);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				baseRequest.setHandled(true);
				RemoteManagerStandIn.this.handle(target, request, response);
			}
		});
		server.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "standin-cli-timeout");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(this::expireSessions, 1, 1, TimeUnit.SECONDS);
		return getPort();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * @return host:port to give clients (system property standin.cloud.host).
	 */
	public String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
	}

	public void stop() throws Exception {
		if (timer != null)
			timer.shutdownNow();
		synchronized (lock) {
			lock.notifyAll();
		}
		if (server != null)
			server.stop();
	}

	public static void main(String[] args) throws Exception {
		RemoteManagerStandIn standIn = new RemoteManagerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		standIn.start();
		System.out.println("Remote manager stand-in listening on " + standIn.getHost());
		System.out.println("Start the program with -D" + "standin.cloud.host=" + standIn.getHost());
		standIn.server.join();
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		byte[] body = request.getInputStream().readAllBytes();
		try {
			if (!target.startsWith("/ws/"))
				throw new Refusal(404, "Unknown resource " + target);
			String user = authenticate(request);
			String path = target.substring(3);
			String[] parts = path.replaceFirst("^/", "").split("/");
			String method = request.getMethod();
			Object answer;
			switch (parts[0]) {
			case "user":
				JsonObject me = new JsonObject();
				me.addProperty("user", user);
				answer = me;
				break;
			case "groups":
				answer = groupsOf(user);
				break;
			case "devices":
				answer = parts.length == 1 ? devices(user, method, request, body) : device(user, parts, method, request, body);
				break;
			case "cli":
				answer = cli(user, parts, request, body);
				break;
			case "monitors":
				answer = monitor(user, parts, method, request, body);
				break;
			default:
				throw new Refusal(404, "Unknown resource " + path);
			}
			byte[] out;
			if (answer instanceof byte[]) {
				response.setContentType("application/octet-stream");
				out = (byte[]) answer;
			} else if (answer instanceof String) {
				response.setContentType("text/plain; charset=utf-8");
				out = ((String) answer).getBytes(StandardCharsets.UTF_8);
			} else {
				response.setContentType("application/json; charset=utf-8");
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			response.setStatus(200);
			response.getOutputStream().write(out);
		} catch (Refusal r) {
			response.setStatus(r.status);
			response.setContentType("text/plain; charset=utf-8");
			response.getOutputStream().write(r.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			response.setStatus(400);
			response.setContentType("text/plain; charset=utf-8");
			response.getOutputStream().write(("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String authenticate(HttpServletRequest request) throws Refusal {
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			if (colon > 0) {
				String user = decoded.substring(0, colon);
				String password = passwords.get(user);
				if (password != null && password.equals(decoded.substring(colon + 1)))
					return user;
			}
		}
		throw new Refusal(401, "Invalid user name or password.");
	}

	private static JsonObject json(byte[] body) {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// ---------------------------------------------------------------- devices

	private JsonArray groupsOf(String user) {
		TreeSet<String> names = new TreeSet<>(groups.get(user));
		synchronized (lock) {
			for (Device device : devices.values())
				if (device.account.equals(user) && device.info.has("group") && !device.info.get("group").isJsonNull())
					names.add(device.info.get("group").getAsString());
		}
		JsonArray array = new JsonArray();
		names.forEach(array::add);
		return array;
	}

	private Object devices(String user, String method, HttpServletRequest request, byte[] body) throws Refusal {
		synchronized (lock) {
			if (method.equals("POST")) {
				String id = json(body).get("id").getAsString().trim().toUpperCase();
				Device existing = devices.get(id);
				if (existing != null)
					throw new Refusal(409, existing.account.equals(user) ? "The device is already registered in this account."
							: "The device is registered in another account.");
				Device device = new Device();
				device.account = user;
				device.info.addProperty("id", id);
				device.info.addProperty("name", "");
				// Registered by a cellular module: listed with its platform's vendor ID.
				device.info.addProperty("type", "Cellular module");
				device.info.addProperty("vendorId", 0x01000001);
				device.info.addProperty("connected", false);
				devices.put(id, device);
				publishDevice(device, "added");
				return device.info;
			}
			String[] wanted = request.getParameterValues("group");
			JsonArray list = new JsonArray();
			for (Device device : devices.values()) {
				if (!device.account.equals(user))
					continue;
				if (wanted != null && wanted.length > 0) {
					String group = device.info.has("group") ? device.info.get("group").getAsString() : "";
					if (!java.util.Arrays.asList(wanted).contains(group))
						continue;
				}
				list.add(device.info);
			}
			return list;
		}
	}

	private Device deviceOf(String user, String id) throws Refusal {
		Device device = devices.get(id.toUpperCase());
		if (device == null || !device.account.equals(user))
			throw new Refusal(404, "Device " + id + " not found.");
		return device;
	}

	private static void requireConnected(Device device) throws Refusal {
		if (!device.flag("connected"))
			throw new Refusal(409, "The device is not connected.");
	}

	private Object device(String user, String[] parts, String method, HttpServletRequest request, byte[] body) throws Refusal {
		synchronized (lock) {
			Device device = deviceOf(user, parts[1]);
			String sub = parts.length > 2 ? parts[2] + (parts.length > 3 ? "/" + parts[3] : "") : "";
			switch (method + " " + sub) {
			case "GET ":
				return device.info;
			case "PUT ": {
				JsonObject changes = json(body);
				for (String key : new String[] {"name", "latitude", "longitude", "smUdp"})
					if (changes.has(key))
						device.info.add(key, changes.get(key));
				publishDevice(device, "updated");
				return device.info;
			}
			case "GET settings": {
				if (!"true".equals(request.getParameter("cache")))
					requireConnected(device);
				JsonObject values = new JsonObject();
				String[] ats = request.getParameterValues("at");
				if (ats != null)
					for (String at : ats)
						if (device.settings.containsKey(at))
							values.addProperty(at, device.settings.get(at));
				return values;
			}
			case "PUT settings":
				requireConnected(device);
				for (Map.Entry<String, JsonElement> e : json(body).entrySet())
					device.settings.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
				return new JsonObject();
			case "GET schedule":
				return device.schedule;
			case "POST schedule":
				device.schedule.add(json(body));
				return new JsonObject();
			case "GET descriptor":
				return descriptorOf(device);
			case "GET firmware": {
				JsonArray versions = new JsonArray();
				firmwareVersions.forEach(versions::add);
				return versions;
			}
			case "POST firmware": {
				requireConnected(device);
				String version = request.getParameter("version");
				if (version == null || !firmwareVersions.contains(version))
					throw new Refusal(400, "Firmware version " + version + " is not available for the device.");
				device.info.addProperty("firmwareVersion", version);
				for (Iterator<JsonElement> it = device.schedule.iterator(); it.hasNext();)
					if ("firmware".equals(it.next().getAsJsonObject().get("operation").getAsString()))
						it.remove();
				publishDevice(device, "updated");
				return device.info;
			}
			case "PUT profile":
				requireConnected(device);
				if (body.length == 0)
					throw new Refusal(400, "Empty profile.");
				device.info.addProperty("profile", request.getParameter("name"));
				publishDevice(device, "updated");
				return new JsonObject();
			case "POST reboot":
				requireConnected(device);
				return new JsonObject();
			case "POST fs":
				requireConnected(device);
				if (!device.flag("fileSystem"))
					throw new Refusal(400, "The device has no file system.");
				return fsCommand(device, new String(body, StandardCharsets.UTF_8).trim());
			case "GET fs/file": {
				requireConnected(device);
				String path = request.getParameter("path");
				if (device.secureFiles.contains(path))
					throw new Refusal(403, "Secure files cannot be read.");
				byte[] data = device.files.get(path);
				if (data == null)
					throw new Refusal(404, "No such file: " + path);
				return data;
			}
			case "PUT fs/file": {
				requireConnected(device);
				String path = request.getParameter("path");
				if (!isDirectory(device, parent(path)))
					throw new Refusal(404, "No such directory: " + parent(path));
				if (isDirectory(device, path))
					throw new Refusal(409, path + " is a directory.");
				device.files.put(path, body);
				if ("true".equals(request.getParameter("secure")))
					device.secureFiles.add(path);
				else
					device.secureFiles.remove(path);
				return new JsonObject();
			}
			default:
				throw new Refusal(404, "Unknown device resource " + method + " " + sub);
			}
		}
	}

	private String descriptorOf(Device device) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append(String.format("<descriptor firmware=\"%s\" hardware=\"%s\">%n", device.info.get("firmwareVersion").getAsString(),
				device.info.get("hardwareVersion").getAsString()));
		for (JsonElement e : descriptor) {
			JsonObject s = e.getAsJsonObject();
			xml.append(String.format("\t<setting at=\"%s\" name=\"%s\" group=\"%s\" state=\"%s\"/>%n", s.get("at").getAsString(),
					s.get("name").getAsString(), s.get("group").getAsString(), s.get("state").getAsBoolean()));
		}
		return xml.append("</descriptor>\n").toString();
	}

	// ---------------------------------------------------------------- file system

	private static String parent(String path) {
		int index = path.lastIndexOf('/');
		return index <= 0 ? "/" : path.substring(0, index);
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static boolean isDirectory(Device device, String path) {
		return path.equals(ROOT) || device.directories.contains(path);
	}

	private String fsCommand(Device device, String command) throws Refusal {
		String[] args = command.split("\\s+");
		switch (args[0].toUpperCase()) {
		case "LS": {
			String dir = args.length > 1 ? args[1] : ROOT;
			if (!isDirectory(device, dir))
				throw new Refusal(404, "No such directory: " + dir);
			StringBuilder out = new StringBuilder();
			if (!dir.equals(ROOT))
				out.append("<DIR> ../\r\n");
			for (String d : device.directories)
				if (parent(d).equals(dir))
					out.append("<DIR> ").append(name(d)).append("/\r\n");
			for (Map.Entry<String, byte[]> f : device.files.entrySet())
				if (parent(f.getKey()).equals(dir))
					out.append(f.getValue().length).append(' ').append(name(f.getKey()))
							.append(device.secureFiles.contains(f.getKey()) ? "#" : "").append("\r\n");
			return out.toString();
		}
		case "MD":
			if (args.length < 2 || !isDirectory(device, parent(args[1])))
				throw new Refusal(404, "No such parent directory.");
			if (isDirectory(device, args[1]) || device.files.containsKey(args[1]))
				throw new Refusal(409, args[1] + " already exists.");
			device.directories.add(args[1]);
			return "";
		case "RM":
			if (args.length < 2)
				throw new Refusal(400, "RM needs a path.");
			if (device.files.remove(args[1]) != null) {
				device.secureFiles.remove(args[1]);
				return "";
			}
			if (device.directories.contains(args[1])) {
				String prefix = args[1] + "/";
				if (device.files.keySet().stream().anyMatch(p -> p.startsWith(prefix))
						|| device.directories.stream().anyMatch(p -> p.startsWith(prefix)))
					throw new Refusal(409, "Directory not empty: " + args[1]);
				device.directories.remove(args[1]);
				return "";
			}
			throw new Refusal(404, "No such file or directory: " + args[1]);
		case "MV":
			if (args.length < 3)
				throw new Refusal(400, "MV needs two paths.");
			return move(device, args[1], args[2]);
		case "HASH": {
			byte[] data = args.length > 1 ? device.files.get(args[1]) : null;
			if (data == null)
				throw new Refusal(404, "No such file.");
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
					hex.append(String.format("%02x", b));
				return hex.toString();
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new Refusal(500, e.getMessage());
			}
		}
		case "FORMAT":
			device.files.clear();
			device.directories.clear();
			device.secureFiles.clear();
			return "";
		case "INFO": {
			long used = device.files.values().stream().mapToLong(b -> b.length).sum();
			return String.format("%d used\r\n%d free\r\n%d total\r\n0 bad\r\n", used, FS_CAPACITY - used, FS_CAPACITY);
		}
		default:
			throw new Refusal(400, "Unknown file-system command: " + args[0]);
		}
	}

	private String move(Device device, String from, String to) throws Refusal {
		if (!isDirectory(device, parent(to)))
			throw new Refusal(404, "No such directory: " + parent(to));
		if (device.files.containsKey(to) || isDirectory(device, to))
			throw new Refusal(409, to + " already exists.");
		if (device.files.containsKey(from)) {
			device.files.put(to, device.files.remove(from));
			if (device.secureFiles.remove(from))
				device.secureFiles.add(to);
			return "";
		}
		if (!device.directories.contains(from))
			throw new Refusal(404, "No such file or directory: " + from);
		String prefix = from + "/";
		for (String d : new ArrayList<>(device.directories))
			if (d.equals(from) || d.startsWith(prefix)) {
				device.directories.remove(d);
				device.directories.add(to + d.substring(from.length()));
			}
		for (String f : new ArrayList<>(device.files.keySet()))
			if (f.startsWith(prefix))
				device.files.put(to + f.substring(from.length()), device.files.remove(f));
		for (String f : new ArrayList<>(device.secureFiles))
			if (f.startsWith(prefix)) {
				device.secureFiles.remove(f);
				device.secureFiles.add(to + f.substring(from.length()));
			}
		return "";
	}

	// ---------------------------------------------------------------- CLI sessions

	private String cli(String user, String[] parts, HttpServletRequest request, byte[] body) throws Refusal {
		if (parts.length < 2)
			throw new Refusal(404, "No device given.");
		synchronized (lock) {
			Device device = deviceOf(user, parts[1]);
			String op = String.valueOf(request.getParameter("op"));
			if (op.equals("initialize")) {
				if (!device.flag("cli"))
					return "<error id=\"3\"><desc>The device has no console.</desc></error>";
				if (!device.flag("connected"))
					return "<error id=\"2\"><desc>The device is not connected.</desc></error>";
				CliSession session = new CliSession();
				session.deviceId = device.id();
				session.account = user;
				String id = UUID.randomUUID().toString();
				sessions.put(id, session);
				return "<initialize session_id=\"" + id + "\" />";
			}
			String sessionId = request.getParameter("session");
			CliSession session = sessionId == null ? null : sessions.get(sessionId);
			if (session == null || !session.deviceId.equals(device.id()))
				return op.equals("start") ? "<start status=\"3\" />" : "<error id=\"3\"><desc>Unknown console session.</desc></error>";
			session.lastActivity = System.currentTimeMillis();
			switch (op) {
			case "start":
				if (request.getParameter("timeout") != null)
					session.timeoutSeconds = Integer.parseInt(request.getParameter("timeout"));
				session.started = true;
				return "<start status=\"0\" />";
			case "write": {
				byte[] data = "base64".equals(request.getParameter("format"))
						? Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim()) : body;
				JsonObject event = new JsonObject();
				event.addProperty("type", "cli_write");
				event.addProperty("session", sessionId);
				event.addProperty("payload", Base64.getEncoder().encodeToString(data));
				publish(user, cliTopic(session, sessionId), event);
				return "<write status=\"0\" />";
			}
			case "terminate":
				sessions.remove(sessionId);
				publishTerminate(session, sessionId, "terminated by request");
				return "<terminate status=\"0\" />";
			default:
				throw new Refusal(400, "Unknown console operation " + op);
			}
		}
	}

	private static String cliTopic(CliSession session, String sessionId) {
		return "CLIEvent/" + session.deviceId + "/" + sessionId;
	}

	private void publishTerminate(CliSession session, String sessionId, String hint) {
		JsonObject event = new JsonObject();
		event.addProperty("type", "cli_terminate");
		event.addProperty("session", sessionId);
		event.addProperty("hint", hint);
		publish(session.account, cliTopic(session, sessionId), event);
	}

	private void expireSessions() {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			for (Iterator<Map.Entry<String, CliSession>> it = sessions.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, CliSession> entry = it.next();
				CliSession session = entry.getValue();
				if (session.started && now - session.lastActivity > session.timeoutSeconds * 1000L) {
					it.remove();
					publishTerminate(session, entry.getKey(), "session timeout");
				}
			}
		}
	}

	// ---------------------------------------------------------------- push monitors

	private Object monitor(String user, String[] parts, String method, HttpServletRequest request, byte[] body) throws Refusal {
		synchronized (lock) {
			if (parts.length == 1 && method.equals("POST")) {
				MonitorQueue queue = new MonitorQueue();
				queue.account = user;
				queue.topic = json(body).get("topic").getAsString();
				String id = "m" + (++monitorCounter);
				monitors.put(id, queue);
				JsonObject answer = new JsonObject();
				answer.addProperty("id", id);
				return answer;
			}
			MonitorQueue queue = parts.length > 1 ? monitors.get(parts[1]) : null;
			if (queue == null || !queue.account.equals(user))
				throw new Refusal(404, "Unknown monitor.");
			if (method.equals("DELETE")) {
				monitors.remove(parts[1]);
				lock.notifyAll();
				return new JsonObject();
			}
			long wait = request.getParameter("wait") == null ? 0 : Long.parseLong(request.getParameter("wait"));
			long end = System.currentTimeMillis() + Math.min(wait, 60000);
			while (queue.events.isEmpty() && monitors.get(parts[1]) == queue && System.currentTimeMillis() < end && server.isRunning()) {
				try {
					lock.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (monitors.get(parts[1]) != queue)
				throw new Refusal(404, "Monitor deleted.");
			JsonArray events = new JsonArray();
			queue.events.forEach(events::add);
			queue.events.clear();
			return events;
		}
	}

	private void publishDevice(Device device, String action) {
		JsonObject event = new JsonObject();
		event.addProperty("type", "device");
		event.addProperty("action", action);
		event.add("device", device.info.deepCopy());
		publish(device.account, DEVICE_TOPIC, event);
	}

	/** Queues an event for the account's monitors of the topic; the caller holds the lock. */
	private void publish(String account, String topic, JsonObject event) {
		for (MonitorQueue queue : monitors.values())
			if (queue.account.equals(account) && queue.topic.equals(topic))
				queue.events.add(event);
		lock.notifyAll();
	}

}
