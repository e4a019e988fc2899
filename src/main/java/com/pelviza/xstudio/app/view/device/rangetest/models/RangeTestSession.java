package com.pelviza.xstudio.app.view.device.rangetest.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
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
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.popup.JumperPopup;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.XBeeConfigurationPopup;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Class that implements the actions to perform the Range Test process.
 */
public class RangeTestSession extends Thread {
	
	private final static String PROCESS_ID_RANGE_TEST = "RANGE_TEST";
	
	// Endpoint, cluster and profile IDs.
	private final static int END_POINT_VALUE = 0xE8;
	private final static int CLUSTER_ID_VALUE = 0x12;
	private final static int PROFILE_ID_VALUE = 0xC105;
	
	/**
	 * Local and remote RSSI reported when a read fails before any read has succeeded.
	 */
	private static final int DEFAULT_RSSI = -110;
	
	// Constants.
	private static final String DT_SETTING = "DT";
	private static final String DH_SETTING = "DH";
	private static final String DL_SETTING = "DL";
	private static final String CI_SETTING = "CI";
	private static final String SE_SETTING = "SE";
	private static final String DE_SETTING = "DE";
	private static final String DB_SETTING = "DB";
	private static final String AP_SETTING = "AP";
	
	private static final String DUMMY_TEXT = "E.T. phone home";

	// Variables.
	private int interval;
	private int duration;
	private int numberOfPackets;
	private int packetCount = 0;
	private int frameIndex = 0;
	private int timeout;
	
	private int oldLocalRSSI = DEFAULT_RSSI;
	private int oldRemoteRSSI = DEFAULT_RSSI;
	
	private RangeTestType type = RangeTestType.CLUSTER;
	
	private boolean loop;
	
	/**
	 * running is written by stopSession from another thread and read by the loop, so it is
	 * volatile.
	 */
	private volatile boolean running = false;
	
	private boolean apiSendSuccess = false;
	private boolean apiReceiveSuccess = false;
	private boolean preActionAccepted = false;
	private volatile boolean finishing = false;
	private boolean skipRSSI = false;
	private volatile boolean settingsRead = false;
	private long startTime;
	
	// Models.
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
	
	private String oldDTXBeeValue;
	private String oldDHXBeeValue;
	private String oldDLXBeeValue;
	private String oldCIXBeeValue;
	private String oldSEXBeeValue;
	private String oldDEXBeeValue;
	private String oldRemoteDHXBeeValue;
	private String oldRemoteDLXBeeValue;
	
	// The session notifies from its own thread while the page removes itself on the JavaFX thread.
	private CopyOnWriteArrayList<IRangeTestListener> listeners = new CopyOnWriteArrayList<IRangeTestListener>();
	
	private final Object apiLock = new Object();
	private final Object waitLock = new Object();
	
	private XBeeConfigurationPopup xbeeConfigurationPopup;
	private JumperPopup jumperPopup;
	
	private XBeePacketReceiveListener packetReceiveListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket packet) {
			if (packet instanceof TXStatusPacket) {
				TXStatusPacket txStatusPacket = (TXStatusPacket)packet;
				// Only the status whose frame ID equals the frame sent this round is handled.
				// Statuses that arrive late for earlier frames are ignored.
				if (txStatusPacket.getFrameID() == frameIndex) {
					if (txStatusPacket.getStatus() == XBeeTransmitStatus.SUCCESS) {
						apiSendSuccess = true;
						notifyPacketSent();
					} else if (txStatusPacket.getStatus() == XBeeTransmitStatus.NO_SS_CONNECTION) {
						continueExecution();
					} else {
						AppLogger.logDebug("Range test > Received error on transmit: " + txStatusPacket.getStatus().getDescription());
						continueExecution();
					}
				}
			} else if (packet instanceof TransmitStatusPacket) {
				TransmitStatusPacket txStatusPacket = (TransmitStatusPacket)packet;
				if (txStatusPacket.getFrameID() == frameIndex) {
					if (txStatusPacket.getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
						apiSendSuccess = true;
						notifyPacketSent();
					} else if (txStatusPacket.getDeliveryStatus() == XBeeTransmitStatus.NO_SS_CONNECTION) {
						continueExecution();
					} else {
						AppLogger.logDebug("Range test > Received error on transmit: " + txStatusPacket.getDeliveryStatus().getDescription());
						continueExecution();
					}
				}
			} else if (packet instanceof RX16Packet || packet instanceof RX64Packet
					|| packet instanceof ReceivePacket || packet instanceof ExplicitRxIndicatorPacket) {
				// A received frame counts only after this round's transmit status reported
				// success, and only once per round. Any further frames before the next send are
				// ignored.
				if (apiSendSuccess && !apiReceiveSuccess) {
					apiReceiveSuccess = true;
					notifyPacketReceived();
					continueExecution();
				}
			}
		}
		
		/**
		 * Unregisters the listener of the Local XBee Device and notifies the lock to continue.
		 */
		private void continueExecution() {
			// The listener unregisters itself before waking the sender. sendAPIPacket also removes
			// the same listener in its finally block.
			localDevice.removePacketReceiveListener(this);
			// The notify is not remembered: if it comes before sendAPIPacket enters wait, the wait
			// lasts the full timeout.
			synchronized (apiLock) {
				apiLock.notify();
			}
		}
	};
	
	/**
	 * Class constructor. Instantiates a new {@code RangeTestSession} with the
	 * given parameters.
	 * 
	 * @param type Type of the Range Test.
	 * @param localModule The local module to run the range test with.
	 * @param tabController TabController Controller associated to the range test tab.
	 * @param interval Interval between two consecutive packets.
	 * @param loop {@code true} to repeat the test in loop, {@code false} otherwise.
	 * @param numberOfPackets Number of packets to send.
	 * @param payload Payload of the packet.
	 * @param timeout Timeout to consider a packet received/transmitted.
	 */
	public RangeTestSession(RangeTestType type, LocalXBeeModule localModule, RemoteXBeeModule remoteModule,
			TabController tabController, int interval, boolean loop, int duration, int numberOfPackets, byte[] payload, int timeout, boolean skipRSSI) {
		this.type = type;
		this.localModule = localModule;
		this.localDevice = localModule.getXBeeDevice();
		this.remoteDevice = remoteModule.getXBeeDevice();
		this.tabController = tabController;
		this.interval = interval;
		this.loop = loop;
		this.duration = duration;
		this.numberOfPackets = numberOfPackets;
		this.payload = payload;
		this.timeout = timeout;
		this.skipRSSI = skipRSSI;
		xbeeConfigurationPopup = new XBeeConfigurationPopup(tabController);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// State is reset at the start of the run, and frameIndex starts at 1.
		running = true;
		preActionAccepted = true;
		apiSendSuccess = false;
		apiReceiveSuccess = false;
		finishing = false;
		settingsRead = false;
		packetCount = 0;
		frameIndex = 1;
		
		// Check if pre-action is required.
		checkPreActionRequired();
		
		// A cancelled jumper popup ends the session before any device setting is read or written,
		// so there is nothing to restore.
		if (!preActionAccepted) {
			running = false;
			notifyFinish();
			return;
		}
		
		// Start automatic loop.
		try {
			preConfigureDevice();
			// Make sure the local device is open.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, PROCESS_ID_RANGE_TEST);
			
			startTime = System.currentTimeMillis();
			while (running) {
				if (!running)
					break;

				// The next send time is taken before sending, so the interval counts from the
				// start of each round and includes the time spent waiting for the reply. With an
				// interval of 2000 ms and a round that takes 1500 ms, the loop sleeps about 500 ms
				// more. A round longer than the interval is followed by no sleep at all.
				long nextSendTime = System.currentTimeMillis() + interval;
				// Generate packet depending on operating mode.
				if (!localDevice.getMode().isApi())
					sendATPacket();
				else
					sendAPIPacket(frameIndex);
				
				// Increase packet count if it is not infinite.
				packetCount++;
				// A packet limit applies only when not looping and when numberOfPackets is not -1.
				// Duration is in seconds, and -1 means no time limit. With a duration of 30, the
				// session ends at the first check made 30000 ms or more after startTime. Clearing
				// running and continuing leaves the loop without sleeping or advancing the frame
				// ID.
				if ((!loop && numberOfPackets != -1 && packetCount >= numberOfPackets)
						 || (duration != -1 && System.currentTimeMillis() >= startTime + (duration * 1000)) ) {
					running = false;
					continue;
				}
				
				// Wait for sleep time.
				while (running && (System.currentTimeMillis() < nextSendTime)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) { }
				}
				
				// Update index.
				frameIndex++;
				if (frameIndex > 0xFF)
					frameIndex = 0x01;
				
			}
		} catch (Exception e) {
			running = false;
			notifyError(e.getMessage());
		} finally {
			// Clearing finishing lets the polling loop in showFinishingDialog end.
			finishing = false;
			postConfigureDevice();
			checkPostActionRequired();
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, PROCESS_ID_RANGE_TEST, false);
			// Notify that the session has finished.
			notifyFinish();
		}
	}
	
	/**
	 * Sends a packet with AT command operating mode.
	 */
	private void sendATPacket() {
		// Notify that the packet has been sent.
		notifyPacketSent();

		// The attempt has already been counted as sent, because AT mode gives no transmit status.
		// What follows decides only whether the echo came back.
		byte[] receivedData = null;
		try {
			// Wait for data.
			receivedData = localDevice.sendRawData(payload, payload.length, timeout);
		} catch (XBeeException e) {
			// Error code 3 counts as a lost packet rather than an error, and the session goes on.
			if (e.getErrorCode() == 3) { // Timeout.
				notifyPacketLost();
				return;
			}

			AppLogger.logDebug("Range test > Error sending AT packet: " + e.getMessage());
			notifyError(MessageFormat.format(XStudioAddon.getBundle()
					.getString("rangetest.error.at_packet"), e.getMessage()));
			// As in API mode, only a "Sent only 0" error stops the session.
			if (e.getMessage().contains("Sent only 0"))
				running = false;
			
			return;
		}
		
		if (receivedData == null) {
			notifyPacketLost();
			return;
		}
		
		boolean equals = true;
		// The echo counts only if it has the same length and every byte matches. A shorter, longer
		// or altered reply is reported as lost.
		if (receivedData.length == payload.length) {
			for (int i = 0; i < payload.length; i++) {
				if (payload[i] != receivedData[i]) {
					equals = false;
					break;
				}
			}
		} else
			equals = false;
		
		if (!equals) {
			notifyPacketLost();
			return;
		}

		notifyPacketReceived();
		
		if (!running || skipRSSI)
			return;
		
		try {
			Thread.sleep(XBee.getGuardTime());
		} catch (InterruptedException e) { }
		
		// running is checked again because stopSession may have been called during the pause.
		if (!running)
			return;
		
		try {
			// Read local RSSI.
			String resultValue = XBeeConfiguration.readParameter(localDevice, DB_SETTING, null);
			if (resultValue != null && resultValue.length() > 0)
				notifyLocalRSSIRead(-1 * Integer.valueOf(resultValue, 16));
		} catch (Exception e) {}
	}
	
	/**
	 * Sends a packet with API operating mode.
	 * 
	 * @param index Frame index for the packet to send.
	 */
	private void sendAPIPacket(int index) {
		// Clean variables.
		apiSendSuccess = false;
		apiReceiveSuccess = false;
				
		XBeePacket packet = generateAPIPacket(index);
		// The listener is registered before the packet goes out, so a status that arrives
		// immediately is not missed.
		localDevice.addPacketReceiveListener(packetReceiveListener);
		
		try {
			// Send packet asynchronously.
			localDevice.sendXBeePacketAsync(packet);
			// Wait for packet transmit/receive notification.
			synchronized (apiLock) {
				try {
					// The wait ends after timeout milliseconds at most, or earlier when the
					// listener or stopSession notifies apiLock.
					apiLock.wait(timeout);
				} catch (InterruptedException e) { }
			}
			
			if (!running)
				return;
			
			// Each frame has one of three outcomes. An echo that came back leads to a local RSSI
			// read. A transmit success without an echo counts as lost. No transmit success counts
			// as a transmit error. Remote RSSI is read whenever the transmit succeeded, whether or
			// not an echo arrived.
			if (apiReceiveSuccess)
				// Read local RSSI.
				readLocalDB();
			else if (apiSendSuccess)
				// Notify that packet has been lost.
				notifyPacketLost();
			
			if (!running)
				return;
			
			if (apiSendSuccess)
				// Read remote RSSI.
				readRemoteDB();
			else
				// Notify transmit error.
				notifyTransmitError();
		} catch (Exception e) {
			AppLogger.logDebug("Range test > Error sending API packet: " + e.getMessage());
			notifyError(MessageFormat.format(XStudioAddon.getBundle()
					.getString("rangetest.error.api_packet"), e.getMessage()));
			// The session stops only when the error text contains "Sent only 0". Other errors are
			// reported, and the next frame is attempted.
			if (e.getMessage().contains("Sent only 0"))
				running = false;
		} finally {
			// The listener is removed on every path, including exceptions, so none outlives the
			// frame.
			localDevice.removePacketReceiveListener(packetReceiveListener);
		}
	}
	
	/**
	 * Prepares the local device for a range test session execution.
	 */
	private void preConfigureDevice() {
		if (!localDevice.getMode().isApi()) {
			// Check which commands should to be read/written.
			ArrayList<AbstractXBeeSetting> settingsToConfigure = new ArrayList<AbstractXBeeSetting>();
			XBeeFirmware xbeeFirmware = XStudioAddon.getResourcesManager()
					.getXBeeFirmwaresManager().getXBeeFirmware(localModule);
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND
					|| localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// Load DT settings.
				dtSetting = xbeeFirmware.getAtSetting(DT_SETTING);
				if (dtSetting != null)
					settingsToConfigure.add(dtSetting);
			} else {
				// Load DH & DL settings.
				dhSetting = xbeeFirmware.getAtSetting(DH_SETTING);
				settingsToConfigure.add(dhSetting);
				dlSetting = xbeeFirmware.getAtSetting(DL_SETTING);
				settingsToConfigure.add(dlSetting);
				
				if (type == RangeTestType.CLUSTER) {
					// Load CI, SE & DE.
					ciSetting = xbeeFirmware.getAtSetting(CI_SETTING);
					if (ciSetting != null)
						settingsToConfigure.add(ciSetting);
					seSetting = xbeeFirmware.getAtSetting(SE_SETTING);
					if (seSetting != null)
						settingsToConfigure.add(seSetting);
					deSetting = xbeeFirmware.getAtSetting(DE_SETTING);
					if (deSetting != null)
						settingsToConfigure.add(deSetting);
				}
			}

			// Read and write the required settings.
			executePreConfigureTask(settingsToConfigure);
		} else {
			// Without a usable secure session, the remote DH and DL are left unchanged; the run
			// loop still starts.
			if (!checkSecureSession())
				return;
			
			// If it is a loopback test, we need to set the remote Device's DH & DL
			// as the local's 64 bit address.
			if (type == RangeTestType.LOOPBACK
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND 
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				if (remoteDevice == null)
					return;
				try {
					oldRemoteDHXBeeValue = null;
					oldRemoteDLXBeeValue = null;
					
					oldRemoteDHXBeeValue = XBeeConfiguration.readParameter(remoteDevice, DH_SETTING, null);
					oldRemoteDLXBeeValue = XBeeConfiguration.readParameter(remoteDevice, DL_SETTING, null);
					
					XBeeConfiguration.setParameter(remoteDevice, DH_SETTING, localDevice.get64bitAddress().toString().substring(0, 8), null);
					XBeeConfiguration.setParameter(remoteDevice, DL_SETTING, localDevice.get64bitAddress().toString().substring(8), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rolls back the changes made in the local XBee into the previous values.
	 */
	private void postConfigureDevice() {
		if (!localDevice.getMode().isApi()) {
			if (!settingsRead)
				return;
			// Check which commands should to be written.
			ArrayList<AbstractXBeeSetting> settingsToWrite = new ArrayList<AbstractXBeeSetting>();
			if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND 
					|| localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
				// Restore DT setting.
				if (dtSetting != null) {
					dtSetting.setCurrentValue(oldDTXBeeValue);
					settingsToWrite.add(dtSetting);
				}
			} else {
				// Restore DH & DL settings.
				dhSetting.setCurrentValue(oldDHXBeeValue);
				settingsToWrite.add(dhSetting);
				
				dlSetting.setCurrentValue(oldDLXBeeValue);
				settingsToWrite.add(dlSetting);
				
				if (type == RangeTestType.CLUSTER) {
					// Restore CI, SE & DE settings.
					if (ciSetting != null) {
						ciSetting.setCurrentValue(oldCIXBeeValue);
						settingsToWrite.add(ciSetting);
					}
					if (seSetting != null) {
						seSetting.setCurrentValue(oldSEXBeeValue);
						settingsToWrite.add(seSetting);
					}
					if (deSetting != null) {
						deSetting.setCurrentValue(oldDEXBeeValue);
						settingsToWrite.add(deSetting);
					}
				}
			}
			
			executePostConfigureTask(settingsToWrite);
		} else {
			// If it was a loopback test, we need to undo the change made in
			// the remote Device's DH & DL
			if (type == RangeTestType.LOOPBACK
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				if (remoteDevice == null)
					return;

				try {
					XBeeConfiguration.setParameter(remoteDevice, DH_SETTING, oldRemoteDHXBeeValue, null);
					XBeeConfiguration.setParameter(remoteDevice, DL_SETTING, oldRemoteDLXBeeValue, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Checks if the user has to perform any action before running the session.
	 */
	private void checkPreActionRequired() {
		if (type == RangeTestType.LOOPBACK) {
			// Check if jumper has to be done in the local device.
			if (localDevice.getMode().isApi()
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XTEND_DM
					&& localDevice.getXBeeProtocol() != XBeeProtocol.XC) {
				jumperPopup = new JumperPopup(false, false, tabController);
			} else {
				jumperPopup = new JumperPopup(true, false, tabController);
			}
			
			// Show jumper popup.
			AtomicReference<TabPopupButtonType> response = new AtomicReference<TabPopupButtonType>();
			// The popup is shown on the JavaFX thread while this thread waits on waitLock until it
			// closes. Only a CANCEL answer stops the session; a null response lets it go ahead.
			Platform.runLater(() -> {
				response.set(jumperPopup.showAndWait());
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) { }
			}
			
			if (response.get() == TabPopupButtonType.CANCEL)
				preActionAccepted = false;
		}
	}
	
	/**
	 * Checks if the user has to perform any action after running the session.
	 */
	private void checkPostActionRequired() {
		// Check if jumper has to be undone in the local device.
		if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4
				|| localDevice.getXBeeProtocol() == XBeeProtocol.XTEND
				|| type == RangeTestType.LOOPBACK) {
			// This popup appears for 802.15.4 and XTEND modules, or for any loopback test, after
			// settings are restored. It blocks until dismissed.
			jumperPopup = new JumperPopup(false, true, tabController);
			
			// Show jumper popup.
			Platform.runLater(() -> {
				jumperPopup.showAndWait();
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			});
			
			synchronized (waitLock) {
				try {
					waitLock.wait();
				} catch (InterruptedException e) { }
			}
		}
	}
	
	/**
	 * Returns whether the session is active or not.
	 * 
	 * @return {@code true} if the session is active, {@code false} otherwise.
	 */
	public boolean isActive() {
		return running;
	}
	
	/**
	 * Sets whether the session should loop or not.
	 * 
	 * @param loop {@code true} to loop, {@code false} otherwise.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	/**
	 * Retrieves whether the session should loop or not.
	 * 
	 * @return {@code true} if the session loops, {@code false} otherwise.
	 */
	public boolean getLoop() {
		return loop;
	}
	
	/**
	 * Sets the interval between two consecutive packets.
	 * 
	 * @param interval Interval between two consecutive packets.
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	/**
	 * Retrieves the interval between two consecutive packets.
	 * 
	 * @return The interval between two consecutive packets.
	 */
	public int getInterval() {
		return interval;
	}
	
	/**
	 * Sets the number of packets to send.
	 * 
	 * @param numberOfPackets Number of packets to send.
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}
	
	/**
	 * Retrieves the number of packets to send.
	 * 
	 * @return The number of packets to send.
	 */
	public int getNumberOfPackets() {
		return numberOfPackets;
	}
	
	/**
	 * Sets the local Device.
	 * 
	 * @param localDevice XBeeDevice The Device to set.
	 */
	public void setLocalDevice(XBeeDevice localDevice) {
		this.localDevice = localDevice;
	}
	
	/**
	 * Retrieves the local Device.
	 * 
	 * @return The local XBee Device.
	 */
	public XBeeDevice getLocalDevice() {
		return localDevice;
	}
	
	/**
	 * Sets the payload of the packet.
	 * 
	 * @param payload The payload to set.
	 */
	public void setPacketPayload(byte[] payload) {
		this.payload = payload;
	}
	
	/**
	 * Retrieves the payload of the packet.
	 * 
	 * @return The payload of the packet.
	 */
	public byte[] getPacketPayload() {
		return payload;
	}
	
	/**
	 * Stops the session execution.
	 */
	public void stopSession() {
		// apiLock is notified first, so a run thread waiting for a transmit status stops waiting
		// at once. The notify is sent even when the session is not running.
		synchronized (apiLock) {
			apiLock.notify();
		}
		if (running) {
			running = false;
			finishing = true;
			// The finishing dialog blocks the caller until the run thread clears finishing in its
			// finally block.
			showFinishingDialog();
		}
	}
	
	/**
	 * <p>Adds the given listener to the list of {@code IRangeTestListener} objects.</p>
	 * 
	 * <p>This listener will be notified when the session ends, when an error occurs,
	 * when a packet is sent/received or losses, and when reading the local/remote module RSSI.</p>
	 * 
	 * @param listener The {@code IRangeTestListener} to add.
	 */
	public void addRangeTestListener(IRangeTestListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes the given listener from the list of {@code IRangeTestListener} objects.
	 * 
	 * @param listener The {@code IRangeTestListener} to remove.
	 */
	public void removeRangeTestListener(IRangeTestListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Notifies all listeners that the session has finished.
	 */
	private void notifyFinish() {
		for (IRangeTestListener listener:listeners)
			listener.rangeTestFinished();
	}
	
	/**
	 * Notifies all listeners that an error has happened.
	 * 
	 * @param error Error to notify.
	 */
	private void notifyError(String error) {
		for (IRangeTestListener listener:listeners)
			listener.rangeTestError(error);
	}
	
	/**
	 * Notifies all listeners that a new packet has been sent.
	 */
	private void notifyPacketSent() {
		for (IRangeTestListener listener:listeners)
			listener.packetSent();
	}
	
	/**
	 * Notifies all listeners that a packet has been succesfully received.
	 */
	private void notifyPacketReceived() {
		for (IRangeTestListener listener:listeners)
			listener.packetReceived();
	}
	
	/**
	 * Notifies all listeners that the local RSSI has been read.
	 * 
	 * @param localRSSI The local module RSSI.
	 */
	private void notifyLocalRSSIRead(int localRSSI) {
		for (IRangeTestListener listener:listeners)
			listener.localRSSIRead(localRSSI);
	}
	
	/**
	 * Notifies all listeners that the remote RSSI has been read.
	 * 
	 * @param remoteRSSI The remote module RSSI.
	 */
	private void notifyRemoteRSSIRead(int remoteRSSI) {
		for (IRangeTestListener listener:listeners)
			listener.remoteRSSIRead(remoteRSSI);
	}
	
	/**
	 * Notifies all listeners that a transmit error arises.
	 */
	private void notifyTransmitError() {
		for (IRangeTestListener listener:listeners)
			listener.transmitError();
	}
	
	/**
	 * Notifies all listeners that a packet has losed.
	 */
	private void notifyPacketLost() {
		for (IRangeTestListener listener:listeners)
			listener.packetLost();
	}

	/**
	 * Launches a background task to read the DT, DH, DL, CI, SE & DE values and to
	 * write the latest changes.
	 * 
	 * @param settings ArrayList<AbstractXBeeSetting> List with DT, DH, DL, CI,
	 *                 SE & DE settings.
	 */
	private void executePreConfigureTask(ArrayList<AbstractXBeeSetting> settings) {
		// Create and initialize a semaphore.
		Semaphore taskFinished = new Semaphore(0);

		Task<Void> readSettingTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(
						XStudioAddon.getBundle().getString("rangetest.task.pre"), settings.size() + 2);
				// Read settings.
				XBeeConfiguration.readSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				settingsRead = true;

				if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND 
						|| localDevice.getXBeeProtocol() == XBeeProtocol.XC) {
					// Write DT dummy setting.
					if (dtSetting != null) {
						// Old values are taken after readSettings, so they hold what the device
						// currently has, and before the new values replace them.
						oldDTXBeeValue = dtSetting.getXBeeValue();
						// XTEND and XC modules point DT at the remote 16-bit address instead of
						// using DH and DL.
						dtSetting.setCurrentValue(remoteDevice.get16bitAddress().toString());
					}
				} else {
					// Write DH & DL dummy settings.
					oldDHXBeeValue = dhSetting.getXBeeValue();
					// The first eight characters of the remote 64-bit address string become DH and
					// the rest become DL.
					dhSetting.setCurrentValue(remoteDevice.get64bitAddress().toString().substring(0, 8));

					oldDLXBeeValue = dlSetting.getXBeeValue();
					dlSetting.setCurrentValue(remoteDevice.get64bitAddress().toString().substring(8));
					
					if (type == RangeTestType.CLUSTER) {
						// Write CI, SE & DE dummy settings.
						if (ciSetting != null) {
							oldCIXBeeValue = ciSetting.getXBeeValue();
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
				
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(
						XStudioAddon.getBundle().getString("rangetest.task.pre"), settings.size() + 4);
				// Write settings.
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				
				return null;
			}
		};
		
		// Add on success listener.
		readSettingTask.setOnSucceeded(event -> taskFinished.release());
		// Add on failed listener.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		readSettingTask.setOnFailed(event -> {
			failure.set(readSettingTask.getException() != null ? readSettingTask.getException() : new Exception());
			taskFinished.release();
		});
		// Execute the reading task.
		xbeeConfigurationPopup.executeTask(readSettingTask, XStudioAddon.getBundle().getString("rangetest.task.pre"), settings.size()*2 + 6, false, true);
		
		// Wait until writing task has ended.
		try {
			// This thread blocks until the task succeeds or fails; both handlers release the
			// single permit.
			taskFinished.acquire();
		} catch (InterruptedException e) { }
		if (failure.get() != null)
			throw new IllegalStateException(failure.get().getMessage(), failure.get());
	}
	
	/**
	 * Launches a background task to write the DT, DH, DL, CI, SE & DE values.
	 * 
	 * @param settings ArrayList<AbstractXBeeSetting> List with DT, DH, DL, CI,
	 *                 SE & DE settings.
	 */
	private void executePostConfigureTask(ArrayList<AbstractXBeeSetting> settings) {
		// Create and initialize a semaphore.
		Semaphore taskFinished = new Semaphore(0);
		
		Task<Void> writeSettingTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					// Writing starts only after one guard time has passed.
					Thread.sleep(XBee.getGuardTime());
				} catch (InterruptedException e) { }
					
				xbeeConfigurationPopup.getOperationProgressListener().beginTask(
						XStudioAddon.getBundle().getString("rangetest.task.post"), settings.size() + 4);
				// Write settings.
				XBeeConfiguration.writeSettings(localDevice, settings, xbeeConfigurationPopup.getOperationProgressListener());
				
				return null;
			}
		};
		
		// Add on success listener.
		writeSettingTask.setOnSucceeded(event -> taskFinished.release());
		// Add on failed listener.
		writeSettingTask.setOnFailed(event -> taskFinished.release());
		// Execute the writing task.
		xbeeConfigurationPopup.executeTask(writeSettingTask, XStudioAddon.getBundle().getString("rangetest.task.post"), settings.size() + 4, false, true);
		
		// Wait until writing task has ended.
		try {
			taskFinished.acquire();
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Generates the API packet depending on the module's protocol.
	 * 
	 * @param frameId The frame index.
	 * 
	 * @return The API packet to send.
	 */
	private XBeePacket generateAPIPacket(int frameId) {
		XBeePacket packet = null;
		switch (localDevice.getXBeeProtocol()) {
		case XTEND:
		case XC:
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
			int options = 0;
			// options becomes 0x10 only while a secure session with the remote is active.
			if (localDevice.isSecureSessionActive(remoteDevice.get64bitAddress())) options = 0x10;
			// Cluster tests use explicit addressing with the same endpoint on both sides and the
			// fixed cluster and profile IDs. Other tests use a plain transmit packet.
			if (type == RangeTestType.CLUSTER) {
				packet = new ExplicitAddressingPacket(frameId,
						remoteDevice.get64bitAddress(), remoteDevice.get16bitAddress(),
						END_POINT_VALUE, END_POINT_VALUE,
						ByteUtils.shortToByteArray((short)CLUSTER_ID_VALUE),
						ByteUtils.shortToByteArray((short)PROFILE_ID_VALUE),
						0, options, payload);
			} else {
				packet = new TransmitPacket(frameId,
						remoteDevice.get64bitAddress(), remoteDevice.get16bitAddress(),
						0, options, payload);
			}
			break;
		default:
			// A remote whose 16-bit address equals the broadcast address is addressed by its
			// 64-bit address instead.
			if (remoteDevice.get16bitAddress().equals(XBee16BitAddress.BroadcastAddress()))
				packet = new TX64Packet(frameId, remoteDevice.get64bitAddress(), 0, payload);
			else
				packet = new TX16Packet(frameId, remoteDevice.get16bitAddress(), 0, payload);
		}
		return packet;
	}
	
	/**
	 * Reads the DB parameter from the local device.
	 */
	private void readLocalDB() {
		try {
			// Read local RSSI.
			String resultValue = XBeeConfiguration.readParameter(localDevice, DB_SETTING, null);
			if (resultValue != null && resultValue.length() > 0) {
				// Same conversion as in AT mode. The value is kept so that a later failed read
				// re-reports the last good reading, which starts at DEFAULT_RSSI.
				int localRSSI = -1 * Integer.valueOf(resultValue, 16);
				notifyLocalRSSIRead(localRSSI);
				oldLocalRSSI = localRSSI;
			}
		} catch (Exception e) {
			// Each call ends in exactly one local reading unless the parameter comes back empty.
			notifyLocalRSSIRead(oldLocalRSSI);
		}
	}
	
	/**
	 * Reads the DB parameter from the remote device.
	 */
	private void readRemoteDB() {
		// XTEND modules get no remote RSSI reading.
		if (localDevice.getXBeeProtocol() == XBeeProtocol.XTEND)
			return;
		
		try {
			// Read RSSI value of the received packet.
			String resultValue = localDevice.readRemoteParameter(DB_SETTING, remoteDevice.get64bitAddress());
			if (resultValue != null && resultValue.length() > 0) {
				int remoteRSSI = -1 * Integer.valueOf(resultValue, 16);
				notifyRemoteRSSIRead(remoteRSSI);
				oldRemoteRSSI = remoteRSSI;
			}
		} catch (Exception e) {
			notifyRemoteRSSIRead(oldRemoteRSSI);
		}
	}
	
	/**
	 * Shows the finishing dialog with a message.
	 */
	private void showFinishingDialog() {
		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.setStatusText(XStudioAddon.getBundle().getString("rangetest.task.finishing_title"));

		final Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle()
						.getString("rangetest.task.finishing_description"), -1);
				while (finishing) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
				return null;
			}
		};
		
		// Add on success listener
		task.setOnSucceeded(event -> {
			progressPopup.resultProperty().set(TabPopupButtonType.OK);
			progressPopup.close();
		});
		// The polling runs on its own thread, so the popup is already shown when the success
		// handler closes it.
		new Thread(task).start();
		progressPopup.showAndWait();
	}
	
	/**
	 * Checks if the secure session with the target module exists before
	 * sending packets if communication security is enabled.
	 * 
	 * @return {@code true} if a secure session is opened with the
	 *         target, {@code false} otherwise.
	 */
	private boolean checkSecureSession() {
		// Only DigiMesh, 802.15.4 and Zigbee modules are checked; other protocols pass straight
		// away.
		if ((localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH)
				|| (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
				|| (localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE)) {
			
			// Check whether encryption is enabled on the module, reading the AP parameter.
			try {
				// A failed AP read on the remote stops the check with an error and returns false.
				XBeeConfiguration.readParameter(remoteDevice, AP_SETTING, null);
			} catch (XBeeException e) {
				notifyError(MessageFormat.format(XStudioAddon.getBundle()
						.getString("rangetest.error.check_secure_session"),
						remoteDevice.get64bitAddress().toString(),
						e.getMessage()));
				return false;
			}
			
			// Check whether secure session has been opened before sending packet.
			TransmitPacket packet = new TransmitPacket(localDevice.getNextFrameID(),
					remoteDevice.get64bitAddress(),
					remoteDevice.get16bitAddress(), 0,
					(localDevice.isSecureSessionActive(remoteDevice) ? 0x10 : 0x00),
					DUMMY_TEXT.getBytes());
			
			// The device is connected for the test frame only if it was not already, and in that
			// case only it is disconnected in finally.
			boolean connected = localDevice.isConnected();
			try {
				if (!connected)
					localDevice.connect();
				
				// The test frame is sent synchronously, and only a transmit status response is
				// accepted.
				XBeePacket response = localDevice.sendXBeePacket(packet);
				if (!(response instanceof TransmitStatusPacket) && !(response instanceof TXStatusPacket)) {
					notifyError(MessageFormat.format(XStudioAddon.getBundle()
							.getString("rangetest.error.check_secure_session"),
							remoteDevice.get64bitAddress().toString(),
							XStudioAddon.getBundle()
							.getString("rangetest.error.check_session_tx_answer")));
					return false;
				}
				
				XBeeTransmitStatus status = null;
				if (response instanceof TransmitStatusPacket)
					status = ((TransmitStatusPacket) response).getDeliveryStatus();
				else
					status = ((TXStatusPacket) response).getStatus();
				// Any status other than NO_SS_CONNECTION passes. On NO_SS_CONNECTION, the check
				// passes only if opening a secure session succeeds.
				if (status != XBeeTransmitStatus.NO_SS_CONNECTION
						|| localDevice.getSecureSession(remoteDevice).openSecureSession())
					return true;
				
				// Cannot open a secure session with the target.
				notifyError(MessageFormat.format(XStudioAddon.getBundle()
						.getString("rangetest.error.check_secure_session"),
						remoteDevice.get64bitAddress().toString(),
						XStudioAddon.getBundle()
						.getString("rangetest.error.check_session_open")));
				
			} catch (InvalidModeException | XBeeException e) {
				notifyError(MessageFormat.format(XStudioAddon.getBundle()
						.getString("rangetest.error.check_secure_session"),
						remoteDevice.get64bitAddress().toString(),
						e.getMessage()));
				return true;
			} finally {
				if (!connected)
					localDevice.disconnect();
			}
		} else
			return true;
		
		// Reached only when a secure session could not be opened.
		return false;
	}
}
