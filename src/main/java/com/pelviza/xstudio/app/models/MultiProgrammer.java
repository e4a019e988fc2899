package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * 
 * Digi Multi Programmer physical device.
 *
 */
public class MultiProgrammer extends DigiDevice {
	
	// Constants.
	private static final String XBEE_UART_1_ID = "A";
	private static final String XBEE_UART_2_ID = "B";
	private static final String XBEE_UART_3_ID = "C";
	private static final String LEDS_UART_ID = "D";
	/**
	 * UART D is the LEDs UART; the other three are the XBee UARTs.
	 */
	private static final String[] UARTS_IDS = {XBEE_UART_1_ID, XBEE_UART_2_ID, XBEE_UART_3_ID, LEDS_UART_ID};
	
	// Variables.
	private String boardPrefixID;
	private String uartsIDLow;
	private String uartsIDHigh;
	
	private int boardIndex;
	
	private List<String> allUARTs = new ArrayList<>();
	private List<String> ledsUARTs = new ArrayList<>();
	
	private final ObservableMap<DeviceAction,Boolean> deviceActions; 
	
	/**
	 * Class constructor. Instantiates a new {@code MultiProgrammer}.
	 * 
	 * @param boardPrefixID The prefix ID of the Multi Programmer board.
	 * @param boardIndex The index of the Multi Programmer board.
	 */
	public MultiProgrammer(String boardPrefixID, int boardIndex) {
		this.boardPrefixID = boardPrefixID;
		this.boardIndex = boardIndex;
		
		// A LinkedHashMap keeps actions in insertion order, and the map must exist before
		// initializeInfo() publishes it.
		deviceActions = FXCollections.observableMap(new LinkedHashMap<>());
		
		// The id and address are copied from boardPrefixID only here, so the prefix must be set
		// before this call.
		initializeInfo();
	}
	
	/**
	 * Returns the Multi Programmer board prefix ID.
	 * 
	 * @return The Multi Programmer board prefix ID.
	 */
	public String getBoardPrefixID() {
		return boardPrefixID;
	}
	
	/**
	 * Sets the Multi Programmer board prefix ID.
	 * 
	 * @param boardPrefixID The Multi Programmer board prefix ID.
	 */
	public void setBoardPrefixID(String boardPrefixID) {
		// This does not update the id or address properties that were set at construction.
		this.boardPrefixID = boardPrefixID;
	}
	
	/**
	 * Returns the Multi Programmer boards UARTs ID (low position).
	 * 
	 * @return The Multi Programmer board UARTs ID (low position).
	 */
	public String getUARTsIDLow() {
		return uartsIDLow;
	}
	
	/**
	 * Sets the Multi Programmer board UARTs ID (low position).
	 * 
	 * @param uartsIDLow The Multi Programmer board UARTs ID (low position).
	 */
	public void setUARTsIDLow(String uartsIDLow) {
		this.uartsIDLow = uartsIDLow;
	}
	
	/**
	 * Returns the Multi Programmer boards UARTs ID (high position).
	 * 
	 * @return The Multi Programmer board UARTs ID (high position).
	 */
	public String getUARTsIDHigh() {
		return uartsIDHigh;
	}
	
	/**
	 * Sets the Multi Programmer board UARTs ID (high position).
	 * 
	 * @param uartsIDHigh The Multi Programmer board UARTs ID (high position).
	 */
	public void setUARTsIDHigh(String uartsIDHigh) {
		this.uartsIDHigh = uartsIDHigh;
	}
	
	/**
	 * Returns the Multi Programmer board index.
	 * 
	 * @return The Multi Programmer board index.
	 */
	public int getBoardIndex() {
		return boardIndex;
	}
	
	/**
	 * Sets the Multi Programmer board index.
	 * 
	 * @param boardIndex The Multi Programmer board index.
	 */
	public void setBoardIndex(int boardIndex) {
		this.boardIndex = boardIndex;
	}
	
	/**
	 * Fills the list of all the UARTs and the list of the UARTs accessible via the LEDs 
	 * endpoint.
	 */
	public void fillUARTsList() {
		// The low and high IDs must be set first, since a null one is concatenated as "null". The
		// lists are never cleared, so a second call appends duplicates.
		for (int i = 0; i < UARTS_IDS.length; i++) {
			// For example, prefix "MP", low "0" and high "1" give MP0A, MP1A, MP0B, MP1B, MP0C,
			// MP1C, MP0D and MP1D, and the LEDs list gets MP0D and MP1D.
			allUARTs.add(boardPrefixID + uartsIDLow + UARTS_IDS[i]);
			allUARTs.add(boardPrefixID + uartsIDHigh + UARTS_IDS[i]);
			if (UARTS_IDS[i].equals(LEDS_UART_ID)) {
				ledsUARTs.add(boardPrefixID + uartsIDLow + UARTS_IDS[i]);
				ledsUARTs.add(boardPrefixID + uartsIDHigh + UARTS_IDS[i]);
			}
		}
		// The sort is lexical, so the example gives MP0A to MP0D and then MP1A to MP1D. The LEDs
		// list stays in low-then-high order.
		Collections.sort(allUARTs, (o1, o2) -> o1.toString().compareTo(o2.toString()));
	}
	
	/**
	 * Returns a list of all the UARTs of the Multi Programmer board.
	 * 
	 * @return All the UARTs of the Multi Programmer board.
	 */
	public List<String> getAllUARTs() {
		// This returns the internal list itself, so changes made by callers are visible here.
		return allUARTs;
	}
	
	/**
	 * Returns a list of the UARTs of the Multi Programmer board accessible via the LEDs
	 * endpoint.
	 * 
	 * @return The UARTs of the Multi Programmer board accessible via the LEDs
	 * endpoint.
	 */
	public List<String> getLEDsUARTs() {
		return ledsUARTs;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#getDeviceType()
	 */
	@Override
	public DigiDeviceType getDeviceType() {
		return DigiDeviceType.MULTI_PROGRAMMER;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#isCloud()
	 */
	@Override
	public boolean isCloud() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#reset()
	 */
	@Override
	public void reset() {
		// No reset capability provided.
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#initializeInfo()
	 */
	@Override
	protected void initializeInfo() {
		// Set the corresponding icon.
		iconProperty().set(ImagesBundle.getImage("resources/graphics/obj32/device_programmer.png"));
		iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/multi_programmer.png"));
		
		// Id.
		idProperty().set(boardPrefixID);
		// Name.
		nameProperty().set(XStudioAddon.getBundle().getString("devices.mp.generic_name"));

		// Address (Multi Programmer).
		addressProperty().set(boardPrefixID);

		// Device actions.
		actionsProperty().set(deviceActions);
		
		// Fill capabilities.
		fillCapabilities();
		
		// Set the device as initialized.
		initializedProperty().set(true);
	}
	
	@Override
	protected void fillCapabilities() {
		// No capabilities for MP board.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// This hash uses the same fields that equals() compares, plus the superclass hash.
		result = prime * result + boardIndex;
		result = prime * result + ((boardPrefixID == null) ? 0 : boardPrefixID.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.DigiDevice#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiProgrammer other = (MultiProgrammer)obj;
		if (boardIndex != other.boardIndex)
			return false;
		if (boardPrefixID == null) {
			if (other.boardPrefixID != null)
				return false;
		} else if (!boardPrefixID.equals(other.boardPrefixID))
			return false;
		return true;
	}

	@Override
	protected void bindProperties() {
		// Multi Programmers get their properties when first created.
	}
}
