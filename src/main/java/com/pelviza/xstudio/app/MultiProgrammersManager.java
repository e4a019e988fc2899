package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IHardwareRefreshListener;
import com.pelviza.xstudio.app.models.MultiProgrammer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Class devoted to managing all multi programms boards.
 */
public class MultiProgrammersManager extends DigiDeviceManager {

	// Constants.
	private static final String PORT_ID_MULTI_PROGRAMMER = "XBee Multi Programmer";
	// Group 2: the board prefix, group 3: the last serial character, group 4: the UART ID (A, B or C). LEDs ports end in D.
	private static final String PATTERN_SLOT_PORT = "^((FT.*)([0-9A-Z]))([A-C])$";
	/**
	 * Matches the same board serial as PATTERN_SLOT_PORT but ending in D. Only such names are
	 * treated as LEDs ports in removeBoard.
	 */
	private static final String PATTERN_SLOT_LEDS = "^((FT.*)([0-9A-Z]))D$";

	/**
	 * Progress share given to port listing. A refresh reports 0, then 10, then jumps to 100.
	 */
	private static final int PERCENT_LIST_PORTS = 10;

	// Number of missing ports after which a board is no longer considered attached.
	private static final int MAX_MISSING_PORTS = 3;

	// Variables.
	private ArrayList<MultiProgrammer> mpBoards = new ArrayList<MultiProgrammer>();
	/**
	 * Boards that were missing in the previous refresh. A board is only dropped after it is
	 * missing in two refreshes in a row.
	 */
	private ArrayList<MultiProgrammer> boardsWithoutPresence = new ArrayList<MultiProgrammer>();
	/**
	 * Keyed by LEDs port name. removeBoard disconnects and removes the entries of a removed board.
	 */
	private HashMap<String, XBeeJavaFTD2XXSerialPort> ledsPorts = new HashMap<String, XBeeJavaFTD2XXSerialPort>();
	private HashMap<String, Byte> ledsConfigurations = new HashMap<String, Byte>();

	private int refreshHardwarePercent;

	/**
	 * Constructor assigning the eclipse event broker to the super class.
	 * 
	 * @param eventBroker
	 *            IEventBroker
	 */
	public MultiProgrammersManager(IEventBroker eventBroker) {
		// The listener argument is ignored here; progress listeners are passed to refreshHardware
		// instead.
		this(eventBroker, null);
	}

	/**
	 * Constructor that passes the event broker to the super class. The listener is not used.
	 * 
	 * @param eventBroker
	 *            IEventBroker
	 * @param listener
	 *            IHardwareRefreshListener
	 */
	public MultiProgrammersManager(IEventBroker eventBroker, IHardwareRefreshListener listener) {
		super(eventBroker);
	}

	/**
	 * Refreshes multiprogramming boards. Searches for new boards and for disconnected or invalid ones.
	 * 
	 * @param listener
	 *            the listener notified about the refresh progress, may be {@code null}
	 */
	public void refreshHardware(IHardwareRefreshListener listener) {
		// Reset on every call so the progress of one refresh never carries into the next.
		refreshHardwarePercent = 0;

		AppLogger.logDebug("Multi Programmer hardware refresh process started.", getClass());

		if (listener != null) {
			listener.processStarted();
			listener.taskStarted(XStudioAddon.getBundle().getString("task.listing_ports"));
		}

		// First remove from the port list the ports that are not XBee Multi Programmers.
		ArrayList<XBee.PortInfo> portList = XBeeJavaFTD2XXSerialPort.listSerialPortsInfo();

		for (int i = 0; i < portList.size(); i++) {
			// Removing no XBee multi programmers devices.
			if (portList.get(i).getPortDescription().startsWith(PORT_ID_MULTI_PROGRAMMER) == false) {
				// Decrementing i re-checks the element that shifted into this index after the
				// removal.
				portList.remove(i--);
			}
		}

		AppLogger.logDebug("Removed non Multi Programmer ports.", getClass());

		// Progress.
		if (listener != null) {
			refreshHardwarePercent += PERCENT_LIST_PORTS;
			listener.updateProgress(refreshHardwarePercent);
		}

		// Check presence of the UARTs
		for (Iterator<MultiProgrammer> i = mpBoards.iterator(); i.hasNext();) {
			// A board missing once is kept. Missing a second time, it is removed, its LEDs ports
			// are closed and deviceLost is raised.
			MultiProgrammer programmerBoard = i.next();

			// See if a board is still attached.
			// This will only verify UAT A, B or C. LED ports are part of the virtual board but cannot verify presence.
			if (boardStillAttached(programmerBoard, portList)) {
				// The board is present. Check if it was lacking before, to put it back in order.
				if (boardsWithoutPresence.contains(programmerBoard)) {
					boardsWithoutPresence.remove(programmerBoard);
				}
				// A board cleared from the list while attached is listed again.
				if (!localDevices.contains(programmerBoard))
					deviceFound(programmerBoard);
				continue;
			}

			// Board is NOT present. Did we index it before?
			if (boardsWithoutPresence.contains(programmerBoard)) {
				// We already indexed it, and still is not present. Remove it from the list of boards and delete any resource.
				// 1. Remove the board
				removeBoard(programmerBoard);
				// 2. Notify that the board was lost.
				deviceLost(programmerBoard);

				// Remove the board from the list
				i.remove();
			} else {
				// 1. Add to the list of not present UARTs
				boardsWithoutPresence.add(programmerBoard);
			}
		}

		// Obtain all new MP boards and populate the mpBoards ArrayList.
		List<MultiProgrammer> newMPBoards = obtainNewMpBoards(portList, listener);

		// With nothing new, the sort and deviceFound are skipped. Removed boards still had
		// deviceLost raised above.
		if (newMPBoards.size() == 0) {
			// Progress.
			if (listener != null) {
				listener.updateProgress(100);
				listener.processFinished();
			}

			AppLogger.logDebug("Multi Programmer hardware refresh process finished.", getClass());

			return;
		}

		// Add the new boards to the existent ones.
		mpBoards.addAll(newMPBoards);

		// Order the boards by index.
		Collections.sort(mpBoards, (mp1, mp2) -> Integer.valueOf(mp1.getBoardIndex()).compareTo(mp2.getBoardIndex()));

		// Notify that a device has been found.
		for (MultiProgrammer mpBoard : newMPBoards) {
			// Raised after the sort, so listeners see mpBoards already ordered by board index.
			deviceFound(mpBoard);
		}

		// Progress.
		if (listener != null) {
			listener.updateProgress(100);
			listener.processFinished();
		}

		AppLogger.logDebug("Multi Programmer hardware refresh process finished.", getClass());
	}

	/**
	 * Obtains the new MP boards.
	 * 
	 * @param portList
	 *            An arrayList with the serial ports, PortInfo
	 * @param listener
	 *            the listener notified about the task, may be {@code null}
	 * @return the new complete boards found in the port list
	 */
	public List<MultiProgrammer> obtainNewMpBoards(ArrayList<XBee.PortInfo> portList, IHardwareRefreshListener listener) {
		// The new boards to add to the mpBoards ArrayList on the Manager
		List<MultiProgrammer> newMPBoards = new ArrayList<MultiProgrammer>();

		/** The boardIndex of the MultiProgrammer */
		int boardIndex = 1;
		// First get the first free boardIndex
		for (MultiProgrammer programmerBoard : mpBoards) {
			// Relies on mpBoards being sorted by index and starting at 1. It finds the first gap,
			// e.g. indexes 1, 2, 4 give 3.
			if (programmerBoard.getBoardIndex() == boardIndex) {
				boardIndex += 1;
			} else {
				break;
			}
		}

		// Now examine all the ports available, get the matching IDs
		// For each UART port, look for another UART of the same board.
		if (listener != null) {
			listener.taskStarted(XStudioAddon.getBundle().getString("task.listing_boards"));
		}

		for (XBee.PortInfo portInfo : portList) {
			AppLogger.logDebug(String.format("Obtaining board for serial port %s.", portInfo.getPortName()), getClass());

			// If serial port is from a programmer
			Pattern portPattern = Pattern.compile(PATTERN_SLOT_PORT);
			Matcher pattern = portPattern.matcher(portInfo.getPortName());
			// Verifies if serial port is of the form : FT{SERIALLEGTH-1}{LAST DIGIT OF THE SERIAL}{UART ID (A, B or C)}
			if (pattern.matches() == false) {
				continue;
			}

			// If it's been found already, then skip.
			String portIdPrefix = pattern.group(2);
			// A board exposes several ports. Any port whose prefix is already known, from earlier
			// refreshes or earlier in this loop, is skipped so each board is built once.
			boolean skip = false;
			for (MultiProgrammer programmerBoard : mpBoards) {
				if (programmerBoard.getBoardPrefixID().equals(portIdPrefix)) {
					skip = true;
					break;
				}
			}

			if (!skip) {
				for (MultiProgrammer programmerBoard : newMPBoards) {
					// Checks if the existing boards match the portIDPreffix.
					if (programmerBoard.getBoardPrefixID().equals(portIdPrefix)) {
						skip = true;
						break;
					}
				}
			}

			if (skip) {
				AppLogger.logDebug("Board of serial port was already obtained.", getClass());
				continue;
			}

			MultiProgrammer new_board = null;
			// Example: port FT12345A gives prefix (group 2) FT1234 and uartID_0 (group 3) 5.
			String uartID_0 = pattern.group(3);
			char c_uartID_0 = uartID_0.charAt(0);

			// From now on search to find a second port of the same board:
			for (XBee.PortInfo auxPortInfo : portList) {
				Matcher auxPattern = portPattern.matcher(auxPortInfo.getPortName());
				if (auxPattern.matches() == false) {
					continue;
				}

				// If its from the same slot and the second uartID
				if (portIdPrefix.equals(auxPattern.group(2)) && uartID_0.equals(auxPattern.group(3)) == false) {
					// The partner port has the same prefix but a different group 3 character. The
					// two are then stored low/high by character value, e.g. 6 and 5 give low 5 and
					// high 6.
					String uartID_1 = auxPattern.group(3);
					char c_uartID_1 = uartID_1.charAt(0);

					new_board = new MultiProgrammer(portIdPrefix, boardIndex);
					if (c_uartID_0 < c_uartID_1) {
						new_board.setUARTsIDLow(uartID_0);
						new_board.setUARTsIDHigh(uartID_1);
					} else {
						new_board.setUARTsIDLow(uartID_1);
						new_board.setUARTsIDHigh(uartID_0);
					}

					new_board.fillUARTsList();

					break;
				}
			}

			// If no board was identified from the UART then continue.
			if (new_board == null) {
				continue;
			}

			// If board exists, first check that all of its UART ports are available.
			boolean portsIncomplete = false;

			// A board is accepted only if every name from getAllUARTs is listed. An incomplete
			// board uses no index and is tried again on the next refresh.
			for (String port : new_board.getAllUARTs()) {
				boolean matched = false;

				for (XBee.PortInfo auxPortInfo : portList) {
					// If the port name matches the board port
					if (auxPortInfo.getPortName().equals(port)) {
						matched = true;
						break;
					}
				}

				// If after iterating over all the devices we don't match a port name, finish
				if (!matched) {
					portsIncomplete = true;
					break;
				}
			}

			// If there's one missing port then it's an incomplete board. Skip.
			if (portsIncomplete == true) {
				continue;
			}

			// The board is OK. Add it to the newMpBoards ArrayList.
			newMPBoards.add(new_board);
			// Raise BoardIndex for next board.
			do {
				boardIndex += 1;
			} while (boardIndexInUse(boardIndex));
			AppLogger.logDebug("Board was obtained.", getClass());
		}

		// return the new_board ArrayList with the MP boards
		return newMPBoards;
	}

	/**
	 * Gets the MPBoards list
	 * 
	 * @return mpBoards
	 */
	public ArrayList<MultiProgrammer> getMpBoards() {
		// Returns the live list, so changes made by callers alter the manager's own state.
		return mpBoards;
	}

	// True if an existing board already uses the given index.
	private boolean boardIndexInUse(int index) {
		for (MultiProgrammer programmerBoard : mpBoards) {
			if (programmerBoard.getBoardIndex() == index) {
				return true;
			}
		}
		return false;
	}

	// Checks that fewer than MAX_MISSING_PORTS of the board's UARTs are missing.
	// True: board is present.
	private boolean boardStillAttached(MultiProgrammer programmerBoard, List<XBee.PortInfo> portInfoList) {

		// With MAX_MISSING_PORTS = 3, up to two missing UARTs still count as attached. The third
		// miss returns false at once.
		int numberMissingPorts = 0;

		for (String port : programmerBoard.getAllUARTs()) {
			boolean matched = false;

			for (XBee.PortInfo auxPortInfo : portInfoList) {
				// If the port name matches the board port
				if (port.equals(auxPortInfo.getPortName())) {
					matched = true;
					break;
				}
			}

			// If after iterating over all the devices there wasn't a match increase counter.
			if (!matched) {
				numberMissingPorts += 1;
				// Maximum number of missing ports reached. Board is not attached anymore, return false.
				if (numberMissingPorts >= MAX_MISSING_PORTS) {
					return false;
				}

			}
		}
		// The maximum number of missing ports was not reached. Return true.
		return true;
	}

	/**
	 * Removes definitively the MultiProgrammer and closes any LEDs port.
	 * 
	 * @param programmerBoard
	 *            the board to remove
	 */
	public void removeBoard(MultiProgrammer programmerBoard) {
		// Verify that all LEDs ports are closed.
		for (String ledsPort : programmerBoard.getLEDsUARTs()) {
			// If the portID is from a 'LEDs' port
			if (ledsPort.matches(PATTERN_SLOT_LEDS)) {
				// Clean all hashables
				if (ledsConfigurations.containsKey(ledsPort)) {
					ledsConfigurations.remove(ledsPort);
				}

				if (ledsPorts.containsKey(ledsPort)) {
					// Disconnected before removal so the port is closed while its handle is still
					// reachable.
					ledsPorts.get(ledsPort).disconnect();
					ledsPorts.remove(ledsPort);
				}
			}
		}
	}

}
