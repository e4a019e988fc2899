package com.pelviza.xstudio.app.models.console;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeePacketParser;
import com.pelviza.xbee.models.SpecialByte;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeeChecksum;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.InvalidPacket;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class that contains information from a console log session.
 *
 */
public class ConsoleSession {

	
	// Constants.
	
	// XBee Device information.
	private static final String PATTERN_DEVICE_INFO = "(.*),([0-9a-fA-F]{15,16}),([^,]+),([^,]+)"
			+ ",([^,]+),([^,]+)(?:,([^,]+))?";
	
	// Serial Port information.
	private static final String PATTERN_SERIAL_INFO = "(.*)";
	
	/**
	 * Keys of the map filled by setDeviceInfo.
	 */
	public static final String MODULE_INFO_MAC = "module_mac";
	public static final String MODULE_INFO_NAME = "module_name";
	public static final String MODULE_INFO_FUNCTION = "module_function";
	public static final String MODULE_INFO_PORT = "module_port";
	public static final String MODULE_INFO_HW_VERSION = "module_hw_version";
	public static final String MODULE_INFO_FW_VERSION = "module_fw_version";
	public static final String MODULE_INFO_PROTOCOL = "module_protocol";
	/**
	 * Mode names as written in the session file header. SERIAL has no XBeeMode of its own.
	 */
	public static final String TYPE_SERIAL = "SERIAL";
	public static final String TYPE_API = "API";
	public static final String TYPE_API_ESCAPE = "API2";
	public static final String TYPE_AT = "AT";
	
	// Variables.
	private long timestamp;
	/**
	 * Kept apart from xbeeMode because SERIAL and AT both map to XBeeMode.AT. Only the string
	 * tells them apart, in setDeviceInfo and in the saved header.
	 */
	private String xbeeModeString;
	private XBeeMode xbeeMode;
	private List<ConsoleDataEntry> dataEntryList = new ArrayList<>();
	private Map<String, String> devicePropertyList;
	private XBeeDevice xbeeDevice;
	private AbstractXBeeSerialPort serialPort;
	
	/**
	 * Sets the timestamp of the console session.
	 * 
	 * @param timestamp The timestamp to set.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the timestamp of the console session.
	 * 
	 * @return The timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * The list of entries that compose the console session.
	 * 
	 * @param dataEntryList The list of data entries. 
	 */
	public void setDataEntryList(List<ConsoleDataEntry> dataEntryList) {
		this.dataEntryList = dataEntryList;
	}
	
	/**
	 * Returns the list of entries that compose the console session.
	 * 
	 * @return The list of data entries.
	 */
	public List<ConsoleDataEntry> getDataEntryList() {
		return dataEntryList;
	}
	
	/**
	 * Adds an entry to the entry list with the provided parameters.
	 * 
	 * @param timestamp The timestamp of the entry.
	 * @param id The identifier of the entry.
	 * @param received The flag to set in case of received.
	 * @param data The data of the entry.
	 */
	public void addDataEntry(Long timestamp, Long id, boolean received, byte[] data) {
		XBeePacket xbeePacket = null;
		byte[] rawData = null;
		// Stays AT when the data is a well-formed frame in neither API mode.
		XBeeMode xbeeMode = XBeeMode.AT;
		
		// Plain API is checked first; a frame with no escaped bytes passes both checks and is
		// recorded as API.
		if (isXBeePacket(data, XBeeMode.API)) {
			xbeeMode = XBeeMode.API;
			
			// Skip the header byte.
			rawData = new byte[data.length-1];
			System.arraycopy(data, 1, rawData, 0, data.length-1);
			
			XBeePacketParser parser = new XBeePacketParser(new ByteArrayInputStream(rawData), 
					XBeeMode.API);
			xbeePacket = parser.parsePacket();
		} else if (isXBeePacket(data, XBeeMode.API_ESCAPE)) {
			xbeeMode = XBeeMode.API_ESCAPE;
			
			// Skip the header byte.
			rawData = new byte[data.length-1];
			System.arraycopy(data, 1, rawData, 0, data.length-1);
			
			XBeePacketParser parser = new XBeePacketParser(new ByteArrayInputStream(rawData), 
					XBeeMode.API_ESCAPE);
			xbeePacket = parser.parsePacket();
		}
		
		ConsoleDataEntry dataEntry;
		// When parsing fails or gives an InvalidPacket, the original bytes are kept, header
		// included, together with the detected mode.
		if (xbeePacket != null && !(xbeePacket instanceof InvalidPacket))
			dataEntry = new ConsoleDataEntry(id, xbeePacket, null, received, xbeeMode);
		else
			dataEntry = new ConsoleDataEntry(id, null, data, received, xbeeMode);
		
		// Replaces the creation time with the time read from the log.
		dataEntry.setTimestamp(timestamp);
		dataEntryList.add(dataEntry);
	}
	
	/**
	 * Sets the {@code XBeeMode} used for this console session.
	 * 
	 * @param xbeeMode The {@code XBeeMode} to set.
	 */
	public void setXBeeMode(XBeeMode xbeeMode) {
		this.xbeeMode = xbeeMode;
		
		// Any mode other than API or API_ESCAPE is stored as "AT".
		switch (xbeeMode) {
		case API:
			xbeeModeString = TYPE_API;
			break;
		case API_ESCAPE:
			xbeeModeString = TYPE_API_ESCAPE;
			break;
		default:
			xbeeModeString = TYPE_AT;
			break;
		}
	}
	
	/**
	 * Sets the XBee mode used for this console session.
	 * 
	 * @param xbeeModeString The XBee mode to set. It has to be a valid 
	 * 						 value of this class.
	 */
	public void setXBeeMode(String xbeeModeString) {
		// The given string is kept as is, so SERIAL and unknown names are saved back unchanged
		// while xbeeMode falls back to AT.
		this.xbeeModeString = xbeeModeString;

		if (xbeeModeString.equals(TYPE_AT))
			this.xbeeMode = XBeeMode.AT;
		else if (xbeeModeString.equals(TYPE_API))
			this.xbeeMode = XBeeMode.API;
		else if (xbeeModeString.equals(TYPE_API_ESCAPE))
			this.xbeeMode = XBeeMode.API_ESCAPE;
		else
			this.xbeeMode = XBeeMode.AT;
	}
	
	/**
	 * Returns the {@code XBeeMode} used for this console session.
	 * 
	 * @return The {@code XBeeMode} of this console session.
	 */
	public XBeeMode getXBeeMode() {
		return xbeeMode;
	}
	
	/**
	 * Returns the XBee mode string used for this console session.
	 * 
	 * @return The XBee mode string of this console session.
	 */
	public String getXBeeModeString() {
		return xbeeModeString;
	}
	
	/**
	 * Sets the Device Information related to the device connected
	 * during this session.
	 * 
	 * @param info The device information.
	 */
	public void setDeviceInfo(String info) {
		
		// The map is replaced on every call, so input that does not match leaves it empty.
		devicePropertyList = new HashMap<>();
		
		// The mode string must be set first; loadSession calls setXBeeMode before this.
		if (xbeeModeString.equals(TYPE_SERIAL)) {
			Pattern pattern = Pattern.compile(PATTERN_SERIAL_INFO);
			Matcher matcher = pattern.matcher(info);

			if (matcher.matches()) {
				devicePropertyList.put(MODULE_INFO_PORT, matcher.group(1));
			} else {
				AppLogger.logError("Invalid device information data from the console session.");
			}
		} else {
			Pattern pattern = Pattern.compile(PATTERN_DEVICE_INFO);
			Matcher matcher = pattern.matcher(info);
			
			if (matcher.matches()) {
				// The first group is greedy and the later fields contain no commas, so a node
				// identifier may itself contain commas.
				devicePropertyList.put(MODULE_INFO_NAME, matcher.group(1));
				devicePropertyList.put(MODULE_INFO_MAC, matcher.group(2));
				devicePropertyList.put(MODULE_INFO_FUNCTION, matcher.group(3));
				devicePropertyList.put(MODULE_INFO_FW_VERSION, matcher.group(4));
				devicePropertyList.put(MODULE_INFO_PORT, matcher.group(5));
				devicePropertyList.put(MODULE_INFO_PROTOCOL, matcher.group(6));
				if (matcher.group(7) != null) {
					// The hardware version key is present only when the optional seventh field is
					// there.
					devicePropertyList.put(MODULE_INFO_HW_VERSION, matcher.group(7));
				}
			} else {
				AppLogger.logError("Invalid device information data from the console session.");
			} 
		}	
	}
	
	/**
	 * Sets the {@code XBeeDevice} used during this console session.
	 * 
	 * @param xbeeDevice the XBee device to set
	 */
	public void setXBeeDevice(XBeeDevice xbeeDevice) {
		this.xbeeDevice = xbeeDevice;
		// When the interface is not a serial port, the serial port set earlier is kept.
		if (xbeeDevice.getXBeeInterface() != null && 
				xbeeDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			this.serialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
		}
	}
	
	/**
	 * Returns the {@code XBeeDevice} used during this console session.
	 * 
	 * @return The XBee device.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}
	
	/**
	 * Sets the {@code AbstractXBeeSerialPort} used during the console 
	 * session.
	 * 
	 * @param serialPort The serial port device.
	 */
	public void setSerialPort(AbstractXBeeSerialPort serialPort) {
		this.serialPort = serialPort;
	}
	
	/**
	 * Returns the {@code AbstractXBeeSerialPort} used during the console 
	 * session.
	 * 
	 * @return The serial port device.
	 */
	public AbstractXBeeSerialPort getSerialPort() {
		return serialPort;
	}
	
	/**
	 * Determines whether the provided data is a XBee Packet or not.
	 * 
	 * @param data The data to parse.
	 * @param xbeeMode The XBee mode to check the data with.
	 * 
	 * @return {@code True} if the array is a XBee Packet, {@code false} otherwise.
	 */
	private boolean isXBeePacket(byte[] data, XBeeMode xbeeMode) {
		
		// Check: header.
		if (data.length == 0 || data[0] != SpecialByte.HEADER_BYTE.getValue())
			return false;
		
		// Must run before the length check, because the length field counts unescaped bytes.
		if (xbeeMode == XBeeMode.API_ESCAPE)
			data = unescapeBytes(data);
		
		// Too short to hold header, length and checksum.
		if (data.length < 4)
			return false;
		
		// Check: length.
		int length = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
		if ((data.length - 4) != length)
			return false;
		
		// Checksum.
		XBeeChecksum checksum = new XBeeChecksum(); 
		// The checksum covers only the payload, from index 3 up to the byte before the checksum.
		for (int i = 3; i < data.length - 1; i++) {
			checksum.add(data[i]);
		}
		
		// Only the low byte of the generated value is compared.
		if ((byte)(checksum.generate() & 0xFF) != data[data.length - 1])
			return false;
		
		return true;
	}
	
	/**
	 * Unescapes the given byte array.
	 * 
	 * @param data The escaped byte array.
	 * 
	 * @return The unescaped byte array.
	 * 
	 * @throws NullPointerException if {@code data == null}.
	 */
	private byte[] unescapeBytes(byte[] data) {
		// Create list to store valid data.
		List<Byte> validData = new ArrayList<>();
		
		// First value is HEADER.
		validData.add(data[0]);
		
		// Process following data.
		for (int i = 1; i < data.length; i++) {
			byte b = data[i];
			
			// Special bytes other than the escape byte pass through unchanged.
			if (SpecialByte.isSpecialByte(b)) {
				if (b == SpecialByte.ESCAPE_BYTE.getValue()) {
					// Escape special bytes.
					i = i + 1;
					// A trailing escape byte with nothing after it is dropped.
					if (i >= data.length)
						break;
					
					// The byte after an escape is XORed with 0x20, e.g. 7D 5E becomes 0x7E.
					b = (byte) (data[i] ^ 0x20);
				}
			}
			
			validData.add(b);
		}
		
		return ArrayUtils.toPrimitive(validData.toArray(new Byte[0]));
	}
}
