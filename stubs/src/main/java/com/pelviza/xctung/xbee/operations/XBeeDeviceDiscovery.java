/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): discovery of local modules on
 * serial ports. Each port is probed in its own thread with every combination of the given serial settings,
 * through the radio library (XBee.getXBeeDevice opens the port and reads the module's identity) until one answers;
 * found modules are reported through the program's listeners. The port of a module still connected from an earlier
 * discovery is busy, as a real port held open is: it is neither probed nor reported.
 */
package com.pelviza.xctung.xbee.operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;

public class XBeeDeviceDiscovery {

	/** The module last found on each port. */
	private static final Map<String, XBeeDevice> FOUND_DEVICES = new ConcurrentHashMap<>();

	private final List<String> ports;
	private final List<XBeeSerialPortParameters> serialSettings = new ArrayList<>();
	private final IOperationProgressListener progressListener;

	private volatile boolean running;
	private volatile boolean stopped;

	/**
	 * Creates a discovery with serial settings given as XBeeSerialPortParameters codes.
	 */
	public XBeeDeviceDiscovery(List<String> ports, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits,
			int[] flowControls, IOperationProgressListener progressListener) {
		this.ports = new ArrayList<>(ports);
		this.progressListener = progressListener;
		for (int baudRate : baudRates)
			for (int data : dataBits)
				for (int parity : parities)
					for (int stop : stopBits)
						for (int flow : flowControls)
							serialSettings.add(new XBeeSerialPortParameters(baudRate, data, stop, parity, flow));
	}

	/**
	 * Creates a discovery with serial settings given as texts: decimal numbers, or the texts of the Parity and
	 * FlowControl enums. Texts that mean nothing are skipped.
	 */
	public XBeeDeviceDiscovery(ArrayList<String> ports, ArrayList<String> baudRates, ArrayList<String> dataBits,
			ArrayList<String> parities, ArrayList<String> stopBits, ArrayList<String> flowControls,
			IOperationProgressListener progressListener) {
		this(ports, numbers(baudRates), numbers(dataBits), parities(parities), numbers(stopBits),
				flowControls(flowControls), progressListener);
	}

	/**
	 * Returns the ports this discovery scans.
	 */
	public List<String> getPortList() {
		return Collections.unmodifiableList(ports);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Asks the discovery to stop; ports are left after the serial setting being tried.
	 */
	public void stopProcess() {
		stopped = true;
	}

	/**
	 * Discovers the modules on all ports and waits for the end.
	 * 
	 * @return The modules found, in port order.
	 */
	public List<XBeeDevice> discoverDevices() {
		List<XBeeDevice> devices = Collections.synchronizedList(new ArrayList<>());
		run(new IDeviceDiscoveryListener() {
			@Override
			public void deviceDiscovered(XBeeDevice device) {
				devices.add(device);
			}

			@Override
			public void discoveryError(String error) {
				if (progressListener != null)
					progressListener.addLogLine(error);
			}

			@Override
			public void discoveryFinished() {
			}
		});
		return new ArrayList<>(devices);
	}

	/**
	 * Discovers the modules on all ports in the background, reporting them to the listener.
	 */
	public void discoverDevices(IDeviceDiscoveryListener listener) {
		running = true;
		Thread thread = new Thread(() -> run(listener), "XBee discovery");
		thread.setDaemon(true);
		thread.start();
	}

	private void run(IDeviceDiscoveryListener listener) {
		running = true;
		try {
			List<Thread> threads = new ArrayList<>();
			for (String port : ports) {
				Thread thread = new Thread(() -> discoverPort(port, listener), "XBee discovery " + port);
				thread.setDaemon(true);
				threads.add(thread);
				thread.start();
			}
			for (Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			running = false;
			listener.discoveryFinished();
		}
	}

	private void discoverPort(String port, IDeviceDiscoveryListener listener) {
		XBeeDevice previous = FOUND_DEVICES.get(port);
		if (previous != null && previous.isConnected()) {
			worked(port);
			return;
		}
		String lastError = null;
		for (XBeeSerialPortParameters parameters : serialSettings) {
			if (isStopped())
				break;
			try {
				XBeeDevice device = XBee.getXBeeDevice(port, parameters);
				if (device == null)
					continue;
				// The port is left closed so that processes can open the module through the connections manager.
				if (device.isConnected())
					device.disconnect();
				FOUND_DEVICES.put(port, device);
				AppLogger.logDebug("Module found on " + port + " with " + parameters.toShortString(), getClass());
				listener.deviceDiscovered(device);
				lastError = null;
				break;
			} catch (XBeeException e) {
				// Nothing answered with these settings.
				lastError = null;
			} catch (RuntimeException e) {
				lastError = port + ": " + e.getMessage();
				AppLogger.logError("Error discovering on " + port, e, getClass());
			}
		}
		if (lastError != null)
			listener.discoveryError(lastError);
		worked(port);
	}

	private boolean isStopped() {
		return stopped || (progressListener != null && progressListener.isCanceled());
	}

	private void worked(String port) {
		if (progressListener != null) {
			progressListener.subTask(port);
			progressListener.worked(1);
		}
	}

	private static int[] numbers(List<String> texts) {
		return texts.stream().map(String::trim).filter(t -> t.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
	}

	private static int[] parities(List<String> texts) {
		List<Integer> values = new ArrayList<>();
		for (String text : texts) {
			for (Parity parity : Parity.values()) {
				if (parity.getDescription().equalsIgnoreCase(text.trim()) || text.trim().equals(String.valueOf(parity.getValue())))
					values.add(parity.getValue());
			}
		}
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int[] flowControls(List<String> texts) {
		List<Integer> values = new ArrayList<>();
		for (String text : texts) {
			for (FlowControl flowControl : FlowControl.values()) {
				if (flowControl.getDescription().equalsIgnoreCase(text.trim())
						|| text.trim().equals(String.valueOf(flowControl.getValue())))
					values.add(flowControl.getValue());
			}
		}
		return values.stream().mapToInt(Integer::intValue).toArray();
	}
}
