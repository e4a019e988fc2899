package com.pelviza.xstudio.app.models.tracelogger;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeAPIPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.MQTTGateway;
import com.pelviza.xstudio.app.utils.DateUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.Date;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

/**
 * Class that represents a trace log entry.
 * 
 */
public class TraceLogEntry {
	
	private ObjectProperty<Image> iconProperty;
	private LongProperty idProperty;
	private StringProperty deviceProperty;
	private StringProperty dateProperty;
	private IntegerProperty lengthProperty;
	private StringProperty typeProperty;
	private StringProperty packetProperty;
	private XBeeAPIPacket packet;
	private boolean isReceived;
	private XBeeMode operatingMode;
	
	/**
	 * The counter is shared by every entry in the process, and this lock guards both increment and
	 * reset.
	 */
	private static final Object ID_LOCK = new Object();
	private static long id = 0;
	
	/**
	 * Class constructor. Instantiates a new {@code TraceLogEntry} with the provided parameters.
	 * 
	 * @param packet The XBee packet.
	 * @param device The device the packet belongs to.
	 * @param isReceived {@code true} if the packet was received by the local module, {@code false} otherwise.
	 * 
	 * @see XBeeAPIPacket
	 * @see DigiDevice
	 */
	public TraceLogEntry(XBeeAPIPacket packet, DigiDevice device, boolean isReceived) {
		this.packet = packet;
		this.isReceived = isReceived;
		// Gateways are unwrapped to their inner module, so the mode and address logged are those
		// of that module.
		if (device instanceof MQTTGateway)
			device = ((MQTTGateway)device).getXBeeModule();
		// After unwrapping, the device must be a LocalXBeeModule. Anything else throws
		// ClassCastException, and null fails with NullPointerException.
		this.operatingMode = ((LocalXBeeModule)device).getXBeeDevice().getMode();
		// packet, isReceived and operatingMode must already be set, because initializeProperties
		// reads all three.
		initializeProperties(getNextId(), (String)device.addressProperty().get(), DateUtils.getDetailedDateString(new Date()));
	}

	/**
	 * Class constructor. Instantiates a new {@code TraceLogEntry} with the provided parameters.
	 * 
	 * @param id The trace log ID.
	 * @param packetHex The XBee packet hexadecimal string.
	 * @param mode The XBee operating mode.
	 * @param deviceAddress The device address.
	 * @param date The date of the log entry.
	 * @param isReceived {@code true} if the packet was received by the local module, {@code false} otherwise.
	 * 
	 * @see XBeeMode
	 * 
	 * @throws XBeeException if there is any error parsing the packet.
	 */
	public TraceLogEntry(long id, String packetHex, XBeeMode mode, String deviceAddress,
			String date, boolean isReceived) throws XBeeException {
		// This constructor does not advance the shared counter. The given id is kept as is.
		this.packet = (XBeeAPIPacket) XBeeAPIPacket.parsePacket(packetHex, mode);
		this.isReceived = isReceived;
		this.operatingMode = mode;
		// Mode is assigned before this call, since it selects escaped or unescaped bytes.
		initializeProperties(id, deviceAddress, date);
	}
	
	/**
	 * Initializes the entry properties.
	 * 
	 * @param id The trace log ID.
	 * @param deviceAddress The device address.
	 * @param date The date of the log entry.
	 */
	private void initializeProperties(long id, String deviceAddress, String date) {
		this.iconProperty = new SimpleObjectProperty<Image>(this.isReceived ? ImagesBundle.getImage("resources/graphics/obj16/packet_received.png") : ImagesBundle.getImage("resources/graphics/obj16/packet_sent.png"));
		this.idProperty = new SimpleLongProperty(id);
		this.deviceProperty = new SimpleStringProperty(deviceAddress);
		this.dateProperty = new SimpleStringProperty(date);
		this.lengthProperty = new SimpleIntegerProperty(packet.getPacketLength());
		// A packet with no recognised API ID is shown with the localised unknown-packet text.
		this.typeProperty = new SimpleStringProperty(packet.getAPIID() != null ? this.packet.getAPIID().getName() : XStudioAddon.getBundle().getString("console.unknown_packet"));
		// API mode shows the plain frame. Any other mode shows escaped bytes, so the length and
		// hex text can differ for the same packet.
		this.packetProperty = new SimpleStringProperty(HexUtils.prettyHexString(HexUtils.byteArrayToHexString(this.operatingMode == XBeeMode.API ? this.packet.generateByteArray() : this.packet.generateByteArrayEscaped())));
	}
	
	/**
	 * Returns the icon property.
	 * 
	 * @return The icon property.
	 * 
	 * @see Image
	 */
	public ObjectProperty<Image> iconProperty() {
		return iconProperty;
	}
	
	/**
	 * Returns the ID property.
	 * 
	 * @return The ID property.
	 */
	public LongProperty idProperty() {
		return idProperty;
	}
	
	/**
	 * Returns the device property.
	 * 
	 * @return The device property.
	 */
	public StringProperty deviceProperty() {
		return deviceProperty;
	}
	
	/**
	 * Returns the date property.
	 * 
	 * @return The date property.
	 */
	public StringProperty dateProperty() {
		return dateProperty;
	}
	
	/**
	 * Returns the packet length property.
	 * 
	 * @return The packet length property.
	 */
	public IntegerProperty lengthProperty() {
		return lengthProperty;
	}
	
	/**
	 * Returns the type property.
	 * 
	 * @return The type property.
	 */
	public StringProperty typeProperty() {
		return typeProperty;
	}
	
	/**
	 * Returns the packet property.
	 * 
	 * @return The packet property.
	 */
	public StringProperty packetProperty() {
		return packetProperty;
	}
	
	/**
	 * Returns the XBee packet.
	 * 
	 * @return The XBee packet.
	 * 
	 * @see XBeeAPIPacket
	 */
	public XBeeAPIPacket getPacket() {
		return packet;
	}
	
	/**
	 * Returns the packet hexadecimal string without spaces.
	 * 
	 * @return The packet hexadecimal string without spaces.
	 * 
	 * @see #packetProperty
	 */
	public String getPacketHex() {
		// Strips the spaces inserted by prettyHexString, for example "7E 00 04" becomes "7E0004".
		// The escaping stays as displayed.
		return this.packetProperty.get().replace(" ", "");
	}
	
	/**
	 * Returns the operating mode.
	 * 
	 * @return The operating mode.
	 * 
	 * @see XBeeMode
	 */
	public XBeeMode getOperatingMode() {
		return operatingMode;
	}
	
	/**
	 * Indicates whether the packet is received or not.
	 * 
	 * @return {@code true} if the packet was received by the local module, {@code false} otherwise.
	 */
	public boolean isReceived() {
		return isReceived;
	}
	
	/**
	 * Resets the internal trace log ID.
	 */
	public static void resetId() {
		// The next entry created afterwards gets ID 1.
		synchronized (ID_LOCK) {
			id = 0;
		}
	}
	
	/**
	 * Returns the next incremental trace log ID.
	 * 
	 * @return The next incremental trace log ID.
	 */
	private static long getNextId() {
		synchronized (ID_LOCK) {
			// Pre-increment makes the first ID 1, never 0.
			return ++id;
		}
	}
}
