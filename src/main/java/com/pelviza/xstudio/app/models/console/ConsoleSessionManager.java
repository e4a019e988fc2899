package com.pelviza.xstudio.app.models.console;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * This is a support class that provide all the required methods 
 * to manage a ConsoleSession.
 * 
 *
 */
public class ConsoleSessionManager {

	// Constants
	
	protected static final String PATTERN_CONSOLE_HEADER = 
			"(.*),-,(" + ConsoleSession.TYPE_SERIAL 
			+ "|" + ConsoleSession.TYPE_API 
			+ "|" + ConsoleSession.TYPE_API_ESCAPE 
			+ "|" + ConsoleSession.TYPE_AT + ")" 
			+ ",\"(.*)\"";
	
	/**
	 * Timestamp, numeric ID, direction and HEX data, in the order CONSOLE_ENTRY writes them.
	 */
	protected static final String PATTERN_CONSOLE_ENTRY = "(.*),([0-9]*),(.*),(.*)";
	
	/**
	 * Must stay in step with PATTERN_CONSOLE_HEADER: timestamp, "-", mode string and quoted module
	 * info.
	 */
	private static final String CONSOLE_HEADER = "%s,-,%s,\"%s\"";
	/**
	 * Name, address, function, firmware, interface, protocol and hardware version, in the group
	 * order of ConsoleSession.PATTERN_DEVICE_INFO.
	 */
	private static final String MODULE_INFO = "%s,%s,%s,%s,%s,%s,%s";
	
	public static final String MODE_SENT = "SENT";
	public static final String MODE_RECEIVED = "RECV";
	
	/**
	 * Used both to write and to parse timestamps, so changing it makes older logs unreadable.
	 */
	public static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss.SSS";
	
	public static final String EXTENSION_LOG = ".log";
	public static final String FILTER_LOG = "*" + EXTENSION_LOG;
	
	private static final String TEXT_UNKNOWN = "UNKNOWN";
	
	private static final String CONSOLE_ENTRY = "%s,%s,%s,%s";
	
	private static final String END_LINE = "\r\n";

	protected static DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	/**
	 * Loads a console session from the given file path.
	 * 
	 * @param path The path of the console session file.
	 * 
	 * @return The loaded console session.
	 * 
	 * @throws IOException if the file does not exist or cannot be read.
	 */
	public static ConsoleSession loadSession(String path) 
			throws IOException {
		File file = null;
		
		file = new File(path);
		if (!file.exists())
			throw new IOException(MessageFormat.format(XStudioAddon.getBundle()
					.getString("console.session.error.file_not_exist"), 
					path));
		
		BufferedReader input = null;
		String line = null;
		
		Pattern consoleHeaderPattern = 
				Pattern.compile(PATTERN_CONSOLE_HEADER);
		Pattern consoleEntryPattern =
				Pattern.compile(PATTERN_CONSOLE_ENTRY);
		
		try {
			ConsoleSession consoleSession = new ConsoleSession();
			
			input = new BufferedReader(new FileReader(file));
			line = null;
			while ((line = input.readLine()) != null) {
				
				// Skips the blank separator line that saveSession writes after the header.
				if (line.length() == 0) 
					continue;
				
				// The header is tried first because a header line can also match the looser entry
				// pattern.
				Matcher headerMatcher = consoleHeaderPattern.matcher(line);
				if (headerMatcher.matches()) {
					consoleSession.setTimestamp(dateFormat.parse(headerMatcher.group(1)).getTime());
					consoleSession.setXBeeMode(headerMatcher.group(2));
					consoleSession.setDeviceInfo(headerMatcher.group(3));
					continue;
				}
				
				Matcher entryMatcher = consoleEntryPattern.matcher(line);
				// Lines matching neither pattern are skipped.
				if (!entryMatcher.matches()) continue;
				// Any direction other than RECV is read as a sent entry.
				consoleSession.addDataEntry(dateFormat.parse(entryMatcher.group(1)).getTime(), 
						Long.parseLong(entryMatcher.group(2)), 
						entryMatcher.group(3).equals(MODE_RECEIVED), 
						HexUtils.hexStringToByteArray(entryMatcher.group(4)));
			}
			
			return consoleSession;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new IOException(MessageFormat.format(
					XStudioAddon.getBundle().getString("console.session.error.read"), e.getMessage()));
		} finally {
            if (input != null) try {
                input.close();
            } catch (IOException e) {
            }
        }
	}
	
	/**
	 * Save the data contained in the {@code ConsoleSession} to the given file 
	 * path.
	 * 
	 * @param session The console session with the data to save.
	 * @param path The path where to save the data.
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public static void saveSession(ConsoleSession session, String path) throws IOException {
		File file = new File(path);
		
		String header = generateSessionHeader(session);
		
		// Lines are appended, so an existing file keeps its content and the session is added after
		// it.
		if(!file.exists()) {
			file.createNewFile();
		}
		
		// Write the Header.
		writeConsoleSessionLine(header, file);
		writeConsoleSessionLine("", file);
		
		// Write each entry.
		for (ConsoleDataEntry entry: session.getDataEntryList()) {
			// Entries are written in list order, encoded with the session mode.
			writeConsoleSessionLine(getEntryLine(entry, session.getXBeeMode()), file);
		}	
	}
	
	/**
	 * Generates the header of the current console session.
	 *  
	 * @param session The session used to generate the header.
	 * 
	 * @return The resulting header.
	 */
	public static String generateSessionHeader(ConsoleSession session) {
		String tStamp = dateFormat.format(new Date(session.getTimestamp()));
		XBeeDevice xbeeDev = session.getXBeeDevice();
		AbstractXBeeSerialPort serialPort = session.getSerialPort();
		 
		String moduleInfo;
		// Full module info is written only when a device is set; otherwise the serial port text is
		// used, or UNKNOWN.
		if (session.getXBeeDevice() != null) {
			String function = TEXT_UNKNOWN;
			XBeeFirmware loadedFirmware = XStudioAddon.getResourcesManager()
					.getXBeeFirmwaresManager().getXBeeFirmwareTemplate(xbeeDev.getFirmwareVersion(), 
							xbeeDev.getHardwareVersionString());
			
			// The function stays UNKNOWN when no firmware template matches the firmware and
			// hardware versions.
			if (loadedFirmware != null)
				function = loadedFirmware.getFunction();
			
			moduleInfo = String.format(MODULE_INFO, 
						xbeeDev.getNodeIdentifier(),
						xbeeDev.getAddressString(),
						function,
						xbeeDev.getFirmwareVersion(),
						xbeeDev.getXBeeInterface().toString(),
						xbeeDev.getXBeeProtocol().getID(),
						String.valueOf(xbeeDev.getHardwareVersion().getValue())
					);
		} else {
			if (serialPort != null)
				moduleInfo = serialPort.toString();
			else
				moduleInfo = TEXT_UNKNOWN;
		}
		
		return String.format(CONSOLE_HEADER, tStamp, session.getXBeeModeString(), moduleInfo); 
	}
	
	/**
	 * Processes a {@code ConsoleDataEntry} and generates a line to save in logs
	 * according to the given XBee mode.
	 * 
	 * @param entry The entry to generate the line for.
	 * @param xbeeMode The XBee mode of the console.
	 * 
	 * @return The generated line of the entry. 
	 */
	public static String getEntryLine(ConsoleDataEntry entry, XBeeMode xbeeMode) {
		byte[] data = null;
		
		if (entry.getXBeePacket() != null) {
			// Packet bytes are regenerated. Any mode other than API, AT included, writes the
			// escaped form. Raw entries are written as stored.
			if (xbeeMode == XBeeMode.API)
				data = entry.getXBeePacket().generateByteArray();
			else
				data = entry.getXBeePacket().generateByteArrayEscaped();
		} else {
			data = entry.getRawData();
		}
		
		return String.format(CONSOLE_ENTRY, dateFormat.format(new Date(entry.getTimestamp())),
				entry.getID(),
				entry.isReceived() ? MODE_RECEIVED : MODE_SENT,
				HexUtils.byteArrayToHexString(data)
			);
	}
	
	/**
	 * Writes the specified line into the provided console session file.
	 * 
	 * @param line The line to write.
	 * @param sessionFile The console session file to write the line into.
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public static void writeConsoleSessionLine(String line, File sessionFile) throws IOException {
		if (sessionFile == null) return;
		// Each call opens the file, appends one CRLF-terminated UTF-8 line and closes it.
		FileUtils.write(sessionFile, line + END_LINE,  "utf8", true);
	}
}
