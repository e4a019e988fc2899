/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): over-the-air firmware update of a
 * remote module through the local one, with the OTA upgrade cluster (0x0019) of the Zigbee cluster library in
 * explicit frames (endpoint 0xE8, profile 0xC105). The updater is the server: it tells the remote module that an
 * image is there (image notify), answers its query for the next image with the image's version and size, answers
 * each of its block requests with that part of the image, and ends with the upgrade end response once the remote
 * module reports the image complete and valid; the remote module then runs the new firmware.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class RemoteFirmwareUpdater extends AbstractFirmwareUpdater {

	private static final int ENDPOINT = 0xE8;
	private static final int CLUSTER_OTA = 0x0019;
	private static final int PROFILE = 0xC105;
	private static final int MANUFACTURER_CODE = 0x101E;

	// OTA cluster commands.
	private static final int IMAGE_NOTIFY = 0x00;
	private static final int QUERY_NEXT_IMAGE_REQUEST = 0x01;
	private static final int QUERY_NEXT_IMAGE_RESPONSE = 0x02;
	private static final int IMAGE_BLOCK_REQUEST = 0x03;
	private static final int IMAGE_BLOCK_RESPONSE = 0x05;
	private static final int UPGRADE_END_REQUEST = 0x06;
	private static final int UPGRADE_END_RESPONSE = 0x07;
	/** ZCL frame control: cluster-specific command from the server, no default response. */
	private static final int FRAME_CONTROL_SERVER = 0x19;

	private final XBeeDevice localDevice;
	private final XBeeDevice remoteDevice;
	private final XBeeFirmware firmware;
	private final int timeout;
	private int sequence;

	/**
	 * @param localDevice The local module the remote one is reached through.
	 * @param remoteDevice The module to update.
	 * @param unused Not used (callers pass {@code null}).
	 * @param networkDevices The other remote modules of the network.
	 * @param firmware The firmware to install.
	 * @param timeout Time to wait for each request of the remote module, in ms.
	 * @param listener The progress listener.
	 */
	public RemoteFirmwareUpdater(XBeeDevice localDevice, XBeeDevice remoteDevice, Object unused,
			List<XBeeDevice> networkDevices, XBeeFirmware firmware, int timeout, IOperationProgressListener listener) {
		super(listener);
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		this.firmware = firmware;
		this.timeout = timeout;
	}

	public boolean updateRemoteFirmware() {
		if (listener != null)
			listener.startUpdate();
		if (localDevice == null || remoteDevice == null || firmware == null)
			return fail("No local module, remote module or firmware given.");
		File file = firmware.getFirmwareBinariesPaths().stream().map(File::new).filter(File::isFile).findFirst().orElse(null);
		if (file == null)
			return fail("The firmware image of " + firmware.getFirmwareVersion() + " is missing from the firmware folder.");
		byte[] image;
		try {
			image = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return fail("Cannot read the firmware image " + file + ": " + e.getMessage());
		}
		int version = Integer.parseInt(firmware.getFirmwareVersion(), 16);
		LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
		XBeePacketReceiveListener receiver = packet -> {
			if (packet instanceof ExplicitRxIndicatorPacket) {
				ExplicitRxIndicatorPacket rx = (ExplicitRxIndicatorPacket) packet;
				if (rx.get64BitSourceAddress().equals(remoteDevice.get64bitAddress())
						&& ((rx.getClusterID()[0] & 0xFF) << 8 | rx.getClusterID()[1] & 0xFF) == CLUSTER_OTA)
					requests.add(rx.getReceivedData());
			}
		};
		localDevice.addPacketReceiveListener(receiver);
		try {
			task("Sending the firmware image to " + remoteDevice.getAddressString());
			if (listener != null)
				listener.beginTask("Updating remote firmware", (image.length + 63) / 64);
			send(IMAGE_NOTIFY, new byte[] { 0x00, 0x64 });
			while (true) {
				if (isCanceled())
					return fail("Firmware update canceled.");
				byte[] request = requests.poll(timeout, TimeUnit.MILLISECONDS);
				if (request == null)
					return fail("The remote module " + remoteDevice.getAddressString() + " stopped asking for the image.");
				if (request.length < 3)
					continue;
				switch (request[2] & 0xFF) {
				case QUERY_NEXT_IMAGE_REQUEST:
					send(QUERY_NEXT_IMAGE_RESPONSE, concat(new byte[] { 0x00 }, imageId(version), le(image.length, 4)));
					break;
				case IMAGE_BLOCK_REQUEST:
					// Field control, manufacturer, image type, version, then the offset and the largest block size.
					int offset = (int) le(request, 12, 4);
					int size = Math.min(request[16] & 0xFF, Math.max(image.length - offset, 0));
					send(IMAGE_BLOCK_RESPONSE, concat(new byte[] { 0x00 }, imageId(version), le(offset, 4),
							new byte[] { (byte) size }, Arrays.copyOfRange(image, offset, offset + size)));
					if (listener != null)
						listener.worked(1);
					break;
				case UPGRADE_END_REQUEST:
					if (request[3] != 0)
						return fail(String.format("The remote module refused the firmware image (status 0x%02X).", request[3] & 0xFF));
					// Upgrade now (current time and upgrade time 0).
					send(UPGRADE_END_RESPONSE, concat(imageId(version), new byte[8]));
					log("OK");
					if (listener != null)
						listener.finishUpdate();
					return true;
				default:
					break;
				}
			}
		} catch (Exception e) {
			return fail("Error updating the firmware of " + remoteDevice.getAddressString() + ": " + e.getMessage());
		} finally {
			localDevice.removePacketReceiveListener(receiver);
		}
	}

	/**
	 * Sends an OTA cluster command to the remote module.
	 */
	private void send(int command, byte[] payload) throws Exception {
		byte[] frame = concat(new byte[] { FRAME_CONTROL_SERVER, (byte) sequence++, (byte) command }, payload);
		XBeeTransmitStatus status = localDevice.sendExplicitData(remoteDevice.get64bitAddress(),
				remoteDevice.get16bitAddress(), ENDPOINT, ENDPOINT, CLUSTER_OTA, PROFILE, frame);
		if (status != XBeeTransmitStatus.SUCCESS)
			throw new IOException(status.getDescription());
	}

	/**
	 * @return Manufacturer code, image type (0) and file version, little endian as the cluster sends them.
	 */
	private static byte[] imageId(int version) {
		return concat(le(MANUFACTURER_CODE, 2), le(0, 2), le(version, 4));
	}

	private static byte[] le(long value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) (value >> (8 * i));
		return bytes;
	}

	private static long le(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = value << 8 | data[offset + i] & 0xFF;
		return value;
	}

	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts)
			length += part.length;
		byte[] all = new byte[length];
		int i = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, i, part.length);
			i += part.length;
		}
		return all;
	}
}
