/*
 * Replacement for the absent radio-module library: a real serial port, handed on to jSerialComm.
 */
package com.pelviza.xbee;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.xbee.exceptions.XBeeException;

/**
 * Wraps a jSerialComm port: connect applies the stored line settings with semi-blocking 200 ms
 * reads, opens the port and hands out an input stream that waits again after each read time-out
 * and returns end of stream once the port is closed. Each line-state getter gives false and each
 * setter does nothing while the port is not open; the break state is kept in a field, not read
 * back from the port.
 */
public class XBeeSerialPort extends AbstractXBeeSerialPort {

	private SerialPort serialPort;
	private InputStream inputStream;
	private boolean breakEnabled;

	public XBeeSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	@Override
	public synchronized void connect() throws XBeeException {
		if (isConnected())
			return;
		SerialPort sp;
		try {
			sp = SerialPort.getCommPort(port);
		} catch (RuntimeException e) {
			throw new XBeeException(2, "The port " + port + " does not exist.", e);
		}
		serialPort = sp;
		applyPortParameters();
		if (!sp.openPort()) {
			serialPort = null;
			throw new XBeeException(2, "The port " + port + " cannot be opened (in use or not available).");
		}
		InputStream in = sp.getInputStream();
		// Waits for data while the port is open; ends the stream when it is closed.
		inputStream = new InputStream() {
			@Override
			public int read() throws IOException {
				while (true) {
					if (!sp.isOpen())
						return -1;
					try {
						return in.read();
					} catch (InterruptedIOException e) {
						// Read time-out: wait again.
					} catch (IOException e) {
						if (!sp.isOpen())
							return -1;
						throw e;
					}
				}
			}

			@Override
			public int available() throws IOException {
				return sp.isOpen() ? in.available() : 0;
			}
		};
	}

	@Override
	protected void applyPortParameters() throws XBeeException {
		if (serialPort == null)
			return;
		int stopBits = parameters.stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
		boolean ok = serialPort.setComPortParameters(parameters.baudrate, parameters.dataBits, stopBits,
				parameters.parity);
		int flow = SerialPort.FLOW_CONTROL_DISABLED;
		if (parameters.isHardwareFlowControl())
			flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
		else if (parameters.isSoftwareFlowControl())
			flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		ok &= serialPort.setFlowControl(flow);
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		if (!ok && serialPort.isOpen())
			throw new XBeeException(99, "The port " + port + " rejected the settings " + parameters.toShortString());
	}

	@Override
	public synchronized void disconnect() {
		if (serialPort != null)
			serialPort.closePort();
		serialPort = null;
		inputStream = null;
	}

	@Override
	public boolean isConnected() {
		SerialPort sp = serialPort;
		return sp != null && sp.isOpen();
	}

	@Override
	public InputStream getInputStream() throws XBeeException {
		if (!isConnected())
			throw new XBeeException(2, "The port " + port + " is not open.");
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws XBeeException {
		if (!isConnected())
			throw new XBeeException(2, "The port " + port + " is not open.");
		return serialPort.getOutputStream();
	}

	@Override
	public boolean isCTS() {
		return isConnected() && serialPort.getCTS();
	}

	@Override
	public boolean isDSR() {
		return isConnected() && serialPort.getDSR();
	}

	@Override
	public boolean isCD() {
		return isConnected() && serialPort.getDCD();
	}

	@Override
	public boolean isDTR() {
		return isConnected() && serialPort.getDTR();
	}

	@Override
	public boolean isRTS() {
		return isConnected() && serialPort.getRTS();
	}

	@Override
	public boolean isBreak() {
		return isConnected() && breakEnabled;
	}

	@Override
	public void setDTR(boolean enabled) {
		if (isConnected()) {
			if (enabled)
				serialPort.setDTR();
			else
				serialPort.clearDTR();
		}
	}

	@Override
	public void setRTS(boolean enabled) {
		if (isConnected()) {
			if (enabled)
				serialPort.setRTS();
			else
				serialPort.clearRTS();
		}
	}

	@Override
	public void setBreakLong(boolean enabled) {
		if (!isConnected())
			return;
		breakEnabled = enabled;
		if (enabled)
			serialPort.setBreak();
		else
			serialPort.clearBreak();
	}
}
