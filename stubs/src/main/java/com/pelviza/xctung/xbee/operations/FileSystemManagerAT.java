/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): file-system access to a local
 * module through its serial port in command mode (guard time, "+++", then "ATFS <command>" lines, "ATCN" to
 * leave). The answers are parsed by AbstractFileSystemManager, which also carries file transfers over the same
 * command.
 */
package com.pelviza.xctung.xbee.operations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;

public class FileSystemManagerAT extends AbstractFileSystemManager {

	private static final int ANSWER_TIMEOUT = 5000;
	private static final int IDLE_TIME = 300;

	private final AbstractXBeeSerialPort port;
	private boolean openedPort;

	public FileSystemManagerAT(AbstractXBeeSerialPort port) {
		this.port = port;
	}

	@Override
	protected void connect() throws Exception {
		if (port == null)
			throw new IOException("The module has no serial port.");
		if (!port.isConnected()) {
			port.connect();
			openedPort = true;
		}
		long guardTime = XBee.getGuardTime();
		Thread.sleep(guardTime + 100);
		port.writeData(String.valueOf(XBee.getCommandModeChar()).repeat(3).getBytes(StandardCharsets.US_ASCII));
		String answer = readAnswer(guardTime + 2000);
		if (!answer.contains("OK"))
			throw new IOException("The module did not enter command mode.");
	}

	@Override
	protected void disconnect() {
		if (port == null)
			return;
		try {
			if (port.isConnected()) {
				port.writeData("ATCN\r".getBytes(StandardCharsets.US_ASCII));
				readAnswer(1000);
			}
		} catch (Exception e) {
			// The module leaves command mode by itself after its time-out.
		}
		if (openedPort) {
			port.disconnect();
			openedPort = false;
		}
	}

	@Override
	protected String command(String command) throws Exception {
		port.writeData(("ATFS " + command + "\r").getBytes(StandardCharsets.US_ASCII));
		String answer = readAnswer(ANSWER_TIMEOUT);
		if (answer.isEmpty())
			throw new IOException("The module did not answer the file system command.");
		if (answer.trim().toUpperCase().startsWith("ERROR") || answer.toLowerCase().contains("format required"))
			throw new IOException(answer.trim());
		return answer;
	}

	/**
	 * Reads what the module sends until it has been quiet for a while after answering, or the time-out ends.
	 */
	private String readAnswer(long timeout) throws Exception {
		InputStream in = port.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeout;
		long lastByte = 0;
		while (System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				answer.write(in.read());
				lastByte = System.currentTimeMillis();
			} else if (lastByte > 0 && System.currentTimeMillis() - lastByte > IDLE_TIME) {
				break;
			} else {
				Thread.sleep(10);
			}
		}
		return answer.toString(StandardCharsets.US_ASCII);
	}
}
