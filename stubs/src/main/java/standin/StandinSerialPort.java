/*
 * Module stand-in (package standin): a stand-in serial port (named by the system property standin.xbee.ports)
 * wired to the stand-in module of the same name instead of a device on a real port.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;

public class StandinSerialPort extends AbstractXBeeSerialPort {

	private ByteQueue toModule;
	private ByteQueue fromModule;
	private StandinModule module;
	private boolean dtr;
	private boolean rts;
	private volatile boolean breakEnabled;

	public StandinSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	@Override
	public synchronized void connect() throws XBeeException {
		if (isConnected())
			return;
		StandinModule m = StandinModule.forPort(port);
		toModule = new ByteQueue();
		fromModule = new ByteQueue();
		dtr = true;
		rts = true;
		breakEnabled = false;
		if (!m.attach(this, toModule.getInputStream(), fromModule.getOutputStream())) {
			toModule = null;
			fromModule = null;
			throw new XBeeException(2, "The port " + port + " is in use.");
		}
		module = m;
	}

	@Override
	public synchronized void disconnect() {
		if (module == null)
			return;
		// What was written before still reaches the module, as on a serial line (FR is sent just before closing).
		try {
			for (int i = 0; i < 50 && toModule.getInputStream().available() > 0; i++)
				Thread.sleep(10);
		} catch (IOException | InterruptedException e) {
			// Closed at once.
		}
		// Closing the lines first frees a module thread waiting to write.
		toModule.close();
		fromModule.close();
		module.detach(this);
		module = null;
	}

	@Override
	public synchronized boolean isConnected() {
		return module != null;
	}

	@Override
	public synchronized InputStream getInputStream() throws XBeeException {
		if (module == null)
			throw new XBeeException(2, "The port " + port + " is not open.");
		return fromModule.getInputStream();
	}

	@Override
	public synchronized OutputStream getOutputStream() throws XBeeException {
		if (module == null)
			throw new XBeeException(2, "The port " + port + " is not open.");
		return toModule.getOutputStream();
	}

	@Override
	protected void applyPortParameters() {
		// The module reads the settings of the port it is attached to each time a byte arrives.
	}

	@Override
	public boolean isCTS() {
		return isConnected();
	}

	@Override
	public boolean isDSR() {
		return isConnected();
	}

	@Override
	public boolean isCD() {
		return false;
	}

	@Override
	public boolean isDTR() {
		return isConnected() && dtr;
	}

	@Override
	public boolean isRTS() {
		return isConnected() && rts;
	}

	@Override
	public boolean isBreak() {
		return isConnected() && breakEnabled;
	}

	/**
	 * @return Whether a break is held on the line (read by the module without locking the port).
	 */
	boolean breakHeld() {
		return breakEnabled;
	}

	@Override
	public void setDTR(boolean enabled) {
		dtr = enabled;
	}

	@Override
	public void setRTS(boolean enabled) {
		rts = enabled;
	}

	@Override
	public void setBreakLong(boolean enabled) {
		breakEnabled = enabled;
	}
}
