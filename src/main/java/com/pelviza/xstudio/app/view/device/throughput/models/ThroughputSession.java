package com.pelviza.xstudio.app.view.device.throughput.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.ReceivePacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.packet.raw.RX16Packet;
import com.pelviza.xbee.packet.raw.RX64Packet;
import com.pelviza.xbee.packet.raw.TX16Packet;
import com.pelviza.xbee.packet.raw.TX64Packet;
import com.pelviza.xbee.packet.raw.TXStatusPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.JumperPopup;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.XBeeConfigurationPopup;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * XBee throughput session.
 * 
 * @see java.lang.Thread
 */
public class ThroughputSession extends Thread {
	// Constants.
	private static final String PROCESS_ID_THROUGHPUT = "THROUGHPUT";
	
	// Source and destination endpoints.
	private static final int END_POINT_VALUE = 0xE8;
	private static final int CLUSTER_ID_VALUE = 0x12;
	private static final int PROFILE_ID_VALUE = 0xC105;
	
	private static final String DT_SETTING = "DT";
	private static final String DH_SETTING = "DH";
	private static final String DL_SETTING = "DL";
	private static final String CI_SETTING = "CI";
	private static final String SE_SETTING = "SE";
	private static final String DE_SETTING = "DE";
	private static final String NP_SETTING = "NP";
	private static final String AP_SETTING = "AP";
	
	private static final String DUMMY_TEXT = "E.T. phone home";
	
	// Variables.
	private int numberOfPackets;
	private int packetCount = 0;
	private int frameIndex = 0;
	private int timeout;
	private int duration;
	private int successRecords = 0;
	private int payloadLength = 0;
	private int receivedPayloadLength = 0;
	private int randomPayloadSize;
	
	private ThroughputType type = ThroughputType.UNIDIRECTIONAL;
	
	private boolean loop;
	
	private volatile boolean running = false;
	private boolean apiSendSuccess = false;
	private boolean apiReceiveSuccess = false;
	private boolean preActionAccepted = false;
	private volatile boolean finishing = false;
	private boolean answerCorrect = true;
	private boolean useMaximumPayload;
	
	private LocalXBeeModule localModule;
	private XBeeDevice localDevice;
	private XBeeDevice remoteDevice;
	private TabController tabController;
	
	private AbstractXBeeSetting dtSetting;
	private AbstractXBeeSetting dhSetting;
	private AbstractXBeeSetting dlSetting;
	private AbstractXBeeSetting ciSetting;
	private AbstractXBeeSetting seSetting;
	private AbstractXBeeSetting deSetting;
	
	private byte[] payload;
	private ArrayList<Byte> receivedPayload;
	
	private String oldDTXBeeValue;
	private String oldDHXBeeValue;
	private String oldDLXBeeValue;
	private String oldCIXBeeValue;
	private String oldSEXBeeValue;
	private String oldDEXBeeValue;
	private String oldRemoteDHXBeeValue;
	private String oldRemoteDLXBeeValue;
	
	// List of listeners.
	private ArrayList<IThroughputListener> listeners = new ArrayList<>();
	
	// Synchronization elements.
	private final Object apiLock = new Object();
	private final Object secondaryLock = new Object();
	private final Object waitLock = new Object();
	
	// Popups.
	private XBeeConfigurationPopup xbeeConfigurationPopup;
	private JumperPopup jumperPopup;
	
	// Before started timestamp.
	private long startTime;

	/**
	 * Listener for main device packets.
	 */
	private XBeePacketReceiveListener packetReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket packet) {
			if (packet instanceof TXStatusPacket || packet instanceof TransmitStatusPacket) { // TX Status packet.
				int frameID;
				XBeeTransmitStatus status;
				
				if (packet instanceof TXStatusPacket) {
					frameID = ((TXStatusPacket)packet).getFrameID();
					status = ((TXStatusPacket)packet).getStatus();
				} else {
					frameID = ((TransmitStatusPacket)packet).getFrameID();
					status = ((TransmitStatusPacket)packet).getDeliveryStatus();
				}
				
				// Status frames for any other frame ID are ignored, so a late status from an
				// earlier packet cannot end the wait for the current one.
				if (frameID != frameIndex)
					return;
				
				// On success the listener stays registered: in bidirectional runs it must still
				// collect the echoed data before the wait ends.
				if (status == XBeeTransmitStatus.SUCCESS) {
					apiSendSuccess = true;
					notifyPacketSent();
					// Only unidirectional runs wake the sender on delivery. Bidirectional runs
					// wait for the echo instead, or for the timeout.
					if (type == ThroughputType.UNIDIRECTIONAL) {
						// The payload was delivered to the remote device.
						// Keep going immediately after its correct delivery.
						synchronized (apiLock) {
							apiLock.notify();
						}
					}
					// Returning here skips continueExecution, so the listener remains attached for
					// the RX frames that follow.
					return;
				} else if (status == XBeeTransmitStatus.NO_SS_CONNECTION) {
					// A missing secure session and any other failure status both end the wait
					// early. apiSendSuccess stays false, so the record is counted as a failure.
					continueExecution();
				} else {
					AppLogger.logDebug("Throughput > Received error on transmit: " + status.getDescription());
					continueExecution();
				}
			} else if (packet instanceof RX16Packet || packet instanceof RX64Packet || packet instanceof ReceivePacket || packet instanceof ExplicitRxIndicatorPacket) { // RF message received.
				// Received data only counts after this packet's transmit status reported success,
				// and only until the full echo has arrived.
				if (!apiSendSuccess || apiReceiveSuccess) {
					return;
				}
				
				if (packet instanceof RX16Packet) {
					receivedPayloadLength += ((RX16Packet)packet).getReceivedData().length;
				} else if (packet instanceof RX64Packet) {
					receivedPayloadLength += ((RX64Packet)packet).getReceivedData().length;
				} else if (packet instanceof ReceivePacket) {
					receivedPayloadLength += ((ReceivePacket)packet).getReceivedData().length;
				} else if (packet instanceof ExplicitRxIndicatorPacket) {
					receivedPayloadLength += ((ExplicitRxIndicatorPacket)packet).getReceivedData().length;
				}
				
				// The echo may come in several RX frames, so their lengths are summed. It
				// completes only when the sum equals the payload length exactly, for example 40 +
				// 40 + 20 bytes for a 100-byte payload.
				if (receivedPayloadLength == payload.length) {
					// All data has been received correctly by the local device.
					apiReceiveSuccess = true;
					continueExecution();
				}
			}
		}
		
		private void continueExecution() {
			// The listener is removed before the sender is woken, so frames arriving later cannot
			// change the counters read by generateNewRecord.
			localDevice.removePacketReceiveListener(this);
			synchronized (apiLock) {
				apiLock.notify();
			}
		}
	};
	
	/**
	 * Secondary listener for remote XBee packets.
	 */
	private XBeePacketReceiveListener secondaryAPIDataListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket packet) {
			if (packet instanceof RX16Packet || packet instanceof RX64Packet || packet instanceof ReceivePacket || packet instanceof ExplicitRxIndicatorPacket) {
				// RF message received.
				byte[] data = null;
				if (packet instanceof RX16Packet) {
					data = ((RX16Packet)packet).getReceivedData();
				} else if (packet instanceof RX64Packet) {
					data = ((RX64Packet)packet).getReceivedData();
				} else if (packet instanceof ReceivePacket) {
					data = ((ReceivePacket)packet).getReceivedData();
				} else if (packet instanceof ExplicitRxIndicatorPacket) {
					data = ((ExplicitRxIndicatorPacket)packet).getReceivedData();
				}
				
				// Chunks are appended in arrival order; the verifier later compares them byte by
				// byte against the payload.
				for (int i = 0; i < data.length; i++)
					receivedPayload.add(data[i]);
				
				// Uses >= so the waiting sender is woken once enough bytes arrived, even if a
				// chunk overshoots. The verifier then treats a size mismatch as a failure.
				if (receivedPayload.size() >= payload.length) {
					synchronized (secondaryLock) {
						secondaryLock.notify();
					}
				}
			}
		}
	};

	/**
	 * Secondary listener for remote AT packets.
	 */
	private XBeeRawReceiveListener secondaryRawDataListener = new XBeeRawReceiveListener() {
		@Override
		public void dataReceived(byte[] data) {
			for (int i = 0; i < data.length; i++)
				receivedPayload.add(data[i]);
			
			// Same threshold as the API listener, for a remote in transparent mode.
			if (receivedPayload.size() >= payload.length) {
				synchronized (secondaryLock) {
					secondaryLock.notify();
				}
			}
		}
	};
	
	/**
	 * Constructor.
	 * 
	 * @param type Type of the throughput test
	 * @param localModule Local XBee module
	 * @param remoteModule Remote XBee module
	 * @param tabController Tab controller
	 * @param timeout Timeout for send packet
	 * @param duration Duration
	 * @param numberOfPackets Number of packets to send
	 * @param loop Loop
	 * @param useMaximumPayload Indicate if maximum payload should be used
	 * @param randomPayloadSize Size of the random payload
	 * @param payload Test payload.
	 */
	public ThroughputSession(ThroughputType type, LocalXBeeModule localModule, XBeeModule remoteModule, TabController tabController,
			int timeout, int duration, int numberOfPackets, boolean loop, boolean useMaximumPayload, int randomPayloadSize, byte[] payload) {
		this.type = type;
		this.localModule = localModule;
		this.localDevice = localModule.getXBeeDevice();
		this.remoteDevice = remoteModule.getXBeeDevice();
		this.tabController = tabController;
		this.timeout = timeout;
		this.duration = duration;
		this.numberOfPackets = numberOfPackets;
		this.loop = loop;
		this.useMaximumPayload = useMaximumPayload;
		this.randomPayloadSize = randomPayloadSize;
		this.payload = payload;
		this.xbeeConfigurationPopup = new XBeeConfigurationPopup(tabController);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override	
	public void run() {
		// All per-run state is reset here, so the same session object starts each run from a clean
		// state.
		running = true;
		preActionAccepted = true;
		apiSendSuccess = false;
		apiReceiveSuccess = false;
		finishing = false;
		packetCount = 0;
		// Frame IDs start at 1 and stay in 1..255 (see the wrap below); the packet listener
		// matches status frames against this value.
		frameIndex = 1;
		successRecords = 0;
		
		// Runs before any device is configured or connected. Cancelling here still fires
		// notifyFinish but never notifyStart.
		checkPreActionRequired();
		if (!preActionAccepted) {
			running = false;
			notifyFinish();
			return;
		}
		
		try {
			// Returning from inside the try still runs the finally block, so restore, the
			// post-action popup, disconnect and notifyFinish happen even though the devices were
			// never connected.
			if (!preConfigureDevice()) {
				running = false;
				return;
			}
			
			// Both devices are registered under the same process ID and released under it in the
			// finally block.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, PROCESS_ID_THROUGHPUT);
			if (remoteDevice != null)
				XBeeAddon.getXBeeConnectionsManager().connectDevice(remoteDevice, PROCESS_ID_THROUGHPUT);
			notifyStart();
			startTime = System.currentTimeMillis();
			
			while (running) {
				if (!running)
					break;
				
				// The mode is read on every iteration, not once, and it picks the transport for
				// each packet.
				if (!localDevice.getMode().isApi()) {
					// No API mode.
					if (type == ThroughputType.UNIDIRECTIONAL)
						sendATPacketUnidirectional();
					else
						sendATPacket();
				} else {
					// API mode.
					sendAPIPacket(frameIndex);					
				}
				
				long endTime = System.currentTimeMillis();
				
				if (!running)
					break;
				
				// Every attempt is counted, successful or not, so numberOfPackets limits attempts
				// rather than successes.
				packetCount++;
				// -1 disables a limit. duration is in seconds: with duration 10 the loop stops
				// once 10000 ms have passed since startTime, checked after each packet.
				if ((numberOfPackets != -1 && packetCount >= numberOfPackets) || (duration != -1 && endTime >= (startTime + (duration * 1000)))) {
					running = false;
					continue;
				}
				
				// Wraps 255 back to 1, so the ID fits one byte and 0 is never used.
				frameIndex++;
				if (frameIndex > 0xFF)
					frameIndex = 1;
			}
		} catch (Exception e) {
			// If something was wrong while executing the throughput operation,
			// notify errors and stop the execution.
			running = false;
			
			AppLogger.logError(e.getMessage(), e);
			notifyError(e.getMessage());
		} finally {
			// Clearing finishing releases the polling loop of the finishing dialog shown by
			// stopSession.
			finishing = false;
			postConfigureDevice();
			checkPostActionRequired();
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, PROCESS_ID_THROUGHPUT, false);
			if (remoteDevice != null)
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(remoteDevice, PROCESS_ID_THROUGHPUT, false);
			notifyFinish();
		}
	}
	
	/**
	 * Sends an AT packet and waits for the response (bidirectional transmission).
	 */
	private void sendATPacket() {
		long preSendTime = System.currentTimeMillis();
		byte[] answer;
		
		try {
			answer = localDevice.sendRawData(payload, payload.length, timeout);
			notifyPacketSent();
		} catch (XBeeException e) {
			// An exception with error code 3 ends this attempt with no record and no error notice.
			if (e.getErrorCode() == 3)
				return;
			AppLogger.logDebug("Throughput test > Error sending AT packet: " + e.getMessage());
			notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.at_packet"), e.getMessage()));
			// A message containing "Sent only 0" stops the whole session; any other send error
			// only skips this packet.
			if (e.getMessage().contains("Sent only 0")) // Operation stopped.
				running = false;
			return;
		}
		
		long postSendTime = System.currentTimeMillis();
		
		// A null answer produces no record, so this attempt is left out of the averages.
		if (answer == null)
			return;
		
		// Verification and record generation run on their own thread, so the send loop moves on to
		// the next packet without waiting.
		new Thread() {
			@Override
			public void run() {
				answerCorrect = true;
				if (answer.length == payload.length) {
					for (int i = 0; i < payload.length; i++) {
						if (payload[i] != answer[i]) {
							answerCorrect = false;
							break;
						}
					}
				} else
					answerCorrect = false;
				
				generateNewRecord(preSendTime, postSendTime);
			}
		}.start();
	}
	
	/**
	 * Sends an AT packet and waits for its reception on the remote device (unidirectional transmission).
	 */
	private void sendATPacketUnidirectional() {
		// A new list is made for each packet, so bytes from an earlier packet cannot carry over.
		receivedPayload = new ArrayList<>();
		
		try {
			// The listener type must match the remote's mode. The finally block picks the one to
			// remove by the same test.
			if (!remoteDevice.getMode().isApi()) // Remote is no API mode.
				remoteDevice.addRawReceiveListener(secondaryRawDataListener);
			else // Remote is API mode.
				remoteDevice.addPacketReceiveListener(secondaryAPIDataListener);
			
			long preSendTime = System.currentTimeMillis();
			localDevice.sendRawDataAsync(payload);
			synchronized (secondaryLock) {
				try {
					secondaryLock.wait(timeout);
				} catch (InterruptedException e) {}
			}
			long postSendTime = System.currentTimeMillis();
			notifyPacketSent();
			
			if (!running)
				return;
			
			// Keeps a reference to this packet's list for the verifier thread, because the next
			// iteration replaces receivedPayload.
			ArrayList<Byte> payloadToVerify = receivedPayload;
			new Thread() {
				@Override
				public void run() {
					answerCorrect = true;
					if (payloadToVerify.size() == payload.length) {
						for (int i = 0; i < payload.length; i++) {
							if (payload[i] != payloadToVerify.get(i)) {
								answerCorrect = false;
								break;
							}
						}
					} else
						answerCorrect = false;
					
					generateNewRecord(preSendTime, postSendTime);
				}
			}.start();
		} catch (Exception e) {
			AppLogger.logDebug("Throughput test > Error sending AT packet: " + e.getMessage());
			notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.at_packet"), e.getMessage()));
			if (e.getMessage().contains("Sent only 0")) // Operation stopped.
				running = false;
			return;
		} finally {
			// Runs on every exit, error included, so listeners never build up on the remote across
			// packets.
			if (!remoteDevice.getMode().isApi()) // Remote is no API mode.
				remoteDevice.removeRawReceiveListener(secondaryRawDataListener);
			else // Remote is API mode.
				remoteDevice.removePacketReceiveListener(secondaryAPIDataListener);
		}
	}
	
	/**
	 * Sends an API packet and waits for the response.
	 * 
	 * @param frameId Frame ID.
	 */
	private void sendAPIPacket(int frameId) {
		// Per-packet flags and the byte count are cleared before the listener is attached, so
		// results from the previous frame cannot leak in.
		apiSendSuccess = false;
		apiReceiveSuccess = false;
		receivedPayloadLength = 0;
		
		XBeePacket packet = generateAPIPacket(frameId);
		
		// Attached before sending, so a fast status or echo is not missed.
		localDevice.addPacketReceiveListener(packetReceiveListener);
		
		try {
			long startTime = System.currentTimeMillis();
			localDevice.sendXBeePacketAsync(packet);
			synchronized (apiLock) {
				try {
					// Ends on a listener notify, on stopSession, or after timeout ms. A timeout
					// leaves the flags false and is recorded as a failure.
					apiLock.wait(timeout);
				} catch (InterruptedException e) {}
			}
			long endTime = System.currentTimeMillis();
			
			// A stop during the wait produces no record for the interrupted packet.
			if (!running)
				return;
			
			generateNewRecord(startTime, endTime);
		} catch (Exception e) {
			AppLogger.logDebug("Throughput test > Error sending API packet: " + e.getMessage());
			notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.api_packet"), e.getMessage()));
			if (e.getMessage().contains("Sent only 0")) // Operation stopped.
				running = false;
			return;
		} finally {
			localDevice.removePacketReceiveListener(packetReceiveListener);
		}
	}
	
	/**
	 * Generates a new record after the transmission of a packet.
	 * 
	 * @param preSendTime The timestamp of the send.
	 * @param postSendTime The timestamp of the answer.
	 */
	private void generateNewRecord(long preSendTime, long postSendTime) {
		boolean correct; 
		// In transparent mode the payload comparison decides success. In API mode a unidirectional
		// run only needs delivery success, while a bidirectional run needs the full echo.
		if (!localDevice.getMode().isApi()) {
			// No API mode -> use the result of the payload verification.
			correct = answerCorrect;
		} else
			correct = (apiSendSuccess && type == ThroughputType.UNIDIRECTIONAL) || apiReceiveSuccess;
		
		float recordThroughput = 0;
		if (correct) {
			successRecords++;
			// Bytes per millisecond times 8 gives kbit/s. Example: 100 bytes in 40 ms gives 100 /
			// 40 * 8 = 20 kbit/s. A failed packet records 0.
			recordThroughput = ((payload.length * 1.0f) / ((postSendTime - preSendTime) * 1.0f)) * 8f;
		}
		// The average counts only successful payload bytes over the time since the loop started.
		// Example: 50 successes of 100 bytes over 10000 ms gives 4 kbit/s.
		float averageThroughput = (((payload.length * successRecords * 1.0f) / ((postSendTime - startTime) * 1.0f)) * 8f);
		notifyNewRecord(new ThroughputRecord(recordThroughput, averageThroughput));
	}
	
	/**
	 * Preconfigures the local device before executing the throughput operation
	 * for purposes like changing the current XBee values, and generates the payload.
	 * 
	 * @return {@code true} if the device was correctly preconfigured, {@code false} otherwise.
	 */
	private boolean preConfigureDevice() {
		if (!localDevice.getMode().isApi()) {
			ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
			XBeeFirmware xbeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(localModule);
			if (xbeeFirmware == null)
				return false;
			// XTend and XC address the destination through DT; every other protocol uses DH and
			// DL.
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND || localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// Get setting DT and change its value.
				dtSetting = xbeeFirmware.getAtSetting(DT_SETTING);
				if (dtSetting != null)
					settings.add(dtSetting);
			} else {
				// Get settings DH and DL and change their values.
				dhSetting = xbeeFirmware.getAtSetting(DH_SETTING);
				// DH and DL are added without a null check; the pre-configure task reads and
				// writes both.
				settings.add(dhSetting);
				dlSetting = xbeeFirmware.getAtSetting(DL_SETTING);
				settings.add(dlSetting);
				if (type == ThroughputType.BIDIRECTIONAL_CLUSTER) {
					ciSetting = xbeeFirmware.getAtSetting(CI_SETTING);
					if (ciSetting != null)
						settings.add(ciSetting);
					seSetting = xbeeFirmware.getAtSetting(SE_SETTING);
					if (seSetting != null)
						settings.add(seSetting);
					deSetting = xbeeFirmware.getAtSetting(DE_SETTING);
					if (deSetting != null)
						settings.add(deSetting);
				}
			}
			executePreConfigureTask(settings);
		} else {
			// Check if secure session between both devices is stablished and open it if it is not.
			if (!checkSecureSession())
				return false;
			
			// Loopback over API needs the remote in transparent mode so it echoes the data, and
			// its destination pointed back at the local device.
			if (type == ThroughputType.BIDIRECTIONAL_LOOPBACK 
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND 
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				// API mode and not XTend.
				// The remote device must not be in API mode.
				switch (remoteDevice.getMode()) {
				case API:
				case API_ESCAPE:
					notifyError(XStudioAddon.getBundle().getString("throughput.error.remote_not_at"));
					return false;
				// A DEFAULT mode is reported as no remote found rather than as a wrong mode.
				case DEFAULT:
					notifyError(XStudioAddon.getBundle().getString("throughput.error.no_remote_found"));
					return false;
				default:
					break;
				}
				// We must change the DH and DL values from the transmitter to the address of the module.
				try {
					// Cleared first, so if a read below fails, postConfigureDevice sees null and
					// skips restoring the remote.
					oldRemoteDHXBeeValue = null;
					oldRemoteDLXBeeValue = null;
					oldRemoteDHXBeeValue = XBeeConfiguration.readParameter(remoteDevice, DH_SETTING, null);
					oldRemoteDLXBeeValue = XBeeConfiguration.readParameter(remoteDevice, DL_SETTING, null);
					// The 64-bit address string is split into two halves. Example:
					// "0013A20040A1B2C3" gives DH "0013A200" and DL "40A1B2C3".
					XBeeConfiguration.setParameter(remoteDevice, DH_SETTING, localDevice.get64bitAddress().toString().substring(0, 8), null);
					XBeeConfiguration.setParameter(remoteDevice, DL_SETTING, localDevice.get64bitAddress().toString().substring(8), null);
				} catch (Exception e) {
					e.printStackTrace();
					notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.pre_configuring"), e.getMessage()));
					return false;
				}
			}
		}

		// A payload given by the caller is used as is. Otherwise one is generated, and it is kept
		// for the rest of the session.
		if (payload == null) {
			int maxPayloadSize;
			if (useMaximumPayload) {
				// Get payload size from max network payload size.
				if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4 || 
						(localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE && type == ThroughputType.BIDIRECTIONAL_CLUSTER)) {
					// These combinations use the fixed size table instead of reading NP from the
					// device.
					maxPayloadSize = getHardcodedPayloadSize(localDevice, type == ThroughputType.BIDIRECTIONAL_CLUSTER);
				} else {
					String npXBeeValue = null;
					try {
						npXBeeValue = XBeeConfiguration.readParameter(localDevice, NP_SETTING, null);
					} catch (Exception e) {
						// Nothing to do.
					}
					// NP is read as hex text and turned into an integer, then reduced by
					// getRealMaxPayloadSize. If the read fails, the fixed table is used instead.
					if (npXBeeValue != null)
						maxPayloadSize = getRealMaxPayloadSize(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(npXBeeValue)),
								localDevice, remoteDevice, type == ThroughputType.BIDIRECTIONAL_CLUSTER);
					else
						maxPayloadSize = getHardcodedPayloadSize(localDevice, type == ThroughputType.BIDIRECTIONAL_CLUSTER);
				}
			} else {
				maxPayloadSize = randomPayloadSize;			
			}
			
			// Set random payload of printable ASCII characters of a certain size.
			payload = new byte[maxPayloadSize];
			Random random = new Random();
			for (int i = 0; i < maxPayloadSize; i++) {
				// nextInt(0x5F) yields 0..94, so the bytes fall in 0x20..0x7E, which is printable
				// ASCII.
				int j = 0x20 + random.nextInt(0x7F - 0x20);
				payload[i] = (byte)j;
			}
		}

		// Calculate payload length.
		payloadLength = payload.length;
		return true;
	}
	
	/**
	 * Postconfigures the local device after executing the throughput operation
	 * for purposes like restoring the old XBee values.
	 */
	private void postConfigureDevice() {
		if (!localDevice.getMode().isApi()) {
			ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND || localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// If DT was never obtained there is nothing to restore.
				if (dtSetting == null)
					return;
				dtSetting.setCurrentValue(oldDTXBeeValue);
				settings.add(dtSetting);
			} else {
				// If DH was never obtained, pre-configuration did not reach these settings, and
				// none of them are restored.
				if (dhSetting == null)
					return;
				dhSetting.setCurrentValue(oldDHXBeeValue);
				settings.add(dhSetting);
				dlSetting.setCurrentValue(oldDLXBeeValue);
				settings.add(dlSetting);
				if (type == ThroughputType.BIDIRECTIONAL_CLUSTER) {
					if (ciSetting != null) {
						ciSetting.setCurrentValue(oldCIXBeeValue);
						settings.add(ciSetting);
					}
					if (seSetting != null) {
						seSetting.setCurrentValue(oldSEXBeeValue);
						settings.add(seSetting);
					}
					if (deSetting != null) {
						deSetting.setCurrentValue(oldDEXBeeValue);
						settings.add(deSetting);
					}
				}
			}
			executePostConfigureTask(settings);
		} else {
			// Restores only in the same case where preConfigureDevice changed the remote's DH and
			// DL.
			if (type != ThroughputType.BIDIRECTIONAL_LOOPBACK 
					|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND 
					|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM
					|| localDevice.getXBeeProtocol() == XBeeProtocol.XC)
				return;
			
			if (remoteDevice == null)
				return;
			try {
				// Both old values must have been read before anything is written back.
				if (oldRemoteDHXBeeValue != null && oldRemoteDLXBeeValue != null) {
					XBeeConfiguration.setParameter(remoteDevice, DH_SETTING, oldRemoteDHXBeeValue, null);
					XBeeConfiguration.setParameter(remoteDevice, DL_SETTING, oldRemoteDLXBeeValue, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.post_configuring"), e.getMessage()));
				return;
			}
		}
	}
	
	/**
	 * Checks if any connectivity setup in required before the execution 
	 * of the throughput operation.
	 */
	private void checkPreActionRequired() {
		// Check if action is required only for loopback transmission.
		if (type == ThroughputType.BIDIRECTIONAL_LOOPBACK) {
			if (localDevice.getMode().isApi() && localDevice.getXBeeProtocol() != XBeeProtocol.XTEND && localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				jumperPopup = new JumperPopup(false, false, tabController);
			} else {
				// No API mode or XTend.
				jumperPopup = new JumperPopup(true, false, tabController);
			}
			
			// Show the dialog.
			AtomicReference<Object> result = new AtomicReference<>();
			// The popup must be shown on the FX thread. This session thread blocks on waitLock
			// until the dialog closes, and only a CANCEL result aborts the run.
			Platform.runLater(() -> {
				result.set(jumperPopup.showAndWait());
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {}
			}
			
			// Stop the process if it was cancelled.
			if (result.get() == TabPopupButtonType.CANCEL)
				preActionAccepted = false;
		}
	}
	
	/**
	 * Notifies users after the execution of the throughput operation if they
	 * need to restore any action done before.
	 */
	private void checkPostActionRequired() {
		// Check if action is required only for loopback transmission.
		if (type == ThroughputType.BIDIRECTIONAL_LOOPBACK) {
			// Shown after every loopback run, whatever the outcome, and this thread waits until
			// the user closes it.
			jumperPopup = new JumperPopup(false, true, tabController);
			
			// Show the dialog without checking its result.
			Platform.runLater(() -> {
				jumperPopup.showAndWait();
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Returns whether the throughput session is being executed.
	 * 
	 * @return {@code true} if the throughput test is being executed, {@code false} otherwise.
	 */
	public boolean isActive() {
		return running;
	}
	
	/**
	 * Sets loop.
	 * 
	 * @param loop {@code true} to test loop, {@code false} otherwise.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	/**
	 * Returns the loop.
	 * 
	 * @return {@code true} if the throughput test is loop, {@code false} otherwise.
	 */
	public boolean getLoop() {
		return loop;
	}
	
	/**
	 * Sets the number of packets for the throughput operation.
	 * 
	 * @param numberOfPackets The number of packets.
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}
	
	/**
	 * Returns the number of packets of the throughput payload. 
	 * 
	 * @return The number of packets.
	 */
	public int getNumberOfPackets() {
		return numberOfPackets;
	}
	
	/**
	 * Sets the local device for the throughput operation.
	 * 
	 * @param localDevice The local device.
	 */
	public void setLocalDevice(XBeeDevice localDevice) {
		this.localDevice = localDevice;
	}
	
	/**
	 * Returns the local device. 
	 * 
	 * @return The local device.
	 */
	public XBeeDevice getLocalDevice() {
		return localDevice;
	}
	
	/**
	 * Sets the packet payload for the throughput operation.
	 * 
	 * @param payload The payload.
	 */
	public void setPacketPayload(byte[] payload) {
		this.payload = payload;
	}
	
	/**
	 * Returns the packet payload value data.
	 * 
	 * @return The packet payload value.
	 */
	public byte[] getPacketPayload() {
		return payload;
	}
	
	/**
	 * Stops the throughput sesssion.
	 */
	public void stopSession() {
		// send notify to break wait cycles on waiting operations
		synchronized(apiLock) {
			// Wakes a pending API wait so the loop sees running as false at once instead of
			// waiting for the timeout.
			apiLock.notify();
		}
		// cut the "While" cycl on throughput session
		if(running) 
		{
			running = false;
			// finishing stays true until the finally block in run clears it. The finishing dialog
			// polls this flag.
			finishing = true;
			showFinishingDialog();
		}
	}
	
	/**
	 * Adds the provided Throughput listener to the Throughput listeners
	 * list.
	 * 
	 * @param listener The Throughput listener to add.
	 */
	public void addThroughputListener(IThroughputListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes the provided Throughput listener to the Throughput listeners
	 * list.
	 * 
	 * @param listener The Throughput listener to remove.
	 */
	public void removeThroughputListener(IThroughputListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notifies listeners about the beginning of the throughput operation.
	 */
	private void notifyStart() {
		for (IThroughputListener listener : listeners)
			listener.throughputStarted();
	}
	
	/**
	 * Notifies listeners about the ending of the throughput operation.
	 */
	private void notifyFinish() {
		for (IThroughputListener listener : listeners)
			listener.throughputFinished();
	}
	
	/**
	 * Notifies listeners about an error while executing the throughput operation.
	 */
	private void notifyError(String error) {
		for (IThroughputListener listener : listeners)
			listener.throughputError(error);
	}
	
	/**
	 * Notifies listeners about a sent packet.
	 */
	private void notifyPacketSent() {
		for (IThroughputListener listener : listeners)
			listener.packetSent();
	}
	
	/**
	 * Notifies listeners about a new record generated.
	 * 
	 * @param record The generated records
	 */
	private void notifyNewRecord(ThroughputRecord record) {
		for (IThroughputListener listener : listeners)
			listener.newRecordGenerated(record);
	}
	
	/**
	 * Executes the pre-configuration task.
	 * 
	 * @param settings The settings to execute the task.
	 */
	private void executePreConfigureTask(ArrayList<AbstractXBeeSetting> settings) {
		Semaphore sem = new Semaphore(0);
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Read settings.
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("throughput.task.pre"), settings.size() + 2);
				XBeeConfiguration.readSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				
				// Change destination for unicast mode or enable cluster.
				if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND || localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
					if (dtSetting != null) {
						// XTend. Change DT value to the remote device's 16 bit address.
						oldDTXBeeValue = dtSetting.getXBeeValue();
						// XTend and XC send to the remote's 16-bit address held in DT.
						dtSetting.setCurrentValue(remoteDevice.get16bitAddress().toString());
					}
				} else {
					// Change DH and DL values to the remote device's module id.
					oldDLXBeeValue = dlSetting.getXBeeValue();
					// The old value is captured before it is overwritten, so postConfigureDevice
					// can write it back.
					dlSetting.setCurrentValue(remoteDevice.get64bitAddress().toString().substring(8));
					oldDHXBeeValue = dhSetting.getXBeeValue();
					dhSetting.setCurrentValue(remoteDevice.get64bitAddress().toString().substring(0, 8));
					if (type == ThroughputType.BIDIRECTIONAL_CLUSTER) {
						if (ciSetting != null) {
							oldCIXBeeValue = ciSetting.getXBeeValue();
							// These use the same cluster and endpoint values that the API path
							// puts in explicit addressing packets.
							ciSetting.setCurrentValue(HexUtils.byteToHexString((byte)CLUSTER_ID_VALUE));
						}
						if (seSetting != null) {
							oldSEXBeeValue = seSetting.getXBeeValue();
							seSetting.setCurrentValue(HexUtils.byteToHexString((byte)END_POINT_VALUE));
						}
						if (deSetting != null) {
							oldDEXBeeValue = deSetting.getXBeeValue();
							deSetting.setCurrentValue(HexUtils.byteToHexString((byte)END_POINT_VALUE));
						}
					}
				}
				
				// Write new settings and apply changes.
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("throughput.task.pre"), settings.size() + 4);
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				
				return null;
			}
		};
		// The semaphore is released on both success and failure, so the session thread resumes and
		// continues the run either way.
		task.setOnSucceeded(event -> sem.release());
		task.setOnFailed(event -> sem.release());
		
		xbeeConfigurationPopup.executeTask(task, XStudioAddon.getBundle().getString("throughput.task.pre"), (settings.size() * 2) + 6, false, true);
		try {
			sem.acquire();
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Executes the post-configuration task.
	 * 
	 * @param settings The settings to execute the task.
	 */
	private void executePostConfigureTask(ArrayList<AbstractXBeeSetting> settings) {
		Semaphore sem = new Semaphore(0);
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(XStudioAddon.getBundle().getString("throughput.task.post"), settings.size() + 4);
				if (!localDevice.getMode().isApi()) { // Non API mode.
					try {
						// In transparent mode, waits the guard time after the last data before the
						// AT writes, so command mode can be entered.
						Thread.sleep(XBee.getGuardTime());
					} catch (InterruptedException e1) {}
				}
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				
				return null;
			}
		};
		task.setOnSucceeded(event -> sem.release());
		task.setOnFailed(event -> sem.release());
		
		xbeeConfigurationPopup.executeTask(task, XStudioAddon.getBundle().getString("throughput.task.post"), settings.size() + 4, false, true);
		try {
			sem.acquire();
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Generates an API packet for sending.
	 * 
	 * @param frameId Frame ID.
	 * @return The generated API packet.
	 */
	private XBeePacket generateAPIPacket(int frameId) {
		XBeePacket packet = null;
		switch (localDevice.getXBeeProtocol()) {
		case XTEND:
		case XC:
			// XTend and XC address the remote by its 16-bit address.
			packet = new TX16Packet(frameId, remoteDevice.get16bitAddress(), 0, payload);
			break;
		case ZIGBEE:
		case DIGI_MESH:
		case XTEND_DM:
		case DIGI_POINT:
		case ZNET:
		case XLR:
		case XLR_DM:
		case SX:
		case XLR_MODULE:
			// Transmit options: 16 when a secure session is active, 0 otherwise.
			boolean secure = localDevice.isSecureSessionActive(remoteDevice.get64bitAddress());
			if (type == ThroughputType.BIDIRECTIONAL_CLUSTER)
				packet = new ExplicitAddressingPacket(frameId, remoteDevice.get64bitAddress(), remoteDevice.get16bitAddress(), 
						END_POINT_VALUE, END_POINT_VALUE, ByteUtils.shortToByteArray((short)CLUSTER_ID_VALUE), ByteUtils.shortToByteArray((short)PROFILE_ID_VALUE), 0,
						secure ? 16 : 0, payload);
			else
				packet = new TransmitPacket(frameId, remoteDevice.get64bitAddress(), remoteDevice.get16bitAddress(), 0, secure ? 16 : 0, payload);
			break;
		default:
			// When the remote's 16-bit address equals the broadcast value, the packet is addressed
			// by the 64-bit address instead.
			if (remoteDevice.get16bitAddress().equals(XBee16BitAddress.BroadcastAddress()))
				packet = new TX64Packet(frameId, remoteDevice.get64bitAddress(), 0, payload);
			else
				packet = new TX16Packet(frameId, remoteDevice.get16bitAddress(), 0, payload);
			break;
		}
		
		return packet;
	}
	
	/**
	 * Shows the finishing dialog.
	 */
	private void showFinishingDialog() {
		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.setStatusText(XStudioAddon.getBundle().getString("throughput.task.finishing_title"));
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("throughput.task.finishing_description"), -1);
				// Polls every 100 ms until the session thread clears the flag.
				while (finishing) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}						
				}
				return null;
			}
		};
		task.setOnSucceeded(event -> {
			progressPopup.resultProperty().set(TabPopupButtonType.OK);
			progressPopup.close();
		});
		task.setOnFailed(event -> {
			progressPopup.resultProperty().set(TabPopupButtonType.OK);
			progressPopup.close();
		});
		new Thread(task).start();
		progressPopup.showAndWait();
	}
	
	/**
	 * Get the length of the packet payload.
	 * 
	 * @return The packet payload length value.
	 */
	public int getPayloadLength() {
		return payloadLength;
	}
	
	/**
	 * Returns the max payload size for the requested device.
	 * 
	 * @param device The local device.
	 * @param isCluster Cluster flag
	 * @return The max payload size.
	 */
	public static int getHardcodedPayloadSize(XBeeDevice device, boolean isCluster) {
		return getHardcodedPayloadSize(device, null, isCluster);
	}
	
	/**
	 * Returns the max payload size for the requested device.
	 * 
	 * @param device The local device.
	 * @param remoteDevice The remote device.
	 * @param isCluster Cluster flag
	 * @return The max payload size.
	 */
	public static int getHardcodedPayloadSize(XBeeDevice device, XBeeDevice remoteDevice, boolean isCluster) {
		// Without a device, the generic 84-byte default is used.
		if (device == null)
			return 84;
		
		int maxPayloadSize = 0;
		switch (device.getXBeeProtocol()) {
		case ZIGBEE:
			// Zigbee cluster transfers start from 84 bytes; plain transmissions start from 255.
			if (isCluster)
				maxPayloadSize = getRealMaxPayloadSize(84, device, remoteDevice, isCluster);
			else 
				maxPayloadSize = getRealMaxPayloadSize(255, device, remoteDevice, isCluster);
			break;
		case RAW_802_15_4:
			maxPayloadSize = getRealMaxPayloadSize(100, device, remoteDevice, isCluster);
			break;
		case DIGI_MESH:
		case SX:
			// The listed hardware versions and XBee 3 devices start from 73 bytes; other DigiMesh
			// and SX hardware starts from 256.
			if (HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XB24_AXX_XX
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XBP24_AXX_XX
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XBP24C_S2C_SMT
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XB24C
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XBP24C_TH_DIP
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.S2C_P5_2021_REFRESH
					|| HardwareVersionEnum.get((device.getHardwareVersion().getValue())) == HardwareVersionEnum.XB24C_TH_DIP
					|| XBeeAddon.isXBee3Device(device.getHardwareVersion().getValue())) {
				maxPayloadSize = getRealMaxPayloadSize(73, device, remoteDevice, isCluster);
			} else {
				maxPayloadSize = getRealMaxPayloadSize(256, device, remoteDevice, isCluster);
			}
			break;				
		case XTEND:
		case XTEND_DM:
		case DIGI_POINT:
			// These sizes are returned as is, with no secure-session or encryption reduction.
			maxPayloadSize = 256;
			break;
		case XLR:
		case XLR_MODULE:
			maxPayloadSize = 1600;
			break;
		default:
			maxPayloadSize = 84;
		}
		
		return maxPayloadSize;
	}
	
	private static int getRealMaxPayloadSize(int maxPayloadSize, XBeeDevice device, XBeeDevice remoteDevice, boolean isCluster) {
		// Example: DigiMesh 256 with an active secure session and encryption enabled gives 256 - 4
		// - 8 = 244. Zigbee cluster 84 with both gives 84 - 4 - 18 = 62.
		int realMaxPayloadSize = maxPayloadSize;
		
		// Remove the IV bytes if packets encryption (secure session) is used.
		if (remoteDevice != null && device.isSecureSessionActive(remoteDevice))
			realMaxPayloadSize -= 4;
		
		// The maximum packet size is reduced according to the protocol when the local device uses encryption.
		if (device.isEncryptionEnabled()) {
			switch(device.getXBeeProtocol()) {
			case ZIGBEE:
				if (isCluster) {
					// For Zigbee, encryption reduces the size only for cluster transfers.
					realMaxPayloadSize -= 18;
				}
				break;
			case RAW_802_15_4:
				realMaxPayloadSize -= 13;
				break;
			case SX:
			case DIGI_MESH:
				realMaxPayloadSize -= 8;
				break;
			default:
				break;
			}
		}
		
		return realMaxPayloadSize;
	}
	
	/**
	 * Checks if the communication between the provided local and remote devices
	 * is secure.
	 * 
	 * @return {@code true} if {@code localDevice} and {@code remoteDevice} are sharing a secure 
	 *         session or they do not support this feature, {@code false} if the connection is not secured yet.
	 */
	private boolean checkSecureSession() {
		// Configure needed variables.
		boolean connectedLocal = localDevice.isConnected();
		// Only DigiMesh, 802.15.4 and Zigbee devices are checked.
		if ((localDevice.getXBeeProtocol() != XBeeProtocol.DIGI_MESH && localDevice.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4
				&& localDevice.getXBeeProtocol() != XBeeProtocol.ZIGBEE))
			return true;
		
		// Check if the remote device can be read.
		try {
			// Reading AP only checks that the remote answers; the value itself is discarded.
			XBeeConfiguration.readParameter(remoteDevice, AP_SETTING, null);
		} catch (XBeeException e) {
			notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.check_secure_sesscion"), remoteDevice.get64bitAddress().toString(), e.getMessage()));
			return false;
		}
		// Send a dummy Tx packet to check if there is an open secure session between the local and the remote XBee.
		TransmitPacket tx = new TransmitPacket(localDevice.getNextFrameID(), remoteDevice.get64bitAddress(), remoteDevice.get16bitAddress(), 0,
				localDevice.isSecureSessionActive(remoteDevice) ? 16 : 0, DUMMY_TEXT.getBytes());
		// Send packet and check the tx status.
		try {
			// Connect temporally the local device.
			if (!connectedLocal)
				localDevice.connect();

			// Check the tx status.
			XBeePacket xbeePacket = localDevice.sendXBeePacket(tx);
			// Any reply other than a transmit status ends the check with an error.
			if (!(xbeePacket instanceof TransmitStatusPacket) && !(xbeePacket instanceof TXStatusPacket)) {
				notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.check_secure_sesscion"), remoteDevice.get64bitAddress().toString(), XStudioAddon.getBundle().getString("throughput.error.check_session_tx_answer")));
				return false;
			}
			// Only NO_SS_CONNECTION triggers opening a session. Every other status, failures
			// included, falls through to true.
			XBeeTransmitStatus txStatus = xbeePacket instanceof TransmitStatusPacket ? ((TransmitStatusPacket)xbeePacket).getDeliveryStatus() : ((TXStatusPacket)xbeePacket).getStatus();
			// Check the secure session status if the tx status is not correct.
			if (txStatus == XBeeTransmitStatus.NO_SS_CONNECTION) {
				// Open a secure session between the local and the remote XBee.
				if (!localDevice.getSecureSession(remoteDevice).openSecureSession()) {
					notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.check_secure_sesscion"), remoteDevice.get64bitAddress().toString(), XStudioAddon.getBundle().getString("throughput.error.check_session_open")));
					return false;
				}
				return true;
			}
		} catch (InvalidModeException | XBeeException e) {
			// Error code 3 passes silently, while other errors are reported. Both return true, so
			// the run goes on.
			if (e instanceof XBeeException && ((XBeeException)e).getErrorCode() == 3)
				return true;
			// Cannot connect the local device or send the dummy tx packet.
			notifyError(MessageFormat.format(XStudioAddon.getBundle().getString("throughput.error.check_secure_sesscion"), remoteDevice.get64bitAddress().toString(), e.getMessage()));
			return true;
		} finally {
			// Disconnects only if this method opened the connection, so a connection that was
			// already open stays open.
			if (!connectedLocal)
				localDevice.disconnect();
		}
		return true;
	}
}
