/*
 * Replacement for the absent radio-module library: network discovery through a local device. Sends ND and
 * turns each node answer into a RemoteXBeeDevice until the module's discovery time (NT) is over or the module
 * ends the discovery with an empty answer.
 */
package com.pelviza.xbee;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.ByteUtils;

public class NodeDiscovery {

	/** Time added to the module's own discovery time before giving up on its answers. */
	private static final int MARGIN = 2000;

	/**
	 * Receives the results of a discovery; called on the discovery thread.
	 */
	public static interface INodeDiscoveryListener {

		void deviceDiscovered(XBeeDevice localDevice, XBeeDevice discoveredDevice);

		void discoveryError(XBeeDevice localDevice, String error);

		void discoveryFinished(XBeeDevice localDevice);
	}

	private final XBeeDevice localDevice;
	private final int rounds;
	private final int timeout;
	private volatile boolean stopRequested;
	private volatile boolean finished;

	/**
	 * @param localDevice The local device that discovers.
	 * @param rounds Number of ND requests sent one after the other (at least 1).
	 * @param timeout Time to wait for answers of one request in ms; -1 takes the module's NT plus a margin.
	 */
	public NodeDiscovery(XBeeDevice localDevice, int rounds, int timeout) {
		this.localDevice = localDevice;
		this.rounds = Math.max(1, rounds);
		this.timeout = timeout;
	}

	/**
	 * Starts the discovery on its own thread.
	 */
	public void discoverDevices(INodeDiscoveryListener listener) {
		stopRequested = false;
		finished = false;
		Thread thread = new Thread(() -> discover(listener), "Node discovery " + localDevice.getAddressString());
		thread.setDaemon(true);
		thread.start();
	}

	private void discover(INodeDiscoveryListener listener) {
		try {
			int waitTime = timeout > 0 ? timeout
					: ByteUtils.byteArrayToInt(localDevice.getParameter("NT")) * 100 + MARGIN;
			for (int round = 0; round < rounds && !stopRequested; round++)
				discoverRound(listener, waitTime);
		} catch (XBeeException | InvalidModeException e) {
			listener.discoveryError(localDevice, e.getMessage());
		} catch (RuntimeException e) {
			listener.discoveryError(localDevice, String.valueOf(e.getMessage()));
		} finally {
			try {
				listener.discoveryFinished(localDevice);
			} finally {
				finished = true;
			}
		}
	}

	private void discoverRound(INodeDiscoveryListener listener, int waitTime) throws XBeeException, InvalidModeException {
		ATCommand command = new ATCommand("ND");
		int id = localDevice.getNextFrameID();
		LinkedBlockingQueue<XBeePacket> queue = localDevice.collectResponses(id);
		try {
			localDevice.sendFrameData(XBeeDevice.atCommandFrame(XBeeDevice.FRAME_AT_COMMAND, id, command));
			long end = System.currentTimeMillis() + waitTime;
			while (!stopRequested) {
				long left = Math.min(end - System.currentTimeMillis(), 100);
				if (end - System.currentTimeMillis() <= 0)
					break;
				XBeePacket packet = queue.poll(left, TimeUnit.MILLISECONDS);
				if (packet == null)
					continue;
				ATCommandResponse response = XBeeDevice.atCommandResponse(command, packet.getPacketData(), 2);
				if (response.getResponseStatus() != ATCommandStatus.OK) {
					listener.discoveryError(localDevice, "The module answered ND with: "
							+ response.getResponseStatus().getDescription());
					break;
				}
				byte[] value = response.getResponse();
				// An empty answer ends the discovery.
				if (value == null || value.length == 0)
					break;
				XBeeDevice remote = parseNode(value);
				if (remote != null)
					listener.deviceDiscovered(localDevice, remote);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			localDevice.stopCollecting(id, queue);
		}
	}

	/**
	 * Reads one node answer: MY, SH, SL, [RSSI on 802.15.4,] NI ending with 0, then parent address and device type.
	 */
	private XBeeDevice parseNode(byte[] value) {
		if (value.length < 11)
			return null;
		XBee16BitAddress address16 = new XBee16BitAddress(Arrays.copyOfRange(value, 0, 2));
		XBee64BitAddress address64 = new XBee64BitAddress(Arrays.copyOfRange(value, 2, 10));
		int index = 10;
		if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4)
			index++;
		int end = index;
		while (end < value.length && value[end] != 0)
			end++;
		String ni = new String(value, index, end - index, StandardCharsets.ISO_8859_1);
		RemoteXBeeDevice remote = new RemoteXBeeDevice(localDevice, address64, address16, ni);
		// Parent address (2) and device type follow the identifier.
		int typeIndex = end + 3;
		if (typeIndex < value.length && localDevice.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4)
			remote.deviceType = XBeeDeviceType.get(value[typeIndex] & 0xFF);
		return remote;
	}

	/**
	 * Asks the discovery to end; {@link #hasFinished()} tells when it has.
	 */
	public void stop() {
		stopRequested = true;
	}

	public boolean hasFinished() {
		return finished;
	}
}
