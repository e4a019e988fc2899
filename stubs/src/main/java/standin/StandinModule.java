/*
 * Module stand-in (package standin): a plain radio module behind a stand-in serial port, standing in for the
 * hardware on a real port. It reads the API frames it is sent with the library's parser and frame classes and
 * answers as a module does: AT parameters kept in memory (AC applies queued values, WR keeps, RE restores the
 * defaults, FR restarts with a modem status, CN leaves command mode), remote AT to its remote stand-in nodes,
 * ND answers, transmit requests answered with a transmit status and echoed back by a remote node, over-the-air
 * firmware images taken by the remote nodes (OTA upgrade cluster), SRP secure sessions with nodes whose SA asks
 * for them. API modes 1 and 2 (AP), and transparent command mode (+++) when AP is 0. Identity, configured values
 * and remote nodes come from standin/<port>.properties (node.N.at.XX: a value of one remote node); a port without
 * that file has no module behind it (nothing ever answers). Defaults
 * (RE) and the allowed values of the parameters come from the firmware definition of the module's hardware and
 * firmware version under <xstudio.install>/radio_firmwares when there is one, else from the data file. The module
 * answers only at the baud rate its BD sets, and only what it was sent. Command mode (+++) is also served in API
 * mode. A restart (FR) with a break held on the line starts the serial bootloader instead (see Bootloader).
 * AP 4 gives a plain MicroPython REPL (see repl); a cellular module (one with a modem, MV) also shuts its modem down
 * on SD, sends diagnostic log frames while #E is set and takes modem firmware images in its bootloader.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelviza.xbee.XBeePacketParser;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;

public class StandinModule {

	private static final Map<String, StandinModule> MODULES = new HashMap<>();

	// AT command statuses.
	private static final int STATUS_OK = 0;
	private static final int STATUS_ERROR = 1;
	private static final int STATUS_INVALID_COMMAND = 2;
	private static final int STATUS_INVALID_PARAMETER = 3;
	private static final int STATUS_TX_FAILURE = 4;

	// Transmit delivery statuses.
	private static final int DELIVERY_SUCCESS = 0x00;
	private static final int DELIVERY_ADDRESS_NOT_FOUND = 0x24;
	private static final int DELIVERY_NO_SECURE_SESSION = 0x34;

	/** Endpoint and cluster (low byte; the high one is 0) of the OTA upgrade cluster. */
	private static final byte OTA_ENDPOINT = (byte) 0xE8;
	private static final byte OTA_CLUSTER = 0x19;

	/** Time from FR to the restart, in ms (the break that selects the bootloader must be held by then). */
	private static final long RESTART_DELAY = 500;
	private static final Pattern IMAGE_HEADER = Pattern
			.compile("(XFW|XMF) hardware=([0-9A-Fa-f]{1,2}) version=([0-9A-Fa-f]{4,6}) length=(\\d{1,9}) crc32=([0-9A-Fa-f]{8})");

	private static final byte[] BROADCAST_64 = { 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] UNKNOWN_64 = { -1, -1, -1, -1, -1, -1, -1, -1 };

	/** Parameters whose value is text. */
	private static final List<String> TEXT_PARAMETERS = Arrays.asList("NI", "FS");
	/** Parameters that can be written but never read back. */
	private static final List<String> WRITE_ONLY_PARAMETERS = Arrays.asList("KY", "NK", "$S", "$V", "$W", "$X", "$Y",
			"*S", "*V", "*W", "*X", "*Y");
	/** Parameters the module reports but does not let anyone write. */
	private static final List<String> READ_ONLY_PARAMETERS = Arrays.asList("SH", "SL", "HV", "VR", "AI", "OP", "OI",
			"NP", "DB", "%V", "TP", "%C", "R?", "MP", "NC", "PP", "BL");
	/** Commands that execute instead of holding a value. */
	private static final List<String> EXECUTE_COMMANDS = Arrays.asList("AC", "WR", "RE", "FR", "CN", "ND", "AS", "NR");

	/**
	 * A node of the module (the module itself or one of its remote nodes): its parameters.
	 */
	private static class Node {

		final Map<String, byte[]> defaults;
		final Map<String, byte[]> saved;
		final Map<String, byte[]> current;
		final Map<String, byte[]> queued = new LinkedHashMap<>();
		StandinFileSystem fileSystem;
		/** Whether the local module has a secure session open with this node. */
		boolean secureSession;
		/** The firmware image being received over the air (null when none), its size and id. */
		ByteArrayOutputStream otaImage;
		int otaSize;
		byte[] otaImageId;

		Node(Map<String, byte[]> defaults, Map<String, byte[]> configured) {
			this.defaults = new LinkedHashMap<>(defaults);
			this.saved = new LinkedHashMap<>(configured);
			this.current = new LinkedHashMap<>(configured);
		}

		byte[] get(String parameter) {
			byte[] value = queued.get(parameter);
			return value != null ? value : current.get(parameter);
		}

		int getInt(String parameter) {
			byte[] value = current.get(parameter);
			return value == null ? 0 : ByteUtils.byteArrayToInt(value);
		}

		byte[] address64() {
			byte[] address = new byte[8];
			System.arraycopy(pad(current.get("SH"), 4), 0, address, 0, 4);
			System.arraycopy(pad(current.get("SL"), 4), 0, address, 4, 4);
			return address;
		}

		byte[] address16() {
			byte[] my = current.get("MY");
			return my == null ? new byte[] { (byte) 0xFF, (byte) 0xFE } : pad(my, 2);
		}

		String nodeIdentifier() {
			byte[] ni = current.get("NI");
			return ni == null ? "" : new String(ni, StandardCharsets.ISO_8859_1);
		}

		void apply() {
			current.putAll(queued);
			queued.clear();
		}
	}

	/**
	 * What a firmware definition allows for a parameter.
	 */
	private static class Definition {
		String kind;
		BigInteger min;
		BigInteger max;
		final List<BigInteger> items = new ArrayList<>();
		boolean ascii;
		int maxLength = -1;
	}

	private final String portName;
	private final Map<String, Definition> definitions = new HashMap<>();
	private final Node local;
	private final List<Node> remotes = new ArrayList<>();
	private final ScheduledExecutorService timer;

	private StandinSerialPort port;
	private InputStream in;
	private OutputStream out;
	private Thread worker;
	private Bootloader bootloader;

	// Transparent mode state.
	private boolean commandMode;
	private long lastByteTime;
	private long lastCommandTime;
	private int plusCount;
	private final StringBuilder commandLine = new StringBuilder();

	private StandinModule(String portName) {
		this.portName = portName;
		Properties data = load(portName);
		if (data == null) {
			local = null;
			timer = null;
			return;
		}
		Map<String, byte[]> configured = new LinkedHashMap<>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("at."))
				configured.put(key.substring(3).toUpperCase(), value(data.getProperty(key)));
		}
		// Defaults: the firmware definition's, else the configured values.
		Map<String, byte[]> defaults = new LinkedHashMap<>(configured);
		defaults.putAll(firmwareDefaults(configured.get("HV"), configured.get("VR")));
		Map<String, byte[]> initial = new LinkedHashMap<>(defaults);
		initial.putAll(configured);
		local = new Node(defaults, initial);
		for (int i = 0; data.getProperty("node." + i) != null; i++) {
			String[] fields = data.getProperty("node." + i).split(",", 3);
			Map<String, byte[]> identity = new LinkedHashMap<>();
			byte[] address = HexUtils.hexStringToByteArray(fields[0].trim());
			identity.put("SH", Arrays.copyOfRange(address, 0, 4));
			identity.put("SL", Arrays.copyOfRange(address, 4, 8));
			identity.put("MY", HexUtils.hexStringToByteArray(fields[1].trim()));
			identity.put("CE", new byte[] { 0 });
			Map<String, byte[]> nodeDefaults = new LinkedHashMap<>(defaults);
			nodeDefaults.putAll(identity);
			Map<String, byte[]> nodeInitial = new LinkedHashMap<>(initial);
			nodeInitial.putAll(identity);
			nodeInitial.put("NI", fields[2].trim().getBytes(StandardCharsets.ISO_8859_1));
			// node.N.at.XX: a value of this node only.
			String prefix = "node." + i + ".at.";
			for (String key : data.stringPropertyNames()) {
				if (key.startsWith(prefix))
					nodeInitial.put(key.substring(prefix.length()).toUpperCase(), value(data.getProperty(key)));
			}
			remotes.add(new Node(nodeDefaults, nodeInitial));
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Stand-in module " + portName + " timer");
			t.setDaemon(true);
			return t;
		});
		if (local.current.containsKey("#E"))
			timer.scheduleAtFixedRate(this::diagnosticLog, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * @return The module behind the stand-in port of that name (the same object for the life of the program, so
	 *         its values outlive closing the port, as on a powered module).
	 */
	public static synchronized StandinModule forPort(String portName) {
		return MODULES.computeIfAbsent(portName, StandinModule::new);
	}

	private static Properties load(String portName) {
		try (InputStream stream = StandinModule.class.getResourceAsStream("/standin/" + portName + ".properties")) {
			if (stream == null)
				return null;
			Properties properties = new Properties();
			properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
			return properties;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the firmware definition of the given hardware (first byte of HV) and firmware version: the defaults
	 * of its parameters, and what each allows.
	 */
	private Map<String, byte[]> firmwareDefaults(byte[] hv, byte[] vr) {
		Map<String, byte[]> defaults = new LinkedHashMap<>();
		if (hv == null || hv.length == 0 || vr == null)
			return defaults;
		int hardware = hv[0] & 0xFF;
		String version = HexUtils.byteArrayToHexString(vr).replaceFirst("^0(?=.{4})", "");
		Path folder = Paths.get(System.getProperty("xstudio.install", "."), "radio_firmwares");
		if (!Files.isDirectory(folder))
			return defaults;
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
				Document document = parseXml(file);
				if (document == null)
					continue;
				Element firmware = document.getDocumentElement();
				String fileHardware = firmware.getAttribute("hardware").replaceFirst("^0[xX]", "");
				if (fileHardware.isEmpty() || Integer.parseInt(fileHardware, 16) != hardware
						|| !firmware.getAttribute("version").equalsIgnoreCase(version))
					continue;
				readDefinitions(firmware, defaults);
				break;
			}
		} catch (IOException | NumberFormatException e) {
			// No usable definition: the data file gives the defaults.
		}
		return defaults;
	}

	private static Document parseXml(Path file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(file.toFile());
		} catch (Exception e) {
			return null;
		}
	}

	private void readDefinitions(Element firmware, Map<String, byte[]> defaults) {
		for (String kind : new String[] { "number", "combo", "text", "nocontrol" }) {
			NodeList elements = firmware.getElementsByTagName(kind);
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String at = element.getAttribute("at").toUpperCase();
				if (at.length() != 2)
					continue;
				Definition definition = new Definition();
				definition.kind = kind;
				definitions.put(at, definition);
				if (kind.equals("nocontrol") || !element.hasAttribute("default"))
					continue;
				String value = element.getAttribute("default");
				if (kind.equals("text")) {
					definition.ascii = !"HEX".equalsIgnoreCase(element.getAttribute("format"));
					String max = element.getAttribute("max");
					if (!max.isEmpty())
						definition.maxLength = definition.ascii ? Integer.parseInt(max) : (Integer.parseInt(max) + 1) / 2;
					defaults.put(at, definition.ascii ? value.getBytes(StandardCharsets.ISO_8859_1)
							: value.isEmpty() ? new byte[0] : HexUtils.hexStringToByteArray(value));
					continue;
				}
				defaults.put(at, value.isEmpty() ? new byte[] { 0 } : HexUtils.hexStringToByteArray(value));
				NodeList ranges = element.getElementsByTagName("range");
				if (ranges.getLength() > 0) {
					Element range = (Element) ranges.item(0);
					definition.min = new BigInteger(range.getAttribute("min"), 16);
					definition.max = new BigInteger(range.getAttribute("max"), 16);
				}
				NodeList items = element.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					String text = items.item(j).getTextContent();
					int open = text.lastIndexOf('[');
					int close = text.lastIndexOf(']');
					if (open >= 0 && close > open)
						definition.items.add(new BigInteger(text.substring(open + 1, close).trim(), 16));
				}
			}
		}
	}

	private static byte[] value(String text) {
		String trimmed = text.trim();
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
			return trimmed.substring(1, trimmed.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
		return trimmed.isEmpty() ? new byte[0] : HexUtils.hexStringToByteArray(trimmed);
	}

	private static byte[] pad(byte[] value, int length) {
		byte[] padded = new byte[length];
		if (value == null)
			return padded;
		int n = Math.min(value.length, length);
		System.arraycopy(value, value.length - n, padded, length - n, n);
		return padded;
	}

	/*
	 * The wire.
	 */

	synchronized boolean attach(StandinSerialPort port, InputStream in, OutputStream out) {
		if (this.port != null)
			return false;
		this.port = port;
		this.in = in;
		this.out = out;
		commandMode = false;
		plusCount = 0;
		lastByteTime = System.currentTimeMillis();
		worker = new Thread(() -> readLoop(in), "Stand-in module " + portName);
		worker.setDaemon(true);
		worker.start();
		return true;
	}

	synchronized void detach(StandinSerialPort port) {
		if (this.port != port)
			return;
		this.port = null;
		this.in = null;
		this.out = null;
		worker = null;
	}

	private void readLoop(InputStream stream) {
		try {
			int b;
			while ((b = stream.read()) >= 0) {
				Bootloader running;
				synchronized (this) {
					// Nothing is read while the line is held in break (DIN low).
					if (local == null || stream != in || port.breakHeld() || !baudRateMatches())
						continue;
					running = bootloader;
				}
				int ap = apiMode();
				if (running != null) {
					running.received(b);
				} else if ((ap == 1 || ap == 2) && b == 0x7E && !inCommandMode()) {
					XBeePacket packet = new XBeePacketParser(stream, ap == 2 ? XBeeMode.API_ESCAPE : XBeeMode.API)
							.parsePacket();
					if (packet != null && !(packet instanceof InvalidPacket))
						frameReceived(packet.getPacketData());
					synchronized (this) {
						lastByteTime = System.currentTimeMillis();
					}
				} else {
					transparentByte(b);
				}
			}
		} catch (IOException e) {
			// The port was closed.
		}
	}

	private synchronized int apiMode() {
		return local.getInt("AP");
	}

	/**
	 * @return Whether command mode is on (it ends by itself after CT without a command).
	 */
	private synchronized boolean inCommandMode() {
		if (commandMode && System.currentTimeMillis() - lastCommandTime > local.getInt("CT") * 100L)
			commandMode = false;
		return commandMode;
	}

	/**
	 * A module reads only bytes sent at the baud rate its BD sets, with the parity of NB and the stop bits of SB.
	 */
	private boolean baudRateMatches() {
		int bd = local.getInt("BD");
		int[] rates = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600 };
		int baud = bootloader != null ? Bootloader.BAUD_RATE : bd < rates.length ? rates[bd] : bd;
		// NB 0 none, 1 even, 2 odd, 3 mark, as the port numbers them.
		int[] parities = { 0, 2, 1, 3 };
		int nb = bootloader != null ? 0 : local.getInt("NB");
		int stopBits = bootloader != null ? 1 : local.getInt("SB") + 1;
		if (port == null)
			return false;
		XBeeSerialPortParameters line = port.getPortParameters();
		return line.baudrate == baud && line.parity == (nb < parities.length ? parities[nb] : nb) && line.stopBits == stopBits;
	}

	private synchronized void write(byte[] data) {
		if (out == null)
			return;
		try {
			out.write(data);
		} catch (IOException e) {
			// The port was closed.
		}
	}

	/**
	 * Sends a frame with the given frame data, framed as the current AP asks.
	 */
	private void sendFrame(byte[] frameData) {
		try {
			XBeePacket packet = XBeePacket.generateAPIPacket(frameData, XBeeMode.API);
			write(apiMode() == 2 ? packet.generateByteArrayEscaped() : packet.generateByteArray());
		} catch (XBeeException e) {
			throw new IllegalStateException("Stand-in module built an invalid frame: " + e.getMessage(), e);
		}
	}

	private void later(long delayMs, Runnable action) {
		timer.schedule(() -> {
			synchronized (StandinModule.this) {
				action.run();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	/*
	 * API frames.
	 */

	private synchronized void frameReceived(byte[] data) {
		switch (data[0] & 0xFF) {
		case 0x08:
		case 0x09:
			localATCommand(data, (data[0] & 0xFF) == 0x09);
			break;
		case 0x17:
			remoteATCommand(data);
			break;
		case 0x10:
			transmitRequest(data);
			break;
		case 0x11:
			explicitTransmitRequest(data);
			break;
		case 0x2E:
			secureSessionControl(data);
			break;
		default:
			// Frames this module does not support get no answer.
			break;
		}
	}

	private void localATCommand(byte[] data, boolean queue) {
		int frameID = data[1] & 0xFF;
		String command = new String(data, 2, 2, StandardCharsets.ISO_8859_1).toUpperCase();
		byte[] parameter = Arrays.copyOfRange(data, 4, data.length);
		switch (command) {
		case "ND":
			nodeDiscovery(frameID, parameter);
			return;
		case "AS":
			// Each awake remote node beacons its network; the scan ends with an empty answer.
			long delay = 200;
			for (Node node : remotes) {
				if (node.getInt("SM") != 0)
					continue;
				byte[] beacon = beacon(node);
				later(delay, () -> atResponse(frameID, command, STATUS_OK, beacon));
				delay += 200;
			}
			later(delay + 800, () -> atResponse(frameID, command, STATUS_OK, new byte[0]));
			return;
		case "FR":
			atResponse(frameID, command, STATUS_OK, new byte[0]);
			later(RESTART_DELAY, this::restart);
			return;
		case "ED":
			atResponse(frameID, command, STATUS_OK, energyScan());
			return;
		default:
			break;
		}
		int[] status = new int[1];
		byte[] value = execute(local, command, parameter, status);
		atResponse(frameID, command, status[0], value);
		// A new AP or BD takes effect once the answer is out: at once, or on AC for queued values.
		if (status[0] == STATUS_OK && (!queue && parameter.length > 0 || command.equals("AC")))
			local.apply();
	}

	/**
	 * An AS answer: type, channel, PAN (2), extended PAN (8, OP, else ID), allow join, stack profile, LQI, RSSI.
	 */
	private byte[] beacon(Node node) {
		byte[] beacon = new byte[16];
		beacon[0] = 2;
		beacon[1] = (byte) node.getInt("CH");
		System.arraycopy(pad(node.current.get("OI"), 2), 0, beacon, 2, 2);
		System.arraycopy(pad(node.current.get(node.current.containsKey("OP") ? "OP" : "ID"), 8), 0, beacon, 4, 8);
		beacon[12] = (byte) (node.getInt("NJ") != 0 ? 1 : 0);
		beacon[13] = 2;
		beacon[14] = (byte) 0xFF;
		beacon[15] = 40;
		return beacon;
	}

	/**
	 * ED: the energy measured on each of the 16 channels of the band (11 to 26), one byte each, the magnitude of
	 * the dBm value: the noise floor, with the module's own network heard on its operating channel (CH).
	 */
	private byte[] energyScan() {
		byte[] channel = local.current.get("CH");
		int own = channel == null || channel.length == 0 ? -1 : (channel[channel.length - 1] & 0xFF) - 0x0B;
		byte[] energy = new byte[16];
		for (int i = 0; i < energy.length; i++)
			energy[i] = (byte) (i == own ? 40 + ThreadLocalRandom.current().nextInt(10)
					: 90 + ThreadLocalRandom.current().nextInt(10));
		return energy;
	}

	/**
	 * Reads, writes or executes a command on a node. Written values stay queued; the caller applies them.
	 *
	 * @return The value to answer with.
	 */
	private byte[] execute(Node node, String command, byte[] parameter, int[] status) {
		status[0] = STATUS_OK;
		if (command.equals("FS") && local.current.containsKey("FS"))
			return fileSystem(node, new String(parameter, StandardCharsets.US_ASCII), status);
		if (EXECUTE_COMMANDS.contains(command)) {
			switch (command) {
			case "WR":
				// The values written so far are kept, also those still waiting for AC.
				node.saved.clear();
				node.saved.putAll(node.current);
				node.saved.putAll(node.queued);
				break;
			case "RE":
				node.queued.clear();
				node.current.clear();
				node.current.putAll(node.defaults);
				break;
			case "CN":
				commandMode = false;
				break;
			default:
				break;
			}
			return new byte[0];
		}
		// SD on a cellular module (the one with a modem, MV): the modem shuts down until the module restarts.
		if (command.equals("SD") && parameter.length == 0 && node.current.containsKey("MV") && !node.current.containsKey("SD")) {
			node.current.put("AI", new byte[] { 0x2D });
			return new byte[0];
		}
		if (!node.current.containsKey(command)) {
			status[0] = STATUS_INVALID_COMMAND;
			return new byte[0];
		}
		if (parameter.length == 0) {
			if (WRITE_ONLY_PARAMETERS.contains(command))
				return new byte[0];
			return node.get(command).clone();
		}
		if (READ_ONLY_PARAMETERS.contains(command) || !validValue(node, command, parameter)) {
			status[0] = STATUS_INVALID_PARAMETER;
			return new byte[0];
		}
		node.queued.put(command, parameter.clone());
		return new byte[0];
	}

	/**
	 * FS: a file system command given as text; the answer is the module's text.
	 */
	private byte[] fileSystem(Node node, String line, int[] status) {
		if (line.isBlank()) {
			status[0] = STATUS_INVALID_PARAMETER;
			return new byte[0];
		}
		try {
			if (node.fileSystem == null)
				node.fileSystem = new StandinFileSystem(portName + HexUtils.byteArrayToHexString(node.address64()));
			return StandinFileSystem.text(node.fileSystem.run(line));
		} catch (StandinFileSystem.FileSystemError e) {
			status[0] = STATUS_ERROR;
			return StandinFileSystem.text(e.getMessage());
		} catch (IOException e) {
			status[0] = STATUS_ERROR;
			return StandinFileSystem.text("EIO " + e.getMessage());
		}
	}

	private boolean validValue(Node node, String command, byte[] value) {
		Definition definition = definitions.get(command);
		if (definition != null && definition.kind.equals("text"))
			return definition.maxLength < 0 || value.length <= definition.maxLength;
		if (definition != null && definition.kind.equals("combo") && !definition.items.isEmpty())
			return definition.items.contains(new BigInteger(1, value));
		if (definition != null && definition.min != null)
			return new BigInteger(1, value).compareTo(definition.min) >= 0
					&& new BigInteger(1, value).compareTo(definition.max) <= 0;
		if (TEXT_PARAMETERS.contains(command))
			return value.length <= 20;
		if (WRITE_ONLY_PARAMETERS.contains(command))
			return value.length <= 16;
		byte[] current = node.defaults.get(command);
		int size = current == null ? 1 : Math.max(current.length, 1);
		// A numeric value may have leading zero bytes beyond the size of the parameter.
		for (int i = 0; i < value.length - size; i++) {
			if (value[i] != 0)
				return false;
		}
		return true;
	}

	private void atResponse(int frameID, String command, int status, byte[] value) {
		if (frameID == 0)
			return;
		byte[] frame = new byte[5 + value.length];
		frame[0] = (byte) 0x88;
		frame[1] = (byte) frameID;
		frame[2] = (byte) command.charAt(0);
		frame[3] = (byte) command.charAt(1);
		frame[4] = (byte) status;
		System.arraycopy(value, 0, frame, 5, value.length);
		sendFrame(frame);
	}

	/**
	 * FR: the module starts again with its kept values and says so with a modem status; with a break held on the
	 * line it starts its serial bootloader instead.
	 */
	private void restart() {
		commandMode = false;
		if (port != null && port.breakHeld()) {
			bootloader = new Bootloader();
			return;
		}
		local.queued.clear();
		local.current.clear();
		local.current.putAll(local.saved);
		commandMode = false;
		if (apiMode() == 1 || apiMode() == 2)
			sendFrame(new byte[] { (byte) 0x8A, 0x01 });
	}

	/**
	 * ND: one answer per node (or only the node named in the parameter), then an empty answer once the discovery
	 * time (NT, in 100 ms) is over.
	 */
	private void nodeDiscovery(int frameID, byte[] parameter) {
		String wanted = parameter.length > 0 ? new String(parameter, StandardCharsets.ISO_8859_1) : null;
		long delay = 100;
		for (Node node : remotes) {
			if (wanted != null && !wanted.equals(node.nodeIdentifier()))
				continue;
			byte[] answer = nodeAnswer(node);
			later(delay, () -> atResponse(frameID, "ND", STATUS_OK, answer));
			delay += 100;
		}
		long discoveryTime = Math.max(local.getInt("NT") * 100L, delay);
		later(discoveryTime, () -> atResponse(frameID, "ND", STATUS_OK, new byte[0]));
	}

	private byte[] nodeAnswer(Node node) {
		byte[] ni = node.nodeIdentifier().getBytes(StandardCharsets.ISO_8859_1);
		byte[] answer = new byte[10 + ni.length + 1 + 8];
		System.arraycopy(node.address16(), 0, answer, 0, 2);
		System.arraycopy(node.address64(), 0, answer, 2, 8);
		System.arraycopy(ni, 0, answer, 10, ni.length);
		int i = 10 + ni.length + 1;
		// Parent address, device type, status, profile and manufacturer.
		System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFE }, 0, answer, i, 2);
		answer[i + 2] = (byte) (node.getInt("SM") != 0 ? 2 : node.getInt("CE") == 1 ? 0 : 1);
		answer[i + 3] = 0;
		answer[i + 4] = (byte) 0xC1;
		answer[i + 5] = 0x05;
		answer[i + 6] = 0x10;
		answer[i + 7] = 0x1E;
		return answer;
	}

	private Node findNode(byte[] address64, byte[] address16) {
		boolean by16 = Arrays.equals(address64, UNKNOWN_64);
		for (Node node : remotes) {
			if (by16 ? Arrays.equals(node.address16(), address16) : Arrays.equals(node.address64(), address64))
				return node;
		}
		return null;
	}

	private void remoteATCommand(byte[] data) {
		int frameID = data[1] & 0xFF;
		byte[] address64 = Arrays.copyOfRange(data, 2, 10);
		byte[] address16 = Arrays.copyOfRange(data, 10, 12);
		int options = data[12] & 0xFF;
		String command = new String(data, 13, 2, StandardCharsets.ISO_8859_1).toUpperCase();
		byte[] parameter = Arrays.copyOfRange(data, 15, data.length);
		Node node = findNode(address64, address16);
		if (node == null) {
			// No node answers: the module gives up after its retries.
			later(500, () -> remoteATResponse(frameID, address64, address16, command, STATUS_TX_FAILURE, new byte[0]));
			return;
		}
		int[] status = new int[1];
		byte[] value;
		if (command.equals("FR")) {
			value = new byte[0];
			Node restarted = node;
			later(100, () -> {
				restarted.secureSession = false;
				restarted.queued.clear();
				restarted.current.clear();
				restarted.current.putAll(restarted.saved);
			});
		} else {
			value = execute(node, command, parameter, status);
			if (((options & 0x02) != 0 && parameter.length > 0 || command.equals("AC")) && status[0] == STATUS_OK)
				node.apply();
		}
		byte[] from64 = node.address64();
		byte[] from16 = node.address16();
		later(20, () -> remoteATResponse(frameID, from64, from16, command, status[0], value));
	}

	private void remoteATResponse(int frameID, byte[] address64, byte[] address16, String command, int status,
			byte[] value) {
		if (frameID == 0)
			return;
		byte[] frame = new byte[15 + value.length];
		frame[0] = (byte) 0x97;
		frame[1] = (byte) frameID;
		System.arraycopy(address64, 0, frame, 2, 8);
		System.arraycopy(address16, 0, frame, 10, 2);
		frame[12] = (byte) command.charAt(0);
		frame[13] = (byte) command.charAt(1);
		frame[14] = (byte) status;
		System.arraycopy(value, 0, frame, 15, value.length);
		sendFrame(frame);
	}

	/*
	 * Data.
	 */

	private void transmitRequest(byte[] data) {
		int frameID = data[1] & 0xFF;
		byte[] address64 = Arrays.copyOfRange(data, 2, 10);
		byte[] address16 = Arrays.copyOfRange(data, 10, 12);
		byte[] payload = Arrays.copyOfRange(data, 14, data.length);
		transmit(frameID, address64, address16, data[13], node -> {
			byte[] frame = new byte[12 + payload.length];
			frame[0] = (byte) 0x90;
			System.arraycopy(node.address64(), 0, frame, 1, 8);
			System.arraycopy(node.address16(), 0, frame, 9, 2);
			frame[11] = 0x01;
			System.arraycopy(payload, 0, frame, 12, payload.length);
			return frame;
		});
	}

	private void explicitTransmitRequest(byte[] data) {
		int frameID = data[1] & 0xFF;
		byte[] address64 = Arrays.copyOfRange(data, 2, 10);
		byte[] address16 = Arrays.copyOfRange(data, 10, 12);
		byte sourceEndpoint = data[12];
		byte destinationEndpoint = data[13];
		byte[] clusterAndProfile = Arrays.copyOfRange(data, 14, 18);
		byte[] payload = Arrays.copyOfRange(data, 20, data.length);
		boolean ota = destinationEndpoint == OTA_ENDPOINT && clusterAndProfile[0] == 0 && clusterAndProfile[1] == OTA_CLUSTER;
		transmit(frameID, address64, address16, data[19], node -> {
			// The OTA upgrade cluster is answered, other data echoed.
			byte[] answer = ota ? otaCommand(node, payload) : payload;
			if (answer == null)
				return null;
			byte[] frame = new byte[18 + answer.length];
			frame[0] = (byte) 0x91;
			System.arraycopy(node.address64(), 0, frame, 1, 8);
			System.arraycopy(node.address16(), 0, frame, 9, 2);
			// The echo comes back from the endpoint it was sent to.
			frame[11] = destinationEndpoint;
			frame[12] = sourceEndpoint;
			System.arraycopy(clusterAndProfile, 0, frame, 13, 4);
			frame[17] = 0x01;
			System.arraycopy(answer, 0, frame, 18, answer.length);
			return frame;
		});
	}

	private interface EchoBuilder {
		byte[] build(Node node);
	}

	/**
	 * Answers a transmit request with its transmit status; a remote stand-in node sends the data back (or its
	 * answer, when the builder gives one). A node whose SA secures data (bit 2) takes data only sent within a
	 * secure session (transmit option 0x10).
	 */
	private void transmit(int frameID, byte[] address64, byte[] address16, int options, EchoBuilder echo) {
		boolean broadcast = Arrays.equals(address64, BROADCAST_64);
		Node node = broadcast ? null : findNode(address64, address16);
		int delivery = broadcast || node != null ? DELIVERY_SUCCESS : DELIVERY_ADDRESS_NOT_FOUND;
		byte[] destination16 = node != null ? node.address16() : new byte[] { (byte) 0xFF, (byte) 0xFD };
		if (node != null && (node.getInt("SA") & 0x04) != 0 && !(node.secureSession && (options & 0x10) != 0)) {
			delivery = DELIVERY_NO_SECURE_SESSION;
			node = null;
		}
		int status = delivery;
		if (frameID != 0)
			later(20, () -> sendFrame(new byte[] { (byte) 0x8B, (byte) frameID, destination16[0], destination16[1], 0,
					(byte) status, 0 }));
		byte[] frame = node != null ? echo.build(node) : null;
		if (frame != null)
			later(40, () -> sendFrame(frame));
	}

	/*
	 * Over-the-air firmware update: the remote nodes are clients of the OTA upgrade cluster.
	 */

	/**
	 * A remote node's answer to an OTA cluster command of the server (ZCL frame: frame control, sequence number,
	 * command, then little-endian fields). To an image notify it queries the next image; once the server names
	 * one (manufacturer, image type and file version, the "image id", and its size) it asks for its blocks in
	 * turn, 64 bytes at most, then sends the upgrade end request with status 0, or 0x96 when the image is not one
	 * for it (see imageVersion); the upgrade end response makes it run the new firmware.
	 *
	 * @return The ZCL frame of its answer, or {@code null}.
	 */
	private byte[] otaCommand(Node node, byte[] zcl) {
		if (zcl.length < 3)
			return null;
		ByteBuffer in = ByteBuffer.wrap(zcl, 3, zcl.length - 3).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer out = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).put(zcl[1]);
		switch (zcl[2]) {
		case 0x00:
			// Image notify: query next image (field control, manufacturer, image type, current version).
			out.put((byte) 0x01).put((byte) 0).putShort((short) 0x101E).putShort((short) 0).putInt(node.getInt("VR"));
			break;
		case 0x02:
			// Query next image response: status, image id, image size.
			if (zcl.length < 16 || in.get() != 0)
				return null;
			node.otaImageId = Arrays.copyOfRange(zcl, 4, 12);
			node.otaSize = in.position(12).getInt();
			node.otaImage = new ByteArrayOutputStream();
			return otaBlockRequest(node, out);
		case 0x05:
			// Image block response: status, image id, offset, size, data.
			if (node.otaImage == null || zcl.length < 17 || in.get() != 0 || in.position(12).getInt() != node.otaImage.size())
				return null;
			node.otaImage.write(zcl, 17, Math.min(zcl[16] & 0xFF, zcl.length - 17));
			if (node.otaImage.size() < node.otaSize)
				return otaBlockRequest(node, out);
			// Upgrade end request: status, image id.
			boolean valid = imageVersion(node.otaImage.toByteArray(), true, "XFW") != null;
			out.put((byte) 0x06).put((byte) (valid ? 0 : 0x96)).put(node.otaImageId);
			break;
		case 0x07:
			// Upgrade end response: runs the new image.
			if (node.otaImage == null)
				return null;
			String version = imageVersion(node.otaImage.toByteArray(), true, "XFW");
			node.otaImage = null;
			if (version != null)
				install(node, version);
			return null;
		default:
			return null;
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	private static byte[] otaBlockRequest(Node node, ByteBuffer out) {
		out.put((byte) 0x03).put((byte) 0).put(node.otaImageId).putInt(node.otaImage.size()).put((byte) 64);
		return Arrays.copyOf(out.array(), out.position());
	}

	/*
	 * Secure sessions.
	 */

	/**
	 * Secure session control (0x2E: 64-bit address of the node, options (bit 0: log out), time-out (2 bytes),
	 * password): the module logs in to the node with SRP (see srpLogin) and answers with a secure session response
	 * (0xAE: response type (0 login, 1 logout), 64-bit address, status: 0 success, 1 invalid password, 3 no node
	 * answered).
	 */
	private void secureSessionControl(byte[] data) {
		if (data.length < 12)
			return;
		byte[] address64 = Arrays.copyOfRange(data, 1, 9);
		boolean logout = (data[9] & 0x01) != 0;
		Node node = findNode(address64, new byte[2]);
		int status;
		if (node == null) {
			status = 3;
		} else if (logout) {
			node.secureSession = false;
			status = 0;
		} else {
			node.secureSession = srpLogin(node, Arrays.copyOfRange(data, 12, data.length));
			status = node.secureSession ? 0 : 1;
		}
		byte[] frame = new byte[11];
		frame[0] = (byte) 0xAE;
		frame[1] = (byte) (logout ? 1 : 0);
		System.arraycopy(address64, 0, frame, 2, 8);
		frame[10] = (byte) status;
		later(100, () -> sendFrame(frame));
	}

	/**
	 * SRP-6a (1024-bit group of RFC 5054, SHA-256, user name "xbee") between this module, the client with the
	 * password, and the node, the server with the salt (*S) and verifier (*V, *W, *X, *Y) set on it: the node
	 * checks the client's evidence and the client the node's.
	 */
	private static boolean srpLogin(Node node, byte[] password) {
		ByteArrayOutputStream verifier = new ByteArrayOutputStream();
		for (String part : new String[] { "*V", "*W", "*X", "*Y" })
			verifier.writeBytes(node.current.getOrDefault(part, new byte[0]));
		byte[] salt = node.current.get("*S");
		if (salt == null || salt.length == 0 || verifier.size() == 0)
			return false;
		SRP6Client client = new SRP6Client();
		client.init(SRP6StandardGroups.rfc5054_1024, new SHA256Digest(), new SecureRandom());
		SRP6Server server = new SRP6Server();
		server.init(SRP6StandardGroups.rfc5054_1024, new BigInteger(1, verifier.toByteArray()), new SHA256Digest(),
				new SecureRandom());
		try {
			BigInteger clientCredentials = client.generateClientCredentials(salt, "xbee".getBytes(StandardCharsets.US_ASCII), password);
			client.calculateSecret(server.generateServerCredentials());
			server.calculateSecret(clientCredentials);
			return server.verifyClientEvidenceMessage(client.calculateClientEvidenceMessage())
					&& client.verifyServerEvidenceMessage(server.calculateServerEvidenceMessage());
		} catch (CryptoException e) {
			return false;
		}
	}

	/*
	 * Serial bootloader.
	 */

	/**
	 * The serial bootloader the module starts when it restarts with a break held. It reads at 115200 baud: a
	 * carriage return shows the menu ending in the prompt "BL >"; "1" receives a firmware image with XMODEM-CRC
	 * (SOH, block number, its complement, 128 bytes, CRC-16/XMODEM high byte first; EOT ends, answered with ACK,
	 * or CAN when the image is refused) and flashes it; "3" receives a modem firmware image the same way and
	 * installs it in the modem (MV); "2" runs the flashed firmware. The image format is read by imageVersion.
	 */
	private class Bootloader {

		static final int BAUD_RATE = 115200;
		private static final String MENU = "\r\nStand-in bootloader\r\n1. upload firmware\r\n2. run firmware\r\n3. upload modem firmware\r\nBL >";
		private static final int SOH = 0x01;
		private static final int EOT = 0x04;
		private static final int ACK = 0x06;
		private static final int NAK = 0x15;
		private static final int CAN = 0x18;

		private final byte[] packet = new byte[133];
		private ByteArrayOutputStream image;
		private int packetLength;
		private int expectedBlock;
		private boolean started;
		/** Whether the image being received is a modem firmware image. */
		private boolean modem;

		void received(int b) {
			synchronized (StandinModule.this) {
				if (bootloader != this)
					return;
				if (image != null)
					xmodem(b);
				else if (b == '\r')
					write(MENU.getBytes(StandardCharsets.US_ASCII));
				else if (b == '1' || b == '3' && local.current.containsKey("MV"))
					startUpload(b == '3');
				else if (b == '2')
					run();
			}
		}

		private void startUpload(boolean modem) {
			this.modem = modem;
			image = new ByteArrayOutputStream();
			packetLength = 0;
			expectedBlock = 1;
			started = false;
			requestImage(0);
		}

		/**
		 * Asks for the image with a 'C' each second until the sender starts (for a minute).
		 */
		private void requestImage(int tries) {
			if (bootloader != this || image == null || started)
				return;
			if (tries == 60) {
				image = null;
				return;
			}
			write(new byte[] { 'C' });
			later(1000, () -> requestImage(tries + 1));
		}

		private void xmodem(int b) {
			started = true;
			if (packetLength == 0) {
				if (b == EOT) {
					finishUpload();
					return;
				}
				if (b == CAN)
					image = null;
				if (b != SOH)
					return;
			}
			packet[packetLength++] = (byte) b;
			if (packetLength < packet.length)
				return;
			packetLength = 0;
			int block = packet[1] & 0xFF;
			int crc = ((packet[131] & 0xFF) << 8) | (packet[132] & 0xFF);
			boolean valid = (packet[2] & 0xFF) == (~block & 0xFF) && crc16(packet, 3, 128) == crc;
			if (valid && block == ((expectedBlock - 1) & 0xFF)) {
				// The sender missed the ACK of the block before.
				write(new byte[] { ACK });
				return;
			}
			if (!valid || block != (expectedBlock & 0xFF)) {
				write(new byte[] { NAK });
				return;
			}
			image.write(packet, 3, 128);
			if (expectedBlock == 1 && imageVersion(image.toByteArray(), false, modem ? "XMF" : "XFW") == null) {
				// Not an image for this module.
				image = null;
				write(new byte[] { CAN, CAN });
				return;
			}
			expectedBlock++;
			write(new byte[] { ACK });
		}

		private void finishUpload() {
			String version = imageVersion(image.toByteArray(), true, modem ? "XMF" : "XFW");
			image = null;
			if (version == null) {
				write(new byte[] { CAN, CAN });
				return;
			}
			if (modem)
				Arrays.asList(local.saved, local.current).forEach(values -> values.put("MV", HexUtils.hexStringToByteArray(version)));
			else
				install(local, version);
			write(new byte[] { ACK });
		}

		private void run() {
			bootloader = null;
			restart();
		}
	}

	/**
	 * Reads the header of a firmware image, a format of our own: one line of ASCII text
	 * "<kind: XFW, or XMF for a modem image> hardware=<first byte of HV, hex> version=<VR, 4 to 6 hex digits> length=<body size, decimal>
	 * crc32=<CRC-32 of the body, 8 hex digits>" ended by '\n', then the body (XMODEM pads the end with 0xFF).
	 *
	 * @param complete Whether the whole image is there (its body length and CRC-32 are then checked too).
	 * @param kind The kind of image wanted.
	 * @return The image's firmware version if it is an image for this module's hardware, else {@code null}.
	 */
	private String imageVersion(byte[] data, boolean complete, String kind) {
		int end = 0;
		while (end < data.length && data[end] != '\n')
			end++;
		if (end == data.length)
			return null;
		Matcher header = IMAGE_HEADER.matcher(new String(data, 0, end, StandardCharsets.ISO_8859_1));
		// The remote nodes have the hardware of the module.
		if (!header.matches() || !header.group(1).equals(kind) || Integer.parseInt(header.group(2), 16) != (pad(local.current.get("HV"), 2)[0] & 0xFF))
			return null;
		if (complete) {
			int length = Integer.parseInt(header.group(4));
			if (end + 1 + length > data.length)
				return null;
			CRC32 crc = new CRC32();
			crc.update(data, end + 1, length);
			if (crc.getValue() != Long.parseLong(header.group(5), 16))
				return null;
		}
		return header.group(3).toUpperCase();
	}

	/**
	 * Flashes a firmware version into the module or one of its remote nodes: VR changes, the firmware definition
	 * of the new version gives the defaults (and, for the module, the allowed values), and the values set so far
	 * stay.
	 */
	private void install(Node node, String version) {
		byte[] vr = HexUtils.hexStringToByteArray(version);
		if (node == local)
			definitions.clear();
		Map<String, byte[]> defaults = firmwareDefaults(node.current.get("HV"), vr);
		defaults.put("VR", vr);
		node.defaults.putAll(defaults);
		for (Map<String, byte[]> values : Arrays.asList(node.saved, node.current)) {
			values.put("VR", vr);
			defaults.forEach(values::putIfAbsent);
		}
	}

	/**
	 * CRC-16/XMODEM (polynomial 0x1021, initial value 0).
	 */
	private static int crc16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/*
	 * Transparent mode (AP 0): only command mode is served.
	 */

	private synchronized void transparentByte(int b) {
		long now = System.currentTimeMillis();
		long guardTime = local.getInt("GT");
		int commandChar = local.getInt("CC");
		if (commandMode && now - lastCommandTime > local.getInt("CT") * 100L)
			commandMode = false;
		if (!commandMode) {
			if (b == commandChar && (plusCount > 0 || now - lastByteTime >= guardTime)) {
				plusCount++;
				if (plusCount == 3) {
					long sequenceTime = now;
					later(guardTime, () -> {
						if (lastByteTime == sequenceTime && plusCount == 3) {
							commandMode = true;
							lastCommandTime = System.currentTimeMillis();
							commandLine.setLength(0);
							write("OK\r".getBytes(StandardCharsets.US_ASCII));
						}
						plusCount = 0;
					});
				}
			} else {
				// A MicroPython REPL (AP 4) gets the byte, after the command characters it held back.
				if (local.getInt("AP") == 4)
					repl(plusCount, commandChar, b);
				plusCount = 0;
			}
			lastByteTime = now;
			return;
		}
		lastByteTime = now;
		lastCommandTime = now;
		if (b != '\r') {
			commandLine.append((char) b);
			return;
		}
		String line = commandLine.toString().trim();
		commandLine.setLength(0);
		write((commandLineAnswer(line) + "\r").getBytes(StandardCharsets.ISO_8859_1));
		// Values written in command mode take effect once AC or CN is answered.
		if (line.equalsIgnoreCase("ATAC") || line.equalsIgnoreCase("ATCN"))
			local.apply();
	}

	private boolean isText(String command) {
		Definition definition = definitions.get(command);
		return TEXT_PARAMETERS.contains(command) || definition != null && definition.kind.equals("text") && definition.ascii;
	}

	private String commandLineAnswer(String line) {
		if (!line.toUpperCase().startsWith("AT"))
			return "ERROR";
		if (line.length() == 2)
			return "OK";
		if (line.length() < 4)
			return "ERROR";
		String command = line.substring(2, 4).toUpperCase();
		String text = line.substring(4).trim();
		byte[] parameter;
		if (text.isEmpty())
			parameter = new byte[0];
		else if (isText(command))
			parameter = text.getBytes(StandardCharsets.ISO_8859_1);
		else if (HexUtils.isHexString(text))
			parameter = HexUtils.hexStringToByteArray(text);
		else
			return "ERROR";
		if (command.equals("FR")) {
			later(RESTART_DELAY, this::restart);
			return "OK";
		}
		int[] status = new int[1];
		byte[] value = execute(local, command, parameter, status);
		if (status[0] != STATUS_OK)
			return "ERROR";
		if (command.equals("FS"))
			return value.length == 0 ? "OK" : new String(value, StandardCharsets.ISO_8859_1);
		if (parameter.length > 0 || EXECUTE_COMMANDS.contains(command))
			return "OK";
		if (isText(command))
			return new String(value, StandardCharsets.ISO_8859_1);
		String hex = HexUtils.byteArrayToHexString(value).replaceFirst("^0+(?=.)", "");
		return hex.isEmpty() ? "0" : hex;
	}

	/**
	 * The MicroPython REPL of AP 4, a plain one that runs no Python: it echoes what it gets and answers each line
	 * with a new prompt. Ctrl+D (soft reset) leaves it: the module is back in API mode (AP 1).
	 */
	private void repl(int heldCommandChars, int commandChar, int b) {
		StringBuilder echo = new StringBuilder(String.valueOf((char) commandChar).repeat(heldCommandChars));
		if (b == 0x04) {
			local.current.put("AP", new byte[] { 1 });
			echo.append("\r\nMPY: soft reboot\r\n");
		} else {
			echo.append(b == '\r' ? "\r\n>>> " : String.valueOf((char) b));
		}
		write(echo.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Diagnostic logging of a cellular module: while #E is not 0, a Diagnostic Logging frame (log type #E) with
	 * the state of the modem each second.
	 */
	private synchronized void diagnosticLog() {
		int logType = local.getInt("#E");
		if (out == null || bootloader != null || logType == 0 || (apiMode() != 1 && apiMode() != 2))
			return;
		byte[] text = ("modem state: AI " + HexUtils.byteArrayToHexString(local.current.get("AI")) + ", AM "
				+ local.getInt("AM")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[2 + text.length];
		frame[0] = (byte) 0xBE;
		frame[1] = (byte) logType;
		System.arraycopy(text, 0, frame, 2, text.length);
		sendFrame(frame);
	}
}
