/*
 * Replacement for the absent radio-module library: a serial port a local module is attached to (a real port
 * through jSerialComm, or a stand-in port of the module stand-in), with its line settings and modem lines.
 */
package com.pelviza.xbee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelviza.xbee.exceptions.XBeeException;

public abstract class AbstractXBeeSerialPort implements XBeeInterface {

	protected final String port;
	protected XBeeSerialPortParameters parameters;

	protected AbstractXBeeSerialPort(String port, XBeeSerialPortParameters parameters) {
		this.port = port;
		this.parameters = parameters != null ? parameters : new XBeeSerialPortParameters(9600, 8, 1, 0, 0);
	}

	@Override
	public abstract void connect() throws XBeeException;

	@Override
	public abstract void disconnect();

	@Override
	public abstract boolean isConnected();

	/**
	 * @return The stream of bytes received from the port.
	 * @throws XBeeException if the port is not open.
	 */
	public abstract InputStream getInputStream() throws XBeeException;

	/**
	 * @return The stream that writes to the port.
	 * @throws XBeeException if the port is not open.
	 */
	public abstract OutputStream getOutputStream() throws XBeeException;

	/**
	 * Applies the current line settings to an open port.
	 */
	protected abstract void applyPortParameters() throws XBeeException;

	public abstract boolean isCTS();

	public abstract boolean isDSR();

	public abstract boolean isCD();

	public abstract boolean isDTR();

	public abstract boolean isRTS();

	public abstract boolean isBreak();

	public abstract void setDTR(boolean enabled);

	public abstract void setRTS(boolean enabled);

	public abstract void setBreakLong(boolean enabled);

	/**
	 * Writes the given bytes to the port.
	 */
	public void writeData(byte[] data) throws IOException {
		if (!isConnected())
			throw new IOException("The port " + port + " is not open.");
		OutputStream out;
		try {
			out = getOutputStream();
		} catch (XBeeException e) {
			throw new IOException(e.getMessage(), e);
		}
		synchronized (this) {
			out.write(data);
			out.flush();
		}
	}

	public String getPort() {
		return port;
	}

	public XBeeSerialPortParameters getPortParameters() {
		return parameters;
	}

	public void setPortParameters(XBeeSerialPortParameters parameters) throws XBeeException {
		if (parameters == null)
			throw new XBeeException(99, "No serial port parameters given.");
		this.parameters = new XBeeSerialPortParameters(parameters.baudrate, parameters.dataBits,
				parameters.stopBits, parameters.parity, parameters.flowControl);
		if (isConnected())
			applyPortParameters();
	}

	public void setPortParameters(int baudrate, int dataBits, int stopBits, int parity, int flowControl)
			throws XBeeException {
		setPortParameters(new XBeeSerialPortParameters(baudrate, dataBits, stopBits, parity, flowControl));
	}

	@Override
	public String toString() {
		return port + " - " + parameters.toShortString();
	}
}
