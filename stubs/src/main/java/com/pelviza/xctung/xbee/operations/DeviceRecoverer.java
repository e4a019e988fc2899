/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): recovery of a local module that no
 * longer answers. It first looks for the module at the usual serial settings; failing that it holds a break on
 * the serial line and asks the user (through the progress listener's reset handshake) to reset the module, which
 * then starts in command mode at 9600 baud and answers "OK"; the module is then set back to API mode and saved.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

public class DeviceRecoverer {

	/** Result: found as it was. */
	public static final int RECOVERED = 0;
	/** Result: recovered after a reset; a dummy API frame should be sent before use. */
	public static final int RECOVERED_AFTER_RESET = 1;
	/** Result: not recovered. */
	public static final int NOT_RECOVERED = 2;

	/** Action type of the reset handshake. */
	public static final int ACTION_RESET = 3;

	static final String TASK_FINISHING = "Finishing module recovery";

	private static final int[] BAUD_RATES = {9600, 115200, 38400, 57600, 19200, 230400};
	private static final int RESET_TIMEOUT = 30000;

	private final String port;
	private final IOperationProgressListener listener;

	private XBeeSerialPortParameters newParameters = defaultParameters();
	private volatile boolean resetProcessRunning;
	private volatile boolean reset;
	private volatile boolean waitingAction;

	public DeviceRecoverer(String port, IOperationProgressListener listener) {
		this.port = port;
		this.listener = listener;
	}

	/**
	 * Recovers the module.
	 * 
	 * @return RECOVERED, RECOVERED_AFTER_RESET or NOT_RECOVERED.
	 */
	public int recoverDevice() {
		if (listener != null)
			listener.beginTask("Recovering module", -1);
		for (int baudRate : BAUD_RATES) {
			XBeeSerialPortParameters parameters = new XBeeSerialPortParameters(baudRate, 8, 1,
					XBeeSerialPortParameters.PARITY_NONE, XBeeSerialPortParameters.FLOW_CONTROL_NONE);
			try {
				XBee.getXBeeDevice(port, parameters);
				newParameters = parameters;
				return RECOVERED;
			} catch (XBeeException e) {
				// Not at this baud rate.
			}
			if (listener != null && listener.isCanceled())
				return NOT_RECOVERED;
		}
		AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(port, defaultParameters());
		try {
			serialPort.connect();
			serialPort.setBreakLong(true);
			boolean answered = awaitReset(serialPort, "OK");
			serialPort.setBreakLong(false);
			if (!answered)
				return NOT_RECOVERED;
			for (String command : new String[] {"ATAP1", "ATWR", "ATCN"}) {
				serialPort.writeData((command + "\r").getBytes(StandardCharsets.US_ASCII));
				if (!read(serialPort, "OK", 2000))
					return NOT_RECOVERED;
			}
			newParameters = defaultParameters();
			if (listener != null)
				listener.startProgress(TASK_FINISHING, false);
			return RECOVERED_AFTER_RESET;
		} catch (Exception e) {
			AppLogger.logError("Error recovering the module on " + port, e, getClass());
			return NOT_RECOVERED;
		} finally {
			serialPort.disconnect();
		}
	}

	/**
	 * Asks for a reset of the module on the open port and waits until it sends the expected text or the reset
	 * time-out ends.
	 * 
	 * @return Whether the module answered.
	 */
	boolean awaitReset(AbstractXBeeSerialPort serialPort, String expected) {
		reset = false;
		resetProcessRunning = true;
		Thread watcher = new Thread(() -> {
			long end = System.currentTimeMillis() + RESET_TIMEOUT;
			while (resetProcessRunning && System.currentTimeMillis() < end && !reset)
				reset = read(serialPort, expected, 500);
			resetProcessRunning = false;
			// Released again while the listener still waits, in case it started waiting after the first release.
			for (int i = 0; i < 10 && listener != null && waitingAction; i++) {
				listener.finishAction();
				sleep(200);
			}
		}, "XBee reset watcher");
		watcher.setDaemon(true);
		watcher.start();
		if (listener != null) {
			waitingAction = true;
			listener.startAction(this, ACTION_RESET);
			waitingAction = false;
		}
		try {
			watcher.join(RESET_TIMEOUT + 1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		resetProcessRunning = false;
		return reset;
	}

	/**
	 * Reads from the port until the expected text arrives or the time ends.
	 */
	static boolean read(AbstractXBeeSerialPort serialPort, String expected, long timeout) {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeout;
		try {
			InputStream in = serialPort.getInputStream();
			while (System.currentTimeMillis() < end) {
				if (in.available() > 0) {
					received.write(in.read());
					if (received.toString(StandardCharsets.ISO_8859_1).contains(expected))
						return true;
				} else {
					sleep(10);
				}
			}
		} catch (Exception e) {
			// Nothing more to read.
		}
		return false;
	}

	public XBeeSerialPortParameters getNewSerialPortParameters() {
		return newParameters;
	}

	/** No software line resets the module, so the user does it. */
	public boolean isResettable() {
		return false;
	}

	public boolean supportsBreakReset() {
		return true;
	}

	public void waitForResetToStart() {
		// The break is held before the handshake starts, so there is nothing to wait for.
	}

	public int getDeviceResetTimeout() {
		return RESET_TIMEOUT;
	}

	public boolean isResetProcessRunning() {
		return resetProcessRunning;
	}

	public void setResetProcessRunning(boolean running) {
		resetProcessRunning = running;
	}

	public boolean wasReset() {
		return reset;
	}

	public void finishRecovery() {
		resetProcessRunning = false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static XBeeSerialPortParameters defaultParameters() {
		return new XBeeSerialPortParameters(9600, 8, 1, XBeeSerialPortParameters.PARITY_NONE,
				XBeeSerialPortParameters.FLOW_CONTROL_NONE);
	}
}
