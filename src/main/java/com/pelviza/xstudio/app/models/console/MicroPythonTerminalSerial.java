/*
 * Runs a MicroPython terminal over a local XBee serial port. openConnection connects the port,
 * wraps its streams in a UTF-8 reader and writer, and starts a thread that copies incoming text to
 * the terminal while the connection flag is set. closeConnection disconnects the port and clears
 * that flag. Typed text goes through a queue, and a new thread for each command writes the head of
 * the queue, so text reaches the port in the order it was queued.
 */
package com.pelviza.xstudio.app.models.console;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.view.device.micropython.MicroPythonTerminalController;
import com.kodedu.terminalfx.helper.ThreadHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class MicroPythonTerminalSerial extends MicroPythonTerminal {

	/**
	 * FIFO of pending terminal input; each command call adds one entry and starts one thread that
	 * removes one.
	 */
	private final LinkedBlockingQueue<String> commandQueue;

	private AbstractXBeeSerialPort serialPort;
	
	public MicroPythonTerminalSerial(AbstractXBeeSerialPort serialPort, MicroPythonTerminalController controller, IPopupController popupController) {
		super(controller, popupController);
		this.serialPort = serialPort;
		
		commandQueue = new LinkedBlockingQueue<>();
	}

	@Override
	public void openConnection(IOperationProgressListener listener) throws XBeeException {
		// Connect the serial port.
		serialPort.connect();
		
		// Set before the reader thread starts, because that thread's loop runs only while this
		// flag is true.
		terminalConnected = true;

		inputReaderProperty().set(new InputStreamReader(serialPort.getInputStream(), StandardCharsets.UTF_8));
		outputWriterProperty().set(new OutputStreamWriter(serialPort.getOutputStream(), StandardCharsets.UTF_8));
		
		// Start reading incoming data.
		startReadingData();
		
		// Set the focus to be able to execute commands immediately.
		focusCursor();
		setCursorVisible(true);
	}

	@Override
	public void closeConnection(IOperationProgressListener listener) {
		serialPort.disconnect();
		// Clearing the flag ends the reader loop at its next check.
		terminalConnected = false;
		setCursorVisible(false);
	}
	
	@Override
	public void command(String string) {
		if (!isTerminalConnected())
			return;

		try {
			commandQueue.put(string);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		
		ThreadHelper.start(() -> {
			try {
				// Polling while holding the queue's lock means the threads, whatever order they
				// run in, take entries in insertion order and write them without interleaving.
				synchronized (commandQueue) {
					String command = commandQueue.poll();
					getOutputWriter().write(command);
					getOutputWriter().flush();
				}
			} catch (IOException e) {
				AppLogger.logError(String.format("Could not send data to the terminal: %s", e.getMessage()), this.getClass());
			}
		});
	}
	
	public void setSerialPort(AbstractXBeeSerialPort serialPort) {
		this.serialPort = serialPort;
	}

	/**
	 * Starts a thread that reads the data from the serial port.
	 */
	private void startReadingData() {
		ThreadHelper.start(() -> {
			try {
				// Each read takes at most 1024 chars, so a longer burst is printed over several
				// iterations.
				char[] buffer = new char[1024];
				while (isTerminalConnected()) {
					// Checking ready() keeps the loop from blocking in read, so it can notice a
					// closed connection; while no data waits, the loop repeats without sleeping.
					if (getInputReader().ready()) {
						int readBytes = getInputReader().read(buffer, 0, buffer.length);
						if (readBytes == -1)
							continue;
						
						StringBuilder consoleString = new StringBuilder(readBytes);
						consoleString.append(buffer, 0, readBytes);
						print(consoleString.toString());
					}
				}
			} catch (Exception e) {
				// Any exception ends the reader thread, and only this log entry records it.
				AppLogger.logError(String.format("Could not read data from the terminal: %s", e.getMessage()), this.getClass());
			}
		});
	}
}
