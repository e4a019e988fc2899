package com.pelviza.xstudio.app.models.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * This enum represents the available button types of the popup windows.
 * 
 */
public enum TabPopupButtonType {

	/**
	 * The texts are read from the bundle once, when the enum class initialises. A missing key
	 * makes ResourceBundle.getString throw, which fails class initialisation.
	 */
	OK(0, XStudioAddon.getBundle().getString("general.ok")),
	CANCEL(1, XStudioAddon.getBundle().getString("general.cancel")),
	CLOSE(2, XStudioAddon.getBundle().getString("general.close")),
	YES(3, XStudioAddon.getBundle().getString("general.yes")),
	NO(4, XStudioAddon.getBundle().getString("general.no")),
	ABORT(5, XStudioAddon.getBundle().getString("general.abort"));

	// Variables.
	private int id;
	private String text;

	/**
	 * This is filled by the static block below. get(int) does not use it.
	 */
	private static HashMap<Integer, TabPopupButtonType> lookupTable = new HashMap<>();

	/**
	 * Constructor for the enum value.
	 * 
	 * @param id   The unique identifier of the enum value.
	 * @param text The text of the enum value.
	 */
	private TabPopupButtonType(int id, String text) {
		this.id = id;
		this.text = text;
	}

	// Populate the lookup table with the ID value of each enum value
	// in order to keep a relation between each enum value and its ID.
	static {
		// Static blocks run after the enum constants are built, so values() is complete here. A
		// duplicated ID would keep only the last constant.
		for (TabPopupButtonType entry : TabPopupButtonType.values())
			lookupTable.put(entry.getID(), entry);
	}

	/**
	 * Returns the ID of the enum value.
	 * 
	 * @return The ID of the enum value.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the text of the enum value.
	 * 
	 * @return The text of the enum value.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Retrieves the {@code TabPopupButtonType} for the given value.
	 *
	 * @param id The unique identifier of the popup button type.
	 *
	 * @return The {@code TabPopupButtonType} associated with the given ID, {@code
	 *         null} if there is not any type associated with that value.
	 */
	public static TabPopupButtonType get(int id) {
		// This is a linear scan of the constants, and the first match wins. An unknown ID, such as
		// 6 or -1, returns null.
		for (TabPopupButtonType pbt : TabPopupButtonType.values()) {
			if (pbt.getID() == id)
				return pbt;
		}
		return null;
	}
}
