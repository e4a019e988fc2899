/*
 * Holds one console packet's raw bytes and name, and exposes JavaFX properties derived from them
 * for display. Setting the bytes, in the constructor or in setData, reruns processData.
 * processData tries to parse the bytes as an XBee API frame, first in plain mode and then in
 * escaped mode, and refreshes the type, hex and ASCII texts. setSending turns on a sending flag,
 * and a background thread clears it once a deadline has passed; each call pushes that deadline
 * forward. Equality and hashing use the bytes and the name.
 */
package com.pelviza.xstudio.app.models.console;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.Arrays;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConsoleDataPacket {
	
	/**
	 * Time in ms that the sending flag stays on after the most recent setSending call.
	 */
	private static int DURATION_SENDING = 250;	// ms
	
	private String name;
	private byte[] data;
	
	private final BooleanProperty selectedProperty;
	private final BooleanProperty sendingProperty;
	
	private final StringProperty nameProperty;
	private final StringProperty typeProperty;
	private final StringProperty hexProperty;
	private final StringProperty asciiProperty;
	
	/**
	 * Parsed frame, or null when the bytes parse as neither a plain nor an escaped API packet; it
	 * is recomputed on every data change.
	 */
	private XBeeAPIPacket xbeeAPIFrame;
	
	/**
	 * Read and written by setSending and by its polling thread, both while holding this object's
	 * lock.
	 */
	private long sendTimeDeadline;
	
	public ConsoleDataPacket(String name, byte[] data) {
		this.name = name;
		this.data = data;
		
		selectedProperty = new SimpleBooleanProperty(true);
		sendingProperty = new SimpleBooleanProperty(false);
		
		nameProperty = new SimpleStringProperty(name);
		typeProperty = new SimpleStringProperty("");
		hexProperty = new SimpleStringProperty("");
		asciiProperty = new SimpleStringProperty("");
		
		// Keeps the plain name field, which equals and hashCode read, in step with edits made
		// through the property.
		nameProperty.addListener((observable, oldValue, newValue) -> this.name = newValue);
		
		processData();
	}
	
	public String getName() {
		return nameProperty.get();
	}
	
	public void setName(String name) {
		this.nameProperty.set(name);
	}
	
	public StringProperty nameProperty() {
		return nameProperty;
	}
	
	public boolean isSelected() {
		return selectedProperty.get();
	}
	
	public void setSelected(boolean selected) {
		this.selectedProperty.set(selected);
	}
	
	public BooleanProperty selectedProperty() {
		return selectedProperty;
	}
	
	public String getType() {
		return typeProperty.get();
	}
	
	public StringProperty typeProperty() {
		return typeProperty;
	}
	
	public String getHEX() {
		return hexProperty.get();
	}
	
	public StringProperty hexProperty() {
		return hexProperty;
	}
	
	public String getASCII() {
		return asciiProperty.get();
	}
	
	public StringProperty asciiProperty() {
		return asciiProperty;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
		processData();
	}

	public XBeeAPIPacket getXBeeAPIFrame() {
		return xbeeAPIFrame;
	}
	
	public synchronized void setSending(boolean sending) {
		// Every call restarts the window, so repeated sends keep the flag on. For example, calls
		// at 0 ms and 200 ms move the deadline to 450 ms, and the thread, polling every 100 ms,
		// clears the flag at its first check at or after 450 ms.
		sendTimeDeadline = System.currentTimeMillis() + DURATION_SENDING;
		
		// While already sending, only the deadline moves, and no second polling thread is started.
		if (isSending() && sending)
			return;
		
		this.sendingProperty.set(sending);
		if (sending) {
			new Thread(() -> {
				while (true) {
					synchronized (this) {
						if (System.currentTimeMillis() >= sendTimeDeadline) {
							this.sendingProperty.set(false);
							break;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}).start();
		}
	}
	
	public boolean isSending() {
		return sendingProperty.get();
	}
	
	public BooleanProperty sendingProperty() {
		return sendingProperty;
	}
	
	private void processData() {
		xbeeAPIFrame = parsetAPIFrame(data);
		if (xbeeAPIFrame != null)
			typeProperty.set(xbeeAPIFrame.getAPIID() != null ? xbeeAPIFrame.getAPIID().getName() : XStudioAddon.getBundle().getString("general.unknown"));
		else
			typeProperty.set(XStudioAddon.getBundle().getString("console.send.type_raw"));
			
		hexProperty.set(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(data)));
		// Newlines and carriage returns become visible escapes first, and any remaining control
		// character other than tab becomes '?'. The bytes are decoded with the platform default
		// charset.
		asciiProperty.set(new String(data).replace("\n", "\\n").replace("\r", "\\r").replaceAll("[\\p{Cntrl}&&[^\r\n\t]]","?"));
	}
	
	private XBeeAPIPacket parsetAPIFrame(byte[] bytes) {
		XBeeMode mode = XBeeMode.API;
		XBeePacket packet = null;
		try {
			// If plain API mode throws, the parse is retried in escaped mode; if that also fails,
			// packet stays null.
			packet = XBeePacket.parsePacket(bytes, mode);
		} catch (XBeeException e) {
			mode = XBeeMode.API_ESCAPE;
			try {
				packet = XBeePacket.parsePacket(bytes, mode);
			} catch (XBeeException e1) {}
		}
		
		// Packets that are not API packets are shown as raw data, like unparsable ones.
		if (packet != null && packet instanceof XBeeAPIPacket)
			return (XBeeAPIPacket) packet;
		
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConsoleDataPacket other = (ConsoleDataPacket) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
