/*
 * Stand-in for gateways (the devices the program adds by address and reaches over SSH, SFTP and HTTPS); it is
 * not a real gateway, only plain servers on loopback addresses (Apache sshd and Jetty). It serves the gateways
 * of a small data file (resource standin/gateways.json, or the file named by the system property
 * standin.gateway.data), each on its own address:
 *   SSH (password login)   exec commands and an interactive shell. A user whose group has the shell enabled
 *                          (config "auth group G acl shell enable" = true) lands in a shell, which runs
 *                          cli -c "<command>", mkdir -p, rm -f, ubus (see GatewayModuleStandIn) and exit;
 *                          the others land in the CLI, which runs
 *                          show <section> (the sections of the data file), config <setting> [value],
 *                          system backup [file] / system restore <file> (the config settings, as text),
 *                          esim activate <code> (LPA:1$<server>$<matching id>) and exit.
 *   SFTP                   the gateway's own file tree, in a temporary folder removed when the stand-in stops.
 *   HTTPS (self-signed)    POST /login/ (username, password) gives the cookie "auth"; with it, /firmware/ is a
 *                          page that takes an uploaded firmware image and reports its name and size.
 *   MQTT                   a gateway with an "mqtt" section: a broker and the module behind it (GatewayModuleStandIn).
 * What clients write (settings, files, eSIM state) lives in memory until it stops.
 *
 * Start: java -cp <classpath> standin.GatewayStandIn [ssh port] [https port]   (defaults 2222 and 443; 0: free)
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class GatewayStandIn {

	/** System property naming a data file to use instead of the bundled one. */
	public static final String DATA_PROPERTY = "standin.gateway.data";

	private static final String KEYSTORE_PASSWORD = "standin";
	private static final String DEFAULT_BACKUP = "/var/log/backup.bin";

	private final int sshPort;
	private final int httpsPort;
	private final List<Gateway> gateways = new ArrayList<>();
	private Path folder;

	/**
	 * @param sshPort The SSH port of every gateway (0: a free one each).
	 * @param httpsPort The HTTPS port of every gateway (0: a free one each).
	 */
	public GatewayStandIn(int sshPort, int httpsPort) throws IOException {
		this.sshPort = sshPort;
		this.httpsPort = httpsPort;
		String file = System.getProperty(DATA_PROPERTY);
		try (Reader reader = file != null ? Files.newBufferedReader(Paths.get(file))
				: new InputStreamReader(GatewayStandIn.class.getResourceAsStream("gateways.json"), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("gateways"))
				gateways.add(new Gateway(element.getAsJsonObject()));
		}
	}

	public static void main(String[] args) throws Exception {
		GatewayStandIn standIn = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2222,
				args.length > 1 ? Integer.parseInt(args[1]) : 443);
		standIn.start();
		for (Gateway gateway : standIn.gateways)
			System.out.println(String.format("Gateway stand-in '%s' (%s) on %s: SSH port %d, user %s, password %s, %s",
					gateway.sections.get("system").get("Hostname"), gateway.sections.get("system").get("Model"),
					gateway.address, gateway.ssh.getPort(), gateway.user, gateway.password,
					gateway.https != null ? "HTTPS port " + gateway.httpsPort() : "no HTTPS: " + gateway.httpsError));
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
	}

	/**
	 * Starts the servers of every gateway. The HTTPS server of a gateway whose port can't be bound is left out
	 * (see {@link #httpsError(String)}).
	 */
	public void start() throws IOException {
		folder = Files.createTempDirectory("gateway-standin");
		Path keyStore = folder.resolve("https.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		try {
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=gateway", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
					.redirectErrorStream(true).start();
			process.getInputStream().readAllBytes();
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Path hostKey = Paths.get(System.getProperty("java.io.tmpdir"), "gateway-standin-hostkey.ser");
		for (Gateway gateway : gateways)
			gateway.start(folder, hostKey, keyStore, sshPort, httpsPort);
	}

	/**
	 * Stops every server and removes the gateways' file trees.
	 */
	public void stop() {
		for (Gateway gateway : gateways)
			gateway.stop();
		if (folder != null && Files.exists(folder)) {
			try (Stream<Path> paths = Files.walk(folder)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (IOException e) {
				// Left for the system's temporary files cleanup.
			}
		}
	}

	/** The SSH port the gateway of the given address listens on. */
	public int sshPort(String address) {
		return gateway(address).ssh.getPort();
	}

	/** The HTTPS port the gateway of the given address listens on, -1 when it could not be bound. */
	public int httpsPort(String address) {
		return gateway(address).httpsPort();
	}

	/** Why the HTTPS server of the gateway of the given address is not running, or null. */
	public String httpsError(String address) {
		return gateway(address).httpsError;
	}

	/**
	 * Runs a CLI command on the gateway of the given address as its console would (for example, a change of
	 * configuration made on the device itself) and returns its output.
	 */
	public String console(String address, String command) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		gateway(address).cli(command, output);
		return output.toString(StandardCharsets.UTF_8);
	}

	private Gateway gateway(String address) {
		for (Gateway gateway : gateways)
			if (gateway.address.equals(address))
				return gateway;
		throw new IllegalArgumentException("No gateway on " + address);
	}

	/**
	 * Splits a command line into words the way a shell does: blanks separate words, single quotes keep
	 * everything, double quotes keep everything but \\, \", \$ and \` escapes, a backslash outside quotes keeps
	 * the next character.
	 */
	static List<String> words(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		char quote = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quote == '\'' && c != '\'' || quote == '"' && c != '"' && c != '\\') {
				word.append(c);
			} else if (c == '\\' && i + 1 < line.length()) {
				char next = line.charAt(++i);
				if (quote == '"' && "\\\"$`".indexOf(next) < 0)
					word.append(c);
				word = word == null ? new StringBuilder() : word;
				word.append(next);
			} else if (c == quote) {
				quote = 0;
			} else if (quote == 0 && (c == '\'' || c == '"')) {
				quote = c;
				word = word == null ? new StringBuilder() : word;
			} else if (Character.isWhitespace(c)) {
				if (word != null)
					words.add(word.toString());
				word = null;
			} else {
				word = word == null ? new StringBuilder() : word;
				word.append(c);
			}
		}
		if (word != null)
			words.add(word.toString());
		return words;
	}

	/**
	 * One gateway: its values, settings, file tree and servers.
	 */
	private static class Gateway {

		final String address;
		final String user;
		final String password;
		final Map<String, Map<String, String>> sections = new ConcurrentHashMap<>();
		final Map<String, String> config = new ConcurrentHashMap<>();
		SshServer ssh;
		Server https;
		String httpsError;
		Path root;
		GatewayModuleStandIn module;

		Gateway(JsonObject data) {
			address = data.get("address").getAsString();
			user = data.get("user").getAsString();
			password = data.get("password").getAsString();
			for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
				if (!entry.getValue().isJsonObject())
					continue;
				Map<String, String> values = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> value : entry.getValue().getAsJsonObject().entrySet())
					values.put(value.getKey(), value.getValue().getAsString());
				if ("config".equals(entry.getKey()))
					config.putAll(values);
				else
					sections.put(entry.getKey(), values);
			}
		}

		void start(Path folder, Path hostKey, Path keyStore, int sshPort, int httpsPort) throws IOException {
			root = Files.createDirectories(folder.resolve(address));
			Files.createDirectories(root.resolve("var/log"));
			Files.createDirectories(root.resolve("tmp"));
			ssh = SshServer.setUpDefaultServer();
			ssh.setHost(address);
			ssh.setPort(sshPort);
			ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
			ssh.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
			ssh.setCommandFactory((channel, command) -> new Session(this, command));
			ssh.setShellFactory(channel -> new Session(this, null));
			ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
			ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
			ssh.start();
			if (sections.containsKey("mqtt"))
				module = new GatewayModuleStandIn(address, sections.get("mqtt"));

			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(keyStore.toString());
			ssl.setKeyStoreType("PKCS12");
			ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
			https = new Server();
			ServerConnector connector = new ServerConnector(https, ssl);
			connector.setHost(address);
			connector.setPort(httpsPort);
			https.addConnector(connector);
			https.setHandler(new WebPages(this));
			try {
				https.start();
			} catch (Exception e) {
				httpsError = String.format("port %d on %s can't be bound (%s)", httpsPort, address, e.getMessage());
				stopQuietly(https);
				https = null;
			}
		}

		int httpsPort() {
			return https != null ? ((ServerConnector) https.getConnectors()[0]).getLocalPort() : -1;
		}

		void stop() {
			try {
				if (ssh != null)
					ssh.stop(true);
			} catch (IOException e) {
				// Stopping anyway.
			}
			stopQuietly(https);
			if (module != null)
				module.stop();
		}

		private static void stopQuietly(Server server) {
			try {
				if (server != null)
					server.stop();
			} catch (Exception e) {
				// Stopping anyway.
			}
		}

		/** Whether the given user lands in a shell rather than in the CLI. */
		boolean shellLogin(String name) {
			String group = config.get(String.format("auth user %s group 0", name));
			return "true".equals(config.get(String.format("auth group %s acl shell enable", group)));
		}

		/** The file of the gateway's tree at the given path. */
		Path file(String path) {
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			if (!file.startsWith(root))
				throw new IllegalArgumentException("Path outside the file system: " + path);
			return file;
		}

		/**
		 * Runs a shell command line, writes its output and returns its exit code.
		 */
		int shell(String line, OutputStream output) {
			List<String> words = words(line);
			if (words.isEmpty())
				return 0;
			try {
				switch (words.get(0)) {
				case "cli":
					if (words.size() == 3 && "-c".equals(words.get(1)))
						return cli(words.get(2), output);
					return print(output, 1, "Usage: cli -c \"<command>\"");
				case "mkdir":
					for (String path : words.subList(1, words.size()))
						if (!path.startsWith("-"))
							Files.createDirectories(file(path));
					return 0;
				case "ubus":
					return GatewayModuleStandIn.ubus(words.subList(1, words.size()), sections, output);
				case "rm":
					for (String path : words.subList(1, words.size()))
						if (!path.startsWith("-"))
							Files.deleteIfExists(file(path));
					return 0;
				default:
					return print(output, 127, String.format("sh: %s: not found", words.get(0)));
				}
			} catch (IOException | IllegalArgumentException e) {
				return print(output, 1, String.format("%s: %s", words.get(0), e.getMessage()));
			}
		}

		/**
		 * Runs a CLI command line, writes its output and returns its exit code.
		 */
		int cli(String line, OutputStream output) {
			List<String> words = words(line);
			if (words.isEmpty())
				return 0;
			String rest = String.join(" ", words.subList(1, words.size()));
			try {
				switch (words.get(0)) {
				case "show":
					return show(rest, output);
				case "config":
					return config(rest, output);
				case "system":
					if (words.size() >= 2 && "backup".equals(words.get(1)))
						return backup(words.size() > 2 ? words.get(2) : DEFAULT_BACKUP, output);
					if (words.size() == 3 && "restore".equals(words.get(1)))
						return restore(words.get(2), output);
					return print(output, 1, "# ERROR: usage: system backup [file] | system restore <file>");
				case "esim":
					if (words.size() == 3 && "activate".equals(words.get(1)))
						return activateSim(words.get(2), output);
					return print(output, 1, "# ERROR: usage: esim activate <activation code>");
				default:
					return print(output, 1, String.format("# ERROR: unknown command '%s'", words.get(0)));
				}
			} catch (IOException | IllegalArgumentException e) {
				return print(output, 1, "# ERROR: " + e.getMessage());
			}
		}

		private int show(String section, OutputStream output) {
			Map<String, String> values = sections.get(section);
			if (values == null)
				return print(output, 1, String.format("# ERROR: nothing to show for '%s'", section));
			StringBuilder text = new StringBuilder();
			boolean disabled = "wisun".equals(section) && !"true".equals(config.get("wisun enable"));
			for (Map.Entry<String, String> value : values.entrySet())
				text.append(String.format("%s: %s\n", value.getKey(), disabled ? "" : value.getValue()));
			return print(output, 0, text.toString().trim());
		}

		/** Reads a setting ("config <setting>") or writes it ("config <setting> <value>"). */
		private int config(String setting, OutputStream output) {
			if (config.containsKey(setting))
				return print(output, 0, config.get(setting));
			int last = setting.lastIndexOf(' ');
			if (last > 0 && config.containsKey(setting.substring(0, last))) {
				config.put(setting.substring(0, last), setting.substring(last + 1));
				return 0;
			}
			return print(output, 1, String.format("# ERROR: unknown setting '%s'", setting));
		}

		private int backup(String path, OutputStream output) throws IOException {
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> setting : new TreeMap<>(config).entrySet())
				text.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
			Files.createDirectories(file(path).getParent());
			Files.write(file(path), text.toString().getBytes(StandardCharsets.UTF_8));
			return print(output, 0, String.format("Backup saved to %s", path));
		}

		private int restore(String path, OutputStream output) throws IOException {
			if (!Files.isRegularFile(file(path)))
				return print(output, 1, String.format("# ERROR: no backup file '%s'", path));
			Map<String, String> restored = new LinkedHashMap<>();
			for (String line : Files.readAllLines(file(path), StandardCharsets.UTF_8)) {
				int equals = line.indexOf('=');
				if (equals <= 0)
					return print(output, 1, String.format("# ERROR: '%s' is not a backup", path));
				restored.put(line.substring(0, equals), line.substring(equals + 1));
			}
			config.clear();
			config.putAll(restored);
			return print(output, 0, String.format("Configuration restored from %s", path));
		}

		private int activateSim(String code, OutputStream output) {
			String[] parts = code.split("\\$");
			if (parts.length != 3 || !"LPA:1".equals(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty())
				return print(output, 1, String.format("# ERROR: invalid activation code '%s'", code));
			Map<String, String> esim = sections.computeIfAbsent("esim", key -> new LinkedHashMap<>());
			esim.put("State", "Active");
			esim.put("SM-DP+ Address", parts[1]);
			esim.put("Profile", parts[2]);
			return print(output, 0, String.format("eSIM profile '%s' downloaded from %s and enabled", parts[2], parts[1]));
		}

		private static int print(OutputStream output, int exitCode, String text) {
			try {
				if (!text.isEmpty())
					output.write((text + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// The client left.
			}
			return exitCode;
		}
	}

	/**
	 * An SSH exec command (the command line is given) or interactive session (no command line) of a gateway.
	 */
	private static class Session implements Command, Runnable {

		private final Gateway gateway;
		private final String command;
		private InputStream input;
		private OutputStream output;
		private OutputStream error;
		private ExitCallback exit;
		private boolean shell;

		Session(Gateway gateway, String command) {
			this.gateway = gateway;
			this.command = command;
		}

		@Override
		public void setInputStream(InputStream input) {
			this.input = input;
		}

		@Override
		public void setOutputStream(OutputStream output) {
			this.output = output;
		}

		@Override
		public void setErrorStream(OutputStream error) {
			this.error = error;
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		@Override
		public void start(ChannelSession channel, Environment environment) {
			shell = gateway.shellLogin(channel.getSession().getUsername());
			new Thread(this, "Gateway stand-in session " + gateway.address).start();
		}

		@Override
		public void destroy(ChannelSession channel) {
			// The session thread ends with its input.
		}

		@Override
		public void run() {
			int exitCode = 0;
			try {
				if (command != null) {
					exitCode = execute(command, output);
				} else {
					interact();
				}
				output.flush();
			} catch (IOException e) {
				// The client left.
			}
			exit.onExit(exitCode);
		}

		private int execute(String line, OutputStream out) {
			return shell ? gateway.shell(line, out) : gateway.cli(line, out);
		}

		/**
		 * The interactive session: a prompt, the typed characters echoed, each line run on Enter.
		 */
		private void interact() throws IOException {
			String prompt = shell ? String.format("%s:~# ", gateway.sections.get("system").get("Hostname")) : "> ";
			write(prompt);
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = input.read()) >= 0) {
				if (c == '\r' || c == '\n') {
					write("\r\n");
					String text = line.toString().trim();
					line.setLength(0);
					if ("exit".equals(text))
						return;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					execute(text, out);
					write(out.toString(StandardCharsets.UTF_8).replace("\n", "\r\n"));
					write(prompt);
				} else if (c == 0x7f || c == 0x08) {
					if (line.length() > 0) {
						line.setLength(line.length() - 1);
						write("\b \b");
					}
				} else if (c >= ' ') {
					line.append((char) c);
					write(String.valueOf((char) c));
				}
			}
		}

		private void write(String text) throws IOException {
			output.write(text.getBytes(StandardCharsets.UTF_8));
			output.flush();
		}
	}
	/**
	 * The gateway's web pages: the login form and the firmware page.
	 */
	private static class WebPages extends AbstractHandler {

		private static final String LOGIN_PAGE = "<html><body><h1>%s</h1><p>%s</p><form method=\"post\" action=\"/login/\">"
				+ "<p>User <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>";
		private static final String FIRMWARE_PAGE = "<html><body><h1>%s: firmware update</h1><p>Firmware version %s</p>"
				+ "<p>%s</p><form method=\"post\" action=\"/firmware/\" enctype=\"multipart/form-data\">"
				+ "<p><input type=\"file\" name=\"image\"></p><p><input type=\"submit\" value=\"Update\"></p></form>"
				+ "</body></html>";

		private final Gateway gateway;
		private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

		WebPages(Gateway gateway) {
			this.gateway = gateway;
		}

		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
				throws IOException {
			baseRequest.setHandled(true);
			response.setContentType("text/html; charset=utf-8");
			String hostname = gateway.sections.get("system").get("Hostname");
			if ("/login/".equals(target)) {
				if ("POST".equals(request.getMethod()) && gateway.user.equals(request.getParameter("username"))
						&& gateway.password.equals(request.getParameter("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, true);
					Cookie cookie = new Cookie("auth", token);
					cookie.setPath("/");
					response.addCookie(cookie);
					response.sendRedirect("/firmware/");
					return;
				}
				response.setStatus("POST".equals(request.getMethod()) ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_OK);
				response.getWriter().write(String.format(LOGIN_PAGE, hostname,
						"POST".equals(request.getMethod()) ? "Wrong user or password." : ""));
				return;
			}
			boolean loggedIn = false;
			if (request.getCookies() != null)
				for (Cookie cookie : request.getCookies())
					loggedIn |= "auth".equals(cookie.getName()) && tokens.containsKey(cookie.getValue());
			if (!loggedIn) {
				response.sendRedirect("/login/");
			} else if ("/firmware/".equals(target)) {
				String message = "";
				if ("POST".equals(request.getMethod())) {
					baseRequest.setAttribute(Request.MULTIPART_CONFIG_ELEMENT,
							new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
					try {
						Part image = request.getPart("image");
						message = image == null || image.getSubmittedFileName() == null || image.getSubmittedFileName().isEmpty()
								? "No firmware image chosen."
								: String.format("Firmware image %s received (%d bytes).", image.getSubmittedFileName(), image.getSize());
					} catch (ServletException e) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						message = "No firmware image: " + e.getMessage();
					}
				}
				response.getWriter().write(String.format(FIRMWARE_PAGE, hostname,
						gateway.sections.get("system").get("Firmware Version"), message));
			} else {
				response.sendRedirect("/firmware/");
			}
		}
	}
}
