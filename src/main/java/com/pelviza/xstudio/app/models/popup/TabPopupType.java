package com.pelviza.xstudio.app.models.popup;

import java.util.HashMap;

/**
 * This enum represents the available type for popup windows.
 * 
 */
public enum TabPopupType {

	/**
	 * The IDs match the declaration order (0 to 8) and must stay unique, because get(int) returns
	 * the first match.
	 */
	INFORMATION(0, "resources/graphics/obj48/message_dialog_info.png",
			new TabPopupButtonType[] { TabPopupButtonType.OK }),
	QUESTION_YES_NO(1, "resources/graphics/obj48/message_dialog_question.png",
			new TabPopupButtonType[] { TabPopupButtonType.YES, TabPopupButtonType.NO }),
	QUESTION_YES_NO_CANCEL(2, "resources/graphics/obj48/message_dialog_question.png",
			new TabPopupButtonType[] { TabPopupButtonType.YES, TabPopupButtonType.NO, TabPopupButtonType.CANCEL }),
	WARNING(3, "resources/graphics/obj48/message_dialog_warning.png",
			new TabPopupButtonType[] { TabPopupButtonType.OK }),
	ERROR(4, "resources/graphics/obj48/message_dialog_error.png",
			new TabPopupButtonType[] { TabPopupButtonType.OK }),
	/**
	 * HELP and CUSTOM have neither an image nor a button set, so both getters return null for
	 * them. CHECKBOX has an OK button but no image, which is why openDoNotShowAgain() takes a
	 * separate type for its image.
	 */
	HELP(5, null, null), CUSTOM(6, null, null), CHECKBOX(7, null, new TabPopupButtonType[] { TabPopupButtonType.OK }),
	/**
	 * This type reuses the warning image but carries YES and NO instead of OK.
	 */
	WARNING_YES_NO(8, "resources/graphics/obj48/message_dialog_warning.png",
			new TabPopupButtonType[] { TabPopupButtonType.YES, TabPopupButtonType.NO });

	private int id;
	private String imagePath;
	private TabPopupButtonType[] buttonsSet;

	private static HashMap<Integer, TabPopupType> lookupTable = new HashMap<>();

	/**
	 * Constructor for the enum value.
	 * 
	 * @param id         The unique identifier of the enum value.
	 * @param imagePath  The image path of the enum value.
	 * @param buttonsSet A list with the button types supported by the popup type.
	 */
	private TabPopupType(int id, String imagePath, TabPopupButtonType[] buttonsSet) {
		this.id = id;
		this.imagePath = imagePath;
		this.buttonsSet = buttonsSet;
	}

	// Populate the lookup table with the ID value of each enum value
	// in order to keep a relation between each enum value and its ID.
	static {
		for (TabPopupType entry : TabPopupType.values())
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
	 * Returns the image path of the enum value.
	 * 
	 * @return The image path of the enum value.
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Returns a list with the popup button types supported by the popup type.
	 * 
	 * @return A list with the popup button types supported by the popup type.
	 */
	public TabPopupButtonType[] getButtonsSet() {
		// This returns the enum's own array, not a copy. Changes made by a caller affect every
		// later user of the type.
		return buttonsSet;
	}

	/**
	 * Retrieves the {@code TabPopupType} for the given value.
	 *
	 * @param id The unique identifier of the popup type.
	 *
	 * @return The {@code TabPopupType} associated with the given ID, {@code null}
	 *         if there is not any type associated with that value.
	 */
	public static TabPopupType get(int id) {
		// This is a linear scan of the constants. An unknown ID returns null.
		for (TabPopupType pt : TabPopupType.values()) {
			if (pt.getID() == id)
				return pt;
		}
		return null;
	}
}
