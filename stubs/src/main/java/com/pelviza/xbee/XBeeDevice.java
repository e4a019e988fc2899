/*
 * Replacement for the absent radio-module library: a module reached through an XBeeInterface. A local device
 * talks API frames (or transparent command mode) over its serial port: synchronous AT commands matched by frame
 * id with time-outs, parameters read/written/executed, packet and raw listeners, transmit requests, remote AT
 * through the local device, identity and role of the module. Remote nodes are RemoteXBeeDevice objects.
 */
package com.pelviza.xbee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeePacketSendListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawSendListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeIMEIAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;

public class XBeeDevice implements XBeeInterface {

	/** Whether the next XBee.getXBeeDevice call determines the role of the module (reset after each call). */
	public static boolean SHOULD_DETERMINE_ROLE = true;

	public static final int DEFAULT_TIMEOUT = 2000;

	// API frame types this class builds or reads.
	static final int FRAME_AT_COMMAND = 0x08;
	static final int FRAME_AT_COMMAND_QUEUE = 0x09;
	static final int FRAME_TRANSMIT_REQUEST = 0x10;
	static final int FRAME_EXPLICIT_ADDRESSING = 0x11;
	static final int FRAME_REMOTE_AT_COMMAND = 0x17;
	static final int FRAME_AT_COMMAND_RESPONSE = 0x88;
	static final int FRAME_TX_STATUS = 0x89;
	static final int FRAME_MODEM_STATUS = 0x8A;
	static final int FRAME_TRANSMIT_STATUS = 0x8B;
	static final int FRAME_REMOTE_AT_COMMAND_RESPONSE = 0x97;

	/** Delivery status of a transmit status frame that means the remote has no secure session open. */
	private static final int NO_SECURE_SESSION_STATUS = 0x34;
	static final int FRAME_SECURE_SESSION_CONTROL = 0x2E;
	static final int FRAME_SECURE_SESSION_RESPONSE = 0xAE;
	private static final int SESSION_INVALID_PASSWORD = 0x01;
	/** Time a secure session lasts without traffic, in 100 ms. */
	private static final int SESSION_TIMEOUT = 3000;

	protected XBeeInterface xbeeInterface;

	// Identity.
	protected XBee64BitAddress xbee64BitAddress = XBee64BitAddress.UNKNOWN_ADDRESS;
	protected XBee16BitAddress xbee16BitAddress = XBee16BitAddress.UNKNOWN_ADDRESS;
	protected String nodeIdentifier;
	protected HardwareVersion hardwareVersion;
	protected String firmwareVersion;
	protected XBeeProtocol protocol = XBeeProtocol.GENERIC;
	protected XBeeDeviceType deviceType = XBeeDeviceType.UNKNOWN;
	protected XBeeMode actualMode = XBeeMode.DEFAULT;
	protected XBeeRegion regionLock = XBeeRegion.UNKNOWN;
	protected int compatibilityNumber;
	protected boolean bleEnabled;
	protected boolean encryptionEnabled;
	protected int drmIndicator = -1;
	protected String modemVersion;
	protected XBeeIMEIAddress imeiAddress;
	protected Inet6Address ipv6Address;
	protected boolean initialized;

	// Flags raised when a value is seen to change; polled and reset by the program.
	private volatile boolean portConfigChanged;
	private volatile boolean modeChanged;
	private volatile boolean nameChanged;
	private volatile boolean fwChanged;
	private volatile boolean typeChanged;
	private volatile boolean encryptionChanged;
	private volatile boolean bleEnabledChanged;
	private volatile boolean drmIndicatorChanged;
	private volatile boolean modemVersionChanged;
	private volatile boolean resetDevice;

	// Communication.
	private volatile XBeeMode mode = XBeeMode.DEFAULT;
	protected int timeout = DEFAULT_TIMEOUT;
	protected int remoteATCommandOptions = 0x02;
	private int frameID;
	private volatile boolean inATCommandMode;
	/** The operating mode an AP written to the local module selects once the module applies it. */
	private volatile XBeeMode pendingMode;
	private ISecureSessionListener secureSessionListener;
	private final Set<XBee64BitAddress> secureSessions = ConcurrentHashMap.newKeySet();
	private volatile Thread readerThread;
	private volatile ExecutorService listenerThread;
	private final Object writeLock = new Object();
	private final Map<Integer, LinkedBlockingQueue<XBeePacket>> pendingResponses = new ConcurrentHashMap<>();
	private final LinkedBlockingQueue<Integer> modemStatuses = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<byte[]> secureSessionResponses = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<byte[]> rawReceived = new LinkedBlockingQueue<>();
	private final List<XBeePacketReceiveListener> packetReceiveListeners = new CopyOnWriteArrayList<>();
	private final List<XBeePacketSendListener> packetSendListeners = new CopyOnWriteArrayList<>();
	private final List<XBeeRawReceiveListener> rawReceiveListeners = new CopyOnWriteArrayList<>();
	private final List<XBeeRawSendListener> rawSendListeners = new CopyOnWriteArrayList<>();

	public XBeeDevice(XBeeInterface xbeeInterface) {
		this.xbeeInterface = xbeeInterface;
	}

	/*
	 * Connection.
	 */

	/**
	 * Opens the link to the module. When the operating mode is not known yet it is found out first: an API frame
	 * asking for AP, then transparent command mode.
	 */
	@Override
	public void connect() throws XBeeException, InvalidModeException {
		AbstractXBeeSerialPort port;
		synchronized (this) {
			if (isConnected())
				return;
			xbeeInterface.connect();
			if (!(xbeeInterface instanceof AbstractXBeeSerialPort)) {
				xbeeInterface.disconnect();
				throw new XBeeException(XBeeException.CONNECTION_ERROR, "The link " + xbeeInterface + " carries no frames.");
			}
			port = (AbstractXBeeSerialPort) xbeeInterface;
			inATCommandMode = false;
			pendingResponses.clear();
			rawReceived.clear();
			modemStatuses.clear();
			InputStream in = port.getInputStream();
			listenerThread = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "XBee listeners " + port.getPort());
				t.setDaemon(true);
				return t;
			});
			readerThread = new Thread(() -> readLoop(in), "XBee reader " + port.getPort());
			readerThread.setDaemon(true);
			readerThread.start();
		}
		if (mode == XBeeMode.DEFAULT) {
			try {
				determineOperatingMode();
			} catch (XBeeException e) {
				disconnect();
				throw e;
			}
		}
	}

	@Override
	public void disconnect() {
		Thread reader;
		synchronized (this) {
			reader = readerThread;
			readerThread = null;
			if (listenerThread != null)
				listenerThread.shutdown();
			listenerThread = null;
			if (xbeeInterface != null)
				xbeeInterface.disconnect();
		}
		if (reader != null && reader != Thread.currentThread())
			reader.interrupt();
		inATCommandMode = false;
	}

	@Override
	public boolean isConnected() {
		return xbeeInterface != null && xbeeInterface.isConnected() && readerThread != null;
	}

	/**
	 * Opens the link, reads the identity of the module (and its role) and closes the link again.
	 */
	void identify(boolean determineRole) throws XBeeException {
		try {
			connect();
			readDeviceInfo();
			if (determineRole)
				deviceType = determineDeviceType();
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		} finally {
			if (inATCommandMode) {
				try {
					exitATCommandMode();
				} catch (XBeeException | InvalidModeException e) {
					// The module leaves command mode by itself after its time-out.
				}
			}
			disconnect();
		}
	}

	private void determineOperatingMode() throws XBeeException {
		// An AP request in API mode; a module in API mode with escapes understands it too (no byte to escape).
		mode = XBeeMode.API;
		try {
			ATCommandResponse response = sendATCommand(new ATCommand("AP"), Math.min(timeout, DEFAULT_TIMEOUT));
			if (response.getResponseStatus() == ATCommandStatus.OK) {
				XBeeMode configured = XBeeMode.getById(ByteUtils.byteArrayToInt(response.getResponse()));
				actualMode = configured;
				mode = configured == XBeeMode.API_ESCAPE ? XBeeMode.API_ESCAPE : XBeeMode.API;
				return;
			}
		} catch (XBeeException e) {
			// Not in API mode: try command mode.
		}
		mode = XBeeMode.AT;
		try {
			enterATCommandMode();
			ATCommandResponse response = sendATCommand(new ATCommand("AP"), timeout);
			if (response.getResponseStatus() == ATCommandStatus.OK)
				actualMode = XBeeMode.getById(ByteUtils.byteArrayToInt(response.getResponse()));
			else
				actualMode = XBeeMode.AT;
			return;
		} catch (XBeeException | InvalidModeException e) {
			mode = XBeeMode.DEFAULT;
		}
		throw new XBeeException(XBeeException.TIMEOUT, "No module answers on " + xbeeInterface + ".");
	}

	/*
	 * Reading.
	 */

	private void readLoop(InputStream in) {
		try {
			while (Thread.currentThread() == readerThread) {
				int b = in.read();
				if (b < 0)
					break;
				XBeeMode current = mode;
				if (current.isApi() && !inATCommandMode) {
					if ((b & 0xFF) == 0x7E) {
						XBeePacket packet = new XBeePacketParser(in, current).parsePacket();
						if (packet != null)
							packetReceived(packet);
					}
					continue;
				}
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
				chunk.write(b);
				while (in.available() > 0 && chunk.size() < 1024) {
					int next = in.read();
					if (next < 0)
						break;
					chunk.write(next);
				}
				byte[] data = chunk.toByteArray();
				rawReceived.add(data);
				if (!inATCommandMode)
					notifyListeners(() -> {
						for (XBeeRawReceiveListener listener : rawReceiveListeners)
							listener.dataReceived(data);
					});
			}
		} catch (IOException e) {
			// The port was closed.
		}
	}

	private void packetReceived(XBeePacket packet) {
		byte[] data = packet.getPacketData();
		if (data != null && data.length > 0) {
			int type = data[0] & 0xFF;
			if (type == FRAME_MODEM_STATUS && data.length > 1)
				modemStatuses.add(data[1] & 0xFF);
			if (type == FRAME_SECURE_SESSION_RESPONSE && data.length >= 11)
				secureSessionResponses.add(data);
			if (hasFrameID(type) && data.length > 1) {
				LinkedBlockingQueue<XBeePacket> queue = pendingResponses.get(data[1] & 0xFF);
				if (queue != null)
					queue.add(packet);
			}
		}
		notifyListeners(() -> {
			for (XBeePacketReceiveListener listener : packetReceiveListeners)
				listener.packetReceived(packet);
		});
	}

	/**
	 * Calls listeners on the listener thread of the device, in the order the data arrived, so that a listener may
	 * itself wait for an answer of the module.
	 */
	private void notifyListeners(Runnable call) {
		ExecutorService executor = listenerThread;
		if (executor == null)
			return;
		try {
			executor.execute(() -> {
				try {
					call.run();
				} catch (RuntimeException e) {
					// A failing listener must not stop the others.
				}
			});
		} catch (java.util.concurrent.RejectedExecutionException e) {
			// Disconnected meanwhile.
		}
	}

	/**
	 * Starts collecting every response frame with the given frame id (several answers to one request, as for
	 * ND); stop with {@link #stopCollecting(int, LinkedBlockingQueue)}.
	 */
	LinkedBlockingQueue<XBeePacket> collectResponses(int frameID) {
		LinkedBlockingQueue<XBeePacket> queue = new LinkedBlockingQueue<>();
		pendingResponses.put(frameID, queue);
		return queue;
	}

	void stopCollecting(int frameID, LinkedBlockingQueue<XBeePacket> queue) {
		pendingResponses.remove(frameID, queue);
	}

	private static boolean hasFrameID(int responseType) {
		return responseType == FRAME_AT_COMMAND_RESPONSE || responseType == FRAME_TX_STATUS
				|| responseType == FRAME_TRANSMIT_STATUS || responseType == FRAME_REMOTE_AT_COMMAND_RESPONSE;
	}

	/*
	 * Writing.
	 */

	private AbstractXBeeSerialPort port() throws XBeeException {
		if (!isConnected())
			throw new XBeeException(XBeeException.CONNECTION_ERROR, "The device " + getAddressString() + " is not open.");
		return (AbstractXBeeSerialPort) xbeeInterface;
	}

	private void writeBytes(byte[] data) throws XBeeException {
		AbstractXBeeSerialPort port = port();
		try {
			synchronized (writeLock) {
				port.writeData(data);
			}
		} catch (IOException e) {
			throw new XBeeException(XBeeException.COMMUNICATION_ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Builds the frame of the given frame data and writes it in the current API mode.
	 */
	protected XBeePacket sendFrameData(byte[] frameData) throws XBeeException, InvalidModeException {
		XBeePacket packet = XBeePacket.generateAPIPacket(frameData, XBeeMode.API);
		sendXBeePacketAsync(packet);
		return packet;
	}

	/**
	 * Sends the frame and waits for the response frame of the same frame id (null for frame id 0).
	 */
	protected XBeePacket sendAndWait(byte[] frameData, int timeoutMs) throws XBeeException, InvalidModeException {
		int id = frameData[1] & 0xFF;
		if (id == 0) {
			sendFrameData(frameData);
			return null;
		}
		LinkedBlockingQueue<XBeePacket> queue = new LinkedBlockingQueue<>();
		pendingResponses.put(id, queue);
		try {
			sendFrameData(frameData);
			XBeePacket response = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (response == null)
				throw new XBeeException(XBeeException.TIMEOUT);
			return response;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException(XBeeException.TIMEOUT, "Interrupted while waiting for the response.", e);
		} finally {
			pendingResponses.remove(id, queue);
		}
	}

	public void sendXBeePacketAsync(XBeePacket packet) throws XBeeException, InvalidModeException {
		if (isRemote()) {
			getLocalXBeeDevice().sendXBeePacketAsync(packet);
			return;
		}
		XBeeMode current = mode;
		if (!current.isApi())
			throw new InvalidModeException(current);
		writeBytes(current == XBeeMode.API_ESCAPE ? packet.generateByteArrayEscaped() : packet.generateByteArray());
		for (XBeePacketSendListener listener : packetSendListeners)
			listener.packetSent(packet);
	}

	/**
	 * Sends the packet and returns the response frame with its frame id (null when the frame id is 0).
	 */
	public XBeePacket sendXBeePacket(XBeePacket packet) throws XBeeException, InvalidModeException {
		if (isRemote())
			return getLocalXBeeDevice().sendXBeePacket(packet);
		if (!mode.isApi())
			throw new InvalidModeException(mode);
		byte[] data = packet.getPacketData();
		if (data == null || data.length < 2) {
			sendXBeePacketAsync(packet);
			return null;
		}
		int id = data[1] & 0xFF;
		if (id == 0) {
			sendXBeePacketAsync(packet);
			return null;
		}
		LinkedBlockingQueue<XBeePacket> queue = new LinkedBlockingQueue<>();
		pendingResponses.put(id, queue);
		try {
			sendXBeePacketAsync(packet);
			XBeePacket response = queue.poll(timeout, TimeUnit.MILLISECONDS);
			if (response == null)
				throw new XBeeException(XBeeException.TIMEOUT);
			return response;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException(XBeeException.TIMEOUT, "Interrupted while waiting for the response.", e);
		} finally {
			pendingResponses.remove(id, queue);
		}
	}

	/**
	 * Writes raw bytes (in API modes, the bytes of frames built by the caller).
	 */
	public void sendRawDataAsync(byte[] data) throws XBeeException, InvalidModeException {
		if (isRemote())
			throw new InvalidModeException("Raw data is written to a local device only.");
		writeBytes(data);
		for (XBeeRawSendListener listener : rawSendListeners)
			listener.dataSent(data);
	}

	/**
	 * Writes raw bytes and returns the bytes received back until {@code length} bytes arrived.
	 *
	 * @throws XBeeException with error code 3 when they do not arrive within the time-out.
	 */
	public byte[] sendRawData(byte[] data, int length, int timeoutMs) throws XBeeException {
		rawReceived.clear();
		try {
			sendRawDataAsync(data);
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		}
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (received.size() < length) {
				long left = end - System.currentTimeMillis();
				byte[] chunk = left > 0 ? rawReceived.poll(left, TimeUnit.MILLISECONDS) : null;
				if (chunk == null)
					throw new XBeeException(XBeeException.TIMEOUT);
				received.write(chunk, 0, chunk.length);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException(XBeeException.TIMEOUT, "Interrupted while waiting for data.", e);
		}
		return received.toByteArray();
	}

	/*
	 * Transparent command mode.
	 */

	public void enterATCommandMode() throws XBeeException, InvalidModeException {
		if (isRemote())
			throw new InvalidModeException("Command mode is for local devices only.");
		if (mode.isApi())
			throw new InvalidModeException(mode);
		if (inATCommandMode)
			return;
		port();
		char c = XBee.getCommandModeChar();
		try {
			Thread.sleep(XBee.getGuardTime());
			rawReceived.clear();
			inATCommandMode = true;
			writeBytes(new byte[] { (byte) c, (byte) c, (byte) c });
			String answer = readLine(XBee.getGuardTime() + timeout);
			if (!answer.trim().equals("OK")) {
				inATCommandMode = false;
				throw new XBeeException(XBeeException.INVALID_RESPONSE, "Unexpected answer to the command sequence: " + answer);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			inATCommandMode = false;
			throw new XBeeException(XBeeException.TIMEOUT, "Interrupted.", e);
		} catch (XBeeException e) {
			inATCommandMode = false;
			throw e;
		}
	}

	public void exitATCommandMode() throws XBeeException, InvalidModeException {
		if (isRemote())
			throw new InvalidModeException("Command mode is for local devices only.");
		if (mode.isApi())
			throw new InvalidModeException(mode);
		boolean wasInCommandMode = inATCommandMode;
		inATCommandMode = true;
		try {
			rawReceived.clear();
			writeBytes("ATCN\r".getBytes(StandardCharsets.US_ASCII));
			String answer = readLine(timeout);
			if (!answer.trim().equals("OK"))
				throw new XBeeException(XBeeException.INVALID_RESPONSE, "Unexpected answer to ATCN: " + answer);
			inATCommandMode = false;
		} catch (XBeeException e) {
			inATCommandMode = wasInCommandMode;
			throw e;
		}
	}

	public boolean isInATCommandMode() throws XBeeException, InvalidModeException {
		return inATCommandMode;
	}

	private String readLine(int timeoutMs) throws XBeeException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				long left = end - System.currentTimeMillis();
				byte[] chunk = left > 0 ? rawReceived.poll(left, TimeUnit.MILLISECONDS) : null;
				if (chunk == null)
					throw new XBeeException(XBeeException.TIMEOUT);
				for (int i = 0; i < chunk.length; i++) {
					if (chunk[i] == '\r') {
						// Keep what follows the line for the next read.
						if (i + 1 < chunk.length)
							rawReceived.add(Arrays.copyOfRange(chunk, i + 1, chunk.length));
						return line.toString(StandardCharsets.ISO_8859_1);
					}
					line.write(chunk[i]);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException(XBeeException.TIMEOUT, "Interrupted.", e);
		}
	}

	private ATCommandResponse sendATCommandInCommandMode(ATCommand command, int timeoutMs) throws XBeeException,
			InvalidModeException {
		if (!inATCommandMode)
			enterATCommandMode();
		StringBuilder text = new StringBuilder("AT").append(command.getCommand());
		byte[] parameter = command.getParameter();
		if (parameter != null && parameter.length > 0) {
			if (isTextParameter(command.getCommand()))
				text.append(new String(parameter, StandardCharsets.ISO_8859_1));
			else
				text.append(HexUtils.byteArrayToHexString(parameter));
		}
		text.append('\r');
		rawReceived.clear();
		writeBytes(text.toString().getBytes(StandardCharsets.ISO_8859_1));
		String answer = readLine(timeoutMs);
		if (answer.equals("ERROR"))
			return new ATCommandResponse(command, null, ATCommandStatus.ERROR);
		if (parameter != null || answer.equals("OK"))
			return new ATCommandResponse(command, null, ATCommandStatus.OK);
		byte[] value;
		if (isTextParameter(command.getCommand()))
			value = answer.getBytes(StandardCharsets.ISO_8859_1);
		else
			value = HexUtils.hexStringToByteArray(answer.trim());
		return new ATCommandResponse(command, value, ATCommandStatus.OK);
	}

	private static boolean isTextParameter(String command) {
		return command.equals("NI") || command.equals("DN");
	}

	/*
	 * AT commands and parameters.
	 */

	/**
	 * Sends an AT command and waits for its response.
	 *
	 * @throws XBeeException on time-out (error code 3) or a communication failure.
	 */
	public ATCommandResponse sendATCommand(ATCommand command, int timeoutMs) throws XBeeException {
		try {
			if (!mode.isApi())
				return sendATCommandInCommandMode(command, timeoutMs);
			byte[] frame = atCommandFrame(FRAME_AT_COMMAND, getNextFrameID(), command);
			XBeePacket response = sendAndWait(frame, timeoutMs);
			return atCommandResponse(command, response.getPacketData(), 2);
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		}
	}

	/**
	 * Sends an AT command without waiting for its response.
	 */
	public void sendATCommandAsync(ATCommand command) throws XBeeException, InvalidModeException {
		if (!mode.isApi())
			throw new InvalidModeException(mode);
		sendFrameData(atCommandFrame(FRAME_AT_COMMAND, getNextFrameID(), command));
	}

	/**
	 * Sends the commands in order, each after the answer of the previous one.
	 *
	 * @throws XBeeException when one of them is not answered with OK.
	 */
	public void sendQueueATCommands(List<ATCommand> commands) throws XBeeException {
		for (ATCommand command : commands) {
			ATCommandResponse response = sendATCommand(command, timeout);
			checkStatus(command, response);
		}
	}

	static byte[] atCommandFrame(int type, int frameID, ATCommand command) {
		byte[] parameter = command.getParameter() != null ? command.getParameter() : new byte[0];
		byte[] frame = new byte[4 + parameter.length];
		frame[0] = (byte) type;
		frame[1] = (byte) frameID;
		frame[2] = (byte) command.getCommand().charAt(0);
		frame[3] = (byte) command.getCommand().charAt(1);
		System.arraycopy(parameter, 0, frame, 4, parameter.length);
		return frame;
	}

	/**
	 * Reads status and value of an AT or remote AT response frame; {@code commandOffset} is the index of the
	 * two command characters in the frame data.
	 */
	static ATCommandResponse atCommandResponse(ATCommand command, byte[] data, int commandOffset) throws XBeeException {
		if (data == null || data.length < commandOffset + 3)
			throw new XBeeException(XBeeException.INVALID_RESPONSE);
		String answered = new String(data, commandOffset, 2, StandardCharsets.ISO_8859_1);
		if (!answered.equalsIgnoreCase(command.getCommand()))
			throw new XBeeException(XBeeException.INVALID_RESPONSE, "Response to " + answered + " instead of "
					+ command.getCommand() + ".");
		ATCommandStatus status = ATCommandStatus.get(data[commandOffset + 2] & 0xFF);
		byte[] value = Arrays.copyOfRange(data, commandOffset + 3, data.length);
		return new ATCommandResponse(command, value, status);
	}

	private static void checkStatus(ATCommand command, ATCommandResponse response) throws XBeeException {
		if (response == null || response.getResponseStatus() != ATCommandStatus.OK)
			throw new XBeeException(XBeeException.OPERATION_ERROR, "Error executing " + command.getCommand() + " ("
					+ (response == null || response.getResponseStatus() == null ? "no response"
							: response.getResponseStatus().getDescription()) + ").");
	}

	/**
	 * @return The value of the parameter.
	 */
	public byte[] getParameter(String parameter) throws XBeeException {
		ATCommand command = new ATCommand(parameter);
		ATCommandResponse response = sendATCommand(command, timeout);
		checkStatus(command, response);
		return response.getResponse() != null ? response.getResponse() : new byte[0];
	}

	/**
	 * Writes the parameter, or executes it when {@code value} is null.
	 */
	public void setParameter(String parameter, byte[] value) throws XBeeException {
		setParameter(parameter, value, true);
	}

	/**
	 * Writes the parameter without applying it: the local module keeps it queued until AC (a remote node applies
	 * it at once; in command mode values always wait for AC).
	 */
	public void queueParameter(String parameter, byte[] value) throws XBeeException {
		setParameter(parameter, value, false);
	}

	private void setParameter(String parameter, byte[] value, boolean apply) throws XBeeException {
		ATCommand command = new ATCommand(parameter, value);
		ATCommandResponse response;
		if (apply || isRemote() || !mode.isApi()) {
			response = sendATCommand(command, timeout);
		} else {
			try {
				response = atCommandResponse(command,
						sendAndWait(atCommandFrame(FRAME_AT_COMMAND_QUEUE, getNextFrameID(), command), timeout).getPacketData(), 2);
			} catch (InvalidModeException e) {
				throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
			}
		}
		checkStatus(command, response);
		if (value != null)
			parameterWritten(parameter.toUpperCase(), value);
		if (isRemote())
			return;
		if (parameter.equalsIgnoreCase("AP") && value != null)
			pendingMode = XBeeMode.getById(ByteUtils.byteArrayToInt(value));
		// The module switches once its answer is out: on AC, or at once for a value written in an API frame.
		if (pendingMode != null && (parameter.equalsIgnoreCase("AC") || apply && value != null && mode.isApi()))
			followMode();
	}

	/**
	 * Talks to the module in the operating mode it switched to (leaving command mode first for an API mode).
	 */
	private void followMode() throws XBeeException {
		XBeeMode next = pendingMode;
		pendingMode = null;
		if (inATCommandMode && next.isApi()) {
			try {
				exitATCommandMode();
			} catch (InvalidModeException e) {
				throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
			}
		}
		mode = next;
		actualMode = next;
	}

	public void executeParameter(String parameter) throws XBeeException {
		setParameter(parameter, null);
	}

	/**
	 * @return The value of the parameter as hexadecimal text.
	 */
	public String readParameter(String parameter) throws XBeeException {
		return HexUtils.byteArrayToHexString(getParameter(parameter));
	}

	/**
	 * Reads a parameter of the node with the given address through this (local) device.
	 */
	public String readRemoteParameter(String parameter, XBee64BitAddress address) throws XBeeException {
		ATCommand command = new ATCommand(parameter);
		ATCommandResponse response;
		try {
			response = getLocalXBeeDevice().sendRemoteATCommand(address, XBee16BitAddress.UNKNOWN_ADDRESS, command,
					remoteATCommandOptions, timeout);
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		}
		checkStatus(command, response);
		return HexUtils.byteArrayToHexString(response.getResponse());
	}

	/**
	 * Sends a remote AT command frame to a node and waits for its remote response.
	 */
	ATCommandResponse sendRemoteATCommand(XBee64BitAddress address64, XBee16BitAddress address16, ATCommand command,
			int options, int timeoutMs) throws XBeeException, InvalidModeException {
		if (!mode.isApi())
			throw new InvalidModeException(mode);
		byte[] parameter = command.getParameter() != null ? command.getParameter() : new byte[0];
		byte[] frame = new byte[15 + parameter.length];
		frame[0] = (byte) FRAME_REMOTE_AT_COMMAND;
		frame[1] = (byte) getNextFrameID();
		System.arraycopy(address64.getValue(), 0, frame, 2, 8);
		System.arraycopy(address16.getValue(), 0, frame, 10, 2);
		frame[12] = (byte) options;
		frame[13] = (byte) command.getCommand().charAt(0);
		frame[14] = (byte) command.getCommand().charAt(1);
		System.arraycopy(parameter, 0, frame, 15, parameter.length);
		XBeePacket response = sendAndWait(frame, timeoutMs);
		return atCommandResponse(command, response.getPacketData(), 12);
	}

	public void applyChanges() throws XBeeException {
		executeParameter("AC");
	}

	/**
	 * Resets the module (FR) and waits for the modem status it sends when it starts again.
	 */
	public void reset() throws XBeeException {
		modemStatuses.clear();
		executeParameter("FR");
		if (!mode.isApi())
			return;
		try {
			if (modemStatuses.poll(timeout, TimeUnit.MILLISECONDS) == null)
				throw new XBeeException(XBeeException.TIMEOUT, "The module did not report its restart.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Raises the change flags of the settings the program follows.
	 */
	private void parameterWritten(String parameter, byte[] value) {
		switch (parameter) {
		case "BD":
		case "NB":
		case "SB":
			portConfigChanged = true;
			break;
		case "AP":
			modeChanged = true;
			break;
		case "NI":
			nameChanged = true;
			break;
		case "CE":
		case "SM":
			typeChanged = true;
			break;
		case "EE":
			encryptionChanged = true;
			break;
		case "BT":
			bleEnabledChanged = true;
			break;
		case "DO":
		case "MO":
			drmIndicatorChanged = true;
			break;
		default:
			break;
		}
	}

	/*
	 * Identity.
	 */

	/**
	 * Reads addresses, node identifier, hardware and firmware versions and the settings the program shows.
	 */
	public void readDeviceInfo() throws XBeeException {
		byte[] sh = getParameter("SH");
		byte[] sl = getParameter("SL");
		byte[] address = new byte[8];
		System.arraycopy(pad(sh, 4), 0, address, 0, 4);
		System.arraycopy(pad(sl, 4), 0, address, 4, 4);
		xbee64BitAddress = new XBee64BitAddress(address);
		String ni = new String(getParameter("NI"), StandardCharsets.ISO_8859_1).trim();
		if (nodeIdentifier != null && !nodeIdentifier.equals(ni))
			nameChanged = true;
		nodeIdentifier = ni;
		byte[] hv = getParameter("HV");
		hardwareVersion = HardwareVersion.get(hv.length > 0 ? hv[0] & 0xFF : 0);
		// Versions longer than two bytes (cellular) are read without the zero that fills the first byte.
		String vr = HexUtils.byteArrayToHexString(getParameter("VR")).replaceFirst("^0(?=.{4})", "");
		if (firmwareVersion != null && !firmwareVersion.equalsIgnoreCase(vr))
			fwChanged = true;
		firmwareVersion = vr;
		protocol = XBeeProtocol.determineProtocol(hardwareVersion, firmwareVersion);
		byte[] my = readOptional("MY");
		if (my != null)
			xbee16BitAddress = new XBee16BitAddress(pad(my, 2));
		if (!isRemote()) {
			byte[] ap = readOptional("AP");
			if (ap != null)
				actualMode = XBeeMode.getById(ByteUtils.byteArrayToInt(ap));
		}
		byte[] ee = readOptional("EE");
		if (ee != null)
			encryptionEnabled = ByteUtils.byteArrayToInt(ee) == 1;
		byte[] bt = readOptional("BT");
		if (bt != null)
			bleEnabled = ByteUtils.byteArrayToInt(bt) == 1;
		byte[] compatibility = readOptional("%C");
		if (compatibility != null)
			compatibilityNumber = ByteUtils.byteArrayToInt(compatibility);
		byte[] region = readOptional("R?");
		if (region != null)
			regionLock = XBeeRegion.get(ByteUtils.byteArrayToInt(region));
		if (protocol == XBeeProtocol.CELLULAR) {
			byte[] di = readOptional("DI");
			if (di != null)
				drmIndicator = ByteUtils.byteArrayToInt(di);
			byte[] mv = readOptional("MV");
			if (mv != null)
				modemVersion = HexUtils.byteArrayToHexString(mv);
			byte[] im = readOptional("IM");
			if (im != null)
				imeiAddress = new XBeeIMEIAddress(new String(im, StandardCharsets.ISO_8859_1).trim());
		}
		initialized = true;
	}

	/**
	 * Reads what readDeviceInfo did not: the role of the node.
	 */
	public void initializeParameters() throws XBeeException {
		if (!initialized)
			readDeviceInfo();
		try {
			deviceType = determineDeviceType();
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		}
	}

	private byte[] readOptional(String parameter) throws XBeeException {
		try {
			return getParameter(parameter);
		} catch (XBeeException e) {
			if (e.getErrorCode() == XBeeException.OPERATION_ERROR)
				return null;
			throw e;
		}
	}

	private static byte[] pad(byte[] value, int length) {
		if (value.length >= length)
			return Arrays.copyOfRange(value, value.length - length, value.length);
		byte[] padded = new byte[length];
		System.arraycopy(value, 0, padded, length - value.length, value.length);
		return padded;
	}

	/**
	 * Works out the role of the node from its protocol and its CE and SM settings.
	 */
	public XBeeDeviceType determineDeviceType() throws XBeeException, InvalidModeException {
		byte[] sm = readOptional("SM");
		boolean sleeps = sm != null && ByteUtils.byteArrayToInt(sm) != 0;
		switch (protocol) {
		case ZIGBEE:
		case SMART_ENERGY:
		case ZNET: {
			byte[] ce = readOptional("CE");
			if (ce != null && ByteUtils.byteArrayToInt(ce) == 1)
				return XBeeDeviceType.COORDINATOR;
			return sleeps ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
		}
		case RAW_802_15_4: {
			byte[] ce = readOptional("CE");
			return ce != null && ByteUtils.byteArrayToInt(ce) == 1 ? XBeeDeviceType.COORDINATOR
					: XBeeDeviceType.END_DEVICE;
		}
		case DIGI_MESH:
		case XLR_DM:
		case XTEND_DM:
		case SX:
			return sleeps ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
		default:
			return XBeeDeviceType.UNKNOWN;
		}
	}

	public void setDeviceType(XBeeDeviceType deviceType) throws XBeeException, InvalidModeException {
		if (this.deviceType != deviceType)
			typeChanged = true;
		this.deviceType = deviceType;
	}

	public XBeeDeviceType getDeviceType() {
		return deviceType;
	}

	/*
	 * Data.
	 */

	/**
	 * Sends data with explicit addressing (endpoints, cluster, profile) and waits for its transmit status.
	 */
	public XBeeTransmitStatus sendExplicitData(XBee64BitAddress address64, XBee16BitAddress address16,
			int sourceEndpoint, int destinationEndpoint, int clusterID, int profileID, byte[] data)
			throws XBeeException, InvalidModeException {
		byte[] frame = new byte[20 + data.length];
		frame[0] = (byte) FRAME_EXPLICIT_ADDRESSING;
		frame[1] = (byte) getLocalXBeeDevice().getNextFrameID();
		System.arraycopy(address64.getValue(), 0, frame, 2, 8);
		System.arraycopy((address16 != null ? address16 : XBee16BitAddress.UNKNOWN_ADDRESS).getValue(), 0, frame, 10, 2);
		frame[12] = (byte) sourceEndpoint;
		frame[13] = (byte) destinationEndpoint;
		frame[14] = (byte) (clusterID >> 8);
		frame[15] = (byte) clusterID;
		frame[16] = (byte) (profileID >> 8);
		frame[17] = (byte) profileID;
		System.arraycopy(data, 0, frame, 20, data.length);
		return transmitStatus(getLocalXBeeDevice().sendAndWait(frame, timeout));
	}

	private static XBeeTransmitStatus transmitStatus(XBeePacket response) throws XBeeException {
		byte[] data = response.getPacketData();
		int type = data[0] & 0xFF;
		if (type == FRAME_TRANSMIT_STATUS && data.length >= 6)
			return XBeeTransmitStatus.get(data[5] & 0xFF);
		if (type == FRAME_TX_STATUS && data.length >= 3)
			return XBeeTransmitStatus.get(data[2] & 0xFF);
		throw new XBeeException(XBeeException.INVALID_RESPONSE);
	}

	/**
	 * Active scan (AS): the beacons of the networks around.
	 */
	public ArrayList<NetworkBeacon> scanNetworks(boolean includeJoinedNetwork) throws XBeeException {
		ArrayList<NetworkBeacon> beacons = new ArrayList<>();
		// The scan opens the link for itself when nobody holds it.
		boolean opened = !isConnected();
		if (opened) {
			try {
				connect();
			} catch (InvalidModeException e) {
				throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
			}
		}
		if (!mode.isApi()) {
			if (opened)
				disconnect();
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE);
		}
		int id = getNextFrameID();
		LinkedBlockingQueue<XBeePacket> queue = new LinkedBlockingQueue<>();
		pendingResponses.put(id, queue);
		try {
			sendFrameData(atCommandFrame(FRAME_AT_COMMAND, id, new ATCommand("AS")));
			long end = System.currentTimeMillis() + Math.max(timeout, 15000);
			while (true) {
				long left = end - System.currentTimeMillis();
				XBeePacket response = left > 0 ? queue.poll(left, TimeUnit.MILLISECONDS) : null;
				if (response == null)
					break;
				ATCommandResponse answer = atCommandResponse(new ATCommand("AS"), response.getPacketData(), 2);
				byte[] value = answer.getResponse();
				if (answer.getResponseStatus() != ATCommandStatus.OK || value.length < 16)
					break;
				// Type, channel, PAN (2), extended PAN (8), allow join, stack profile, LQI, RSSI.
				beacons.add(new NetworkBeacon(Arrays.copyOfRange(value, 4, 12), value[1] & 0xFF, -(value[15] & 0xFF),
						value[12] != 0));
			}
		} catch (InvalidModeException e) {
			throw new XBeeException(XBeeException.INVALID_OPERATING_MODE, e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			pendingResponses.remove(id, queue);
			if (opened)
				disconnect();
		}
		return beacons;
	}

	/*
	 * Secure sessions.
	 */

	/**
	 * A secure session with a remote node. The local module logs in to the node with the password (SRP, the
	 * node holding only the salt and verifier): secure session control frame (0x2E: 64-bit address, options,
	 * time-out in 100 ms, password), answered by a secure session response (0xAE: response type, 64-bit address,
	 * status).
	 */
	public class SecureSession {

		private final XBeeDevice remote;

		SecureSession(XBeeDevice remote) {
			this.remote = remote;
		}

		/**
		 * Asks the secure-session listener for the password (again, with the reason, after a wrong one) and logs
		 * in to the node with it.
		 *
		 * @return Whether the session is open; false when the user cancels or the node cannot be reached.
		 */
		public boolean openSecureSession() throws XBeeException, InvalidModeException {
			XBee64BitAddress address = remote.get64bitAddress();
			String error = null;
			while (secureSessionListener != null) {
				String password = secureSessionListener.getPassword(address, error);
				if (password == null)
					return false;
				secureSessionListener.startAction(address, "Opening a secure session with " + address + "...");
				int status = login(address, password);
				if (status == 0) {
					secureSessions.add(address);
					secureSessionListener.secureSessionStarted(address, remote.get16bitAddress().toString());
					return true;
				}
				if (status != SESSION_INVALID_PASSWORD) {
					secureSessionListener.secureSessionError(address, status < 0 ? "The node " + address
							+ " did not answer." : String.format("The node refused the session (status 0x%02X).", status));
					return false;
				}
				error = "Invalid password.";
			}
			return false;
		}

		/**
		 * @return The status of the secure session response, -1 when none came.
		 */
		private int login(XBee64BitAddress address, String password) throws XBeeException, InvalidModeException {
			byte[] secret = password.getBytes(StandardCharsets.UTF_8);
			byte[] frame = new byte[12 + secret.length];
			frame[0] = (byte) FRAME_SECURE_SESSION_CONTROL;
			System.arraycopy(address.getValue(), 0, frame, 1, 8);
			frame[10] = (byte) (SESSION_TIMEOUT >> 8);
			frame[11] = (byte) SESSION_TIMEOUT;
			System.arraycopy(secret, 0, frame, 12, secret.length);
			secureSessionResponses.clear();
			sendFrameData(frame);
			long end = System.currentTimeMillis() + DEFAULT_TIMEOUT * 5L;
			try {
				for (long left = DEFAULT_TIMEOUT * 5L; left > 0; left = end - System.currentTimeMillis()) {
					byte[] answer = secureSessionResponses.poll(left, TimeUnit.MILLISECONDS);
					if (answer != null && Arrays.equals(Arrays.copyOfRange(answer, 2, 10), address.getValue()))
						return answer[10] & 0xFF;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return -1;
		}
	}

	public SecureSession getSecureSession(XBeeDevice remote) throws XBeeException, InvalidModeException {
		return new SecureSession(remote);
	}

	public boolean isSecureSessionActive(XBee64BitAddress address) {
		return secureSessions.contains(address);
	}

	public boolean isSecureSessionActive(XBeeDevice remote) {
		return isSecureSessionActive(remote.get64bitAddress());
	}

	public ISecureSessionListener getSecureSessionListener() {
		return secureSessionListener;
	}

	public void setSecureSessionListener(ISecureSessionListener secureSessionListener) {
		this.secureSessionListener = secureSessionListener;
	}

	/*
	 * Factories.
	 */

	/**
	 * @return A device object of the same module for the given protocol (same link, identity and listeners).
	 */
	public static XBeeDevice changeDeviceProtocol(XBeeDevice device, XBeeProtocol protocol) {
		XBeeDevice copy = device.isRemote()
				? new RemoteXBeeDevice(device.getLocalXBeeDevice(), device.xbee64BitAddress, device.xbee16BitAddress,
						device.nodeIdentifier)
				: new XBeeDevice(device.xbeeInterface);
		copy.copyIdentity(device);
		copy.protocol = protocol;
		copy.mode = device.mode;
		return copy;
	}

	/**
	 * @return The remote node with the given IPv6 address, reached through the local device.
	 */
	public static XBeeDevice createRemoteXBeeDevice(XBeeDevice local, Inet6Address address, boolean initialize) {
		RemoteXBeeDevice remote = new RemoteXBeeDevice(local, XBee64BitAddress.UNKNOWN_ADDRESS,
				XBee16BitAddress.UNKNOWN_ADDRESS, null);
		remote.ipv6Address = address;
		remote.protocol = local.protocol;
		return remote;
	}

	private void copyIdentity(XBeeDevice other) {
		xbee64BitAddress = other.xbee64BitAddress;
		xbee16BitAddress = other.xbee16BitAddress;
		nodeIdentifier = other.nodeIdentifier;
		hardwareVersion = other.hardwareVersion;
		firmwareVersion = other.firmwareVersion;
		deviceType = other.deviceType;
		actualMode = other.actualMode;
		regionLock = other.regionLock;
		compatibilityNumber = other.compatibilityNumber;
		bleEnabled = other.bleEnabled;
		encryptionEnabled = other.encryptionEnabled;
		drmIndicator = other.drmIndicator;
		modemVersion = other.modemVersion;
		imeiAddress = other.imeiAddress;
		ipv6Address = other.ipv6Address;
		initialized = other.initialized;
		timeout = other.timeout;
		remoteATCommandOptions = other.remoteATCommandOptions;
		secureSessionListener = other.secureSessionListener;
	}

	/*
	 * Listeners.
	 */

	public void addPacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote())
			getLocalXBeeDevice().addPacketReceiveListener(listener);
		else if (listener != null && !packetReceiveListeners.contains(listener))
			packetReceiveListeners.add(listener);
	}

	public void removePacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote())
			getLocalXBeeDevice().removePacketReceiveListener(listener);
		else
			packetReceiveListeners.remove(listener);
	}

	public void addPacketSendListener(XBeePacketSendListener listener) {
		if (isRemote())
			getLocalXBeeDevice().addPacketSendListener(listener);
		else if (listener != null && !packetSendListeners.contains(listener))
			packetSendListeners.add(listener);
	}

	public void removePacketSendListener(XBeePacketSendListener listener) {
		if (isRemote())
			getLocalXBeeDevice().removePacketSendListener(listener);
		else
			packetSendListeners.remove(listener);
	}

	public void addRawReceiveListener(XBeeRawReceiveListener listener) {
		if (isRemote())
			getLocalXBeeDevice().addRawReceiveListener(listener);
		else if (listener != null && !rawReceiveListeners.contains(listener))
			rawReceiveListeners.add(listener);
	}

	public void removeRawReceiveListener(XBeeRawReceiveListener listener) {
		if (isRemote())
			getLocalXBeeDevice().removeRawReceiveListener(listener);
		else
			rawReceiveListeners.remove(listener);
	}

	public void addRawSendListener(XBeeRawSendListener listener) {
		if (isRemote())
			getLocalXBeeDevice().addRawSendListener(listener);
		else if (listener != null && !rawSendListeners.contains(listener))
			rawSendListeners.add(listener);
	}

	public void removeRawSendListener(XBeeRawSendListener listener) {
		if (isRemote())
			getLocalXBeeDevice().removeRawSendListener(listener);
		else
			rawSendListeners.remove(listener);
	}

	/*
	 * Accessors.
	 */

	public boolean isRemote() {
		return false;
	}

	/**
	 * @return This device, or for a remote node the local device it is reached through.
	 */
	protected XBeeDevice getLocalXBeeDevice() {
		return this;
	}

	public synchronized int getNextFrameID() {
		if (isRemote())
			return getLocalXBeeDevice().getNextFrameID();
		frameID = frameID % 255 + 1;
		return frameID;
	}

	public XBeeInterface getXBeeInterface() {
		return xbeeInterface;
	}

	public void setXBeeInterface(XBeeInterface xbeeInterface) {
		this.xbeeInterface = xbeeInterface;
	}

	public boolean supportsNodeDiscover() {
		switch (protocol) {
		case ZIGBEE:
		case DIGI_MESH:
		case RAW_802_15_4:
		case DIGI_POINT:
		case SMART_ENERGY:
		case ZNET:
		case XLR_DM:
		case XTEND_DM:
		case SX:
		case XLR:
		case XLR_MODULE:
			return !isRemote();
		default:
			return false;
		}
	}

	public XBeeMode getMode() {
		return isRemote() ? getLocalXBeeDevice().getMode() : mode;
	}

	public void setMode(XBeeMode mode) {
		if (mode != null)
			this.mode = mode;
	}

	public XBeeMode getActualMode() {
		return actualMode;
	}

	public void setActualMode(XBeeMode actualMode) {
		if (this.actualMode != actualMode)
			modeChanged = true;
		this.actualMode = actualMode;
	}

	public XBee64BitAddress get64bitAddress() {
		return xbee64BitAddress;
	}

	public XBee16BitAddress get16bitAddress() {
		return xbee16BitAddress;
	}

	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	public void setNodeIdentifier(String nodeIdentifier) {
		this.nodeIdentifier = nodeIdentifier;
	}

	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * @return The hardware version code as hexadecimal text ("0x42"), null when unknown.
	 */
	public String getHardwareVersionString() {
		// Empty until the hardware version is read: callers use the text unchecked (isEmpty() = unknown).
		return hardwareVersion == null ? "" : "0x" + HexUtils.integerToHexString(hardwareVersion.getValue(), 1);
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public XBeeProtocol getXBeeProtocol() {
		return protocol;
	}

	public XBeeRegion getRegionLock() {
		return regionLock;
	}

	public int getCompatibilityNumber() {
		return compatibilityNumber;
	}

	public boolean isBleEnabled() {
		return bleEnabled;
	}

	public void setBleEnabled(boolean bleEnabled) {
		this.bleEnabled = bleEnabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	public int getDrmIndicator() {
		return drmIndicator;
	}

	public void setDrmIndicator(int drmIndicator) {
		this.drmIndicator = drmIndicator;
	}

	public String getModemVersion() {
		return modemVersion;
	}

	public void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion;
	}

	public XBeeIMEIAddress getIMEIAddress() {
		return imeiAddress;
	}

	public Inet6Address getIPv6Address() {
		return ipv6Address;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public int getDefaultTimeout() {
		return timeout;
	}

	public void setDefaultTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRemoteATCommandOptions(int options) {
		this.remoteATCommandOptions = options;
	}

	/**
	 * @return The 64-bit address as text, or the IMEI, IPv6 address or link of devices without one.
	 */
	public String getAddressString() {
		// A cellular module is known by its IMEI.
		if (protocol == XBeeProtocol.CELLULAR && imeiAddress != null)
			return imeiAddress.toString();
		if (xbee64BitAddress != null && !xbee64BitAddress.equals(XBee64BitAddress.UNKNOWN_ADDRESS))
			return xbee64BitAddress.toString();
		if (imeiAddress != null)
			return imeiAddress.toString();
		if (ipv6Address != null)
			return ipv6Address.getHostAddress();
		return String.valueOf(xbeeInterface instanceof AbstractXBeeSerialPort
				? ((AbstractXBeeSerialPort) xbeeInterface).getPort() : xbeeInterface);
	}

	public boolean isPortConfigChanged() {
		return portConfigChanged;
	}

	public boolean isModeChanged() {
		return modeChanged;
	}

	public boolean isNameChanged() {
		return nameChanged;
	}

	public boolean isFwChanged() {
		return fwChanged;
	}

	public boolean isTypeChanged() {
		return typeChanged;
	}

	public boolean isEncryptionChanged() {
		return encryptionChanged;
	}

	public boolean isBleEnabledChanged() {
		return bleEnabledChanged;
	}

	public boolean isDrmIndicatorChanged() {
		return drmIndicatorChanged;
	}

	public boolean isModemVersionChanged() {
		return modemVersionChanged;
	}

	public boolean isResetDevice() {
		return resetDevice;
	}

	public void resetChangedFlags() {
		portConfigChanged = false;
		modeChanged = false;
		nameChanged = false;
		fwChanged = false;
		typeChanged = false;
		encryptionChanged = false;
		bleEnabledChanged = false;
		drmIndicatorChanged = false;
		modemVersionChanged = false;
		resetDevice = false;
	}

	/**
	 * Two device objects are equal when they stand for the same module (same 64-bit address, both local or both
	 * remote); without a known address only the object itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XBeeDevice))
			return false;
		XBeeDevice other = (XBeeDevice) obj;
		if (other.isRemote() != isRemote())
			return false;
		if (XBee64BitAddress.UNKNOWN_ADDRESS.equals(xbee64BitAddress)
				|| XBee64BitAddress.UNKNOWN_ADDRESS.equals(other.xbee64BitAddress))
			return false;
		return xbee64BitAddress.equals(other.xbee64BitAddress);
	}

	@Override
	public int hashCode() {
		return XBee64BitAddress.UNKNOWN_ADDRESS.equals(xbee64BitAddress) ? System.identityHashCode(this)
				: xbee64BitAddress.hashCode();
	}

	@Override
	public String toString() {
		String id = nodeIdentifier == null || nodeIdentifier.isEmpty() ? "" : " - " + nodeIdentifier;
		return getAddressString() + id;
	}
}
