package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * This enumerated type has more information of the different available programming statuses.
 */
public enum ProgrammingStatus {
	
	/**
	 * Descriptions are read from the add-on bundle once, when this enum is first initialized, so
	 * they stay in the language current at that moment.
	 */
	WAITING(0, XStudioAddon.getBundle().getString("general.waiting"), "resources/graphics/obj16/status_wait.png"),
	IN_PROGRESS(1, XStudioAddon.getBundle().getString("general.in_progress"), "resources/graphics/obj16/status_in_progress.png"),
	SUCCESS(2, XStudioAddon.getBundle().getString("general.success"), "resources/graphics/obj16/status_ok.png"),
	ERROR(3, XStudioAddon.getBundle().getString("general.error"), "resources/graphics/obj16/status_error.png"),
	ACTION_REQUIRED(4, XStudioAddon.getBundle().getString("general.action_required"), "resources/graphics/obj16/status_warning.png"),
	/**
	 * IDLE has no icon, so getImagePath() can return null and callers must handle it.
	 */
	IDLE(5, XStudioAddon.getBundle().getString("general.idle"), null);
	
	// Variables.
	private int statusID;
	private String description;
	private String imagePath;
	
	private static HashMap<Integer, ProgrammingStatus> lookupTable = new HashMap<Integer, ProgrammingStatus>();
	
	// Initialization.
	static {
		// The lookup table is keyed by statusID; two constants sharing an ID would leave only the
		// later one mapped.
		for (ProgrammingStatus type : ProgrammingStatus.values())
			lookupTable.put(type.getStatusID(), type);
	}

	
	/**
	 * Constructor for this class {@code ProgrammingStatus}.
	 * 
	 * @param statusID The programming status identifier.
	 * @param description The programming status description.
	 * @param imagePath The programming status image path.
	 */
	private ProgrammingStatus(int statusID, String description, String imagePath) {
		this.statusID = statusID;
		this.description = description;
		this.imagePath = imagePath;
	}

	
	/**
	 * Returns the programming status identifier.
	 * 
	 * @return The programming status identifier.
	 * 
	 * @see #getDescription()
	 * @see #getImagePath()
	 */
	public int getStatusID() {
		return statusID;
	}

	/**
	 * Returns the programming status description.
	 * 
	 * @return The programming status description.
	 * 
	 * @see #getStatusID()
	 * @see #getImagePath()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the programming status image path.
	 * 
	 * @return The programming status image path.
	 * 
	 * @see #getStatusID()
	 * @see #getDescription()
	 */
	public String getImagePath() {
		return imagePath;
	}
	
	/**
	 * Returns the programming status which matches the given description.
	 * 
	 * @param description The programming status description.
	 * 
	 * @return 	The {@code ProgrammingStatus} matching the given description or
	 * 			{@code null} if there is not any status corresponding to that description.
	 */
	public static ProgrammingStatus get(String description) {
		for (ProgrammingStatus status : ProgrammingStatus.values()) {
			// Matching is an exact, case-sensitive comparison with the localized text, so a
			// description in another language or with different case returns null.
			if (status.getDescription().equals(description))
				return status;
		}
		return null;
	}
}
