package com.pelviza.efx.preferences.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * This abstract class defines a template for all classes wishing to implement 
 * Preferences Pages in the Preferences Dialog.
 */
public abstract class AbstractPreferencesPageController {

	//------------------------------------------------------------------------------
	//---------------------------- Attributes --------------------------------------
	//------------------------------------------------------------------------------
	/** Reference to preferences dialog controller */
	protected PreferencesDialogController prefrencesDialogController;

	/** Property that contains if changes were made to the page */
	protected BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);
	
	/** Property that stores if the page is valid */
	protected BooleanProperty pageValidProperty = new SimpleBooleanProperty(false);

	//------------------------------------------------------------------------------
	//---------------------------- Abstract methods --------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Responsible for loading the current settings from the storing medium 
	 * (persistent preferences, default values, etc) and populating the different
	 * UI controls with said settings.
	 */
	protected abstract void loadSettings();

	/**
	 * Responsible for taking all the data in the page's UI controls and verify that
	 * it's valid and retrieving it.
	 * Once this data is ready for use, store it according to the settings-handling 
	 * logic (use new settings right away, wait for something else before making 
	 * changes effective, etc.).
	 */
	protected abstract void applySettings();

	/**
	 * Responsible for applying default settings to the page's UI controls only,
	 * without saving or verifying these values.
	 */
	protected abstract void restoreDefaults();

	/**
	 * Contains any logic to validate this page and display error messages in the
	 * dialog. Will be called every time a page is selected.
	 */
	protected abstract void validatePage();


	//------------------------------------------------------------------------------
	//---------------------------- Protected methods -------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Resets the changes made to the page to the currently stored values.
	 */
	public void resetUnsavedChanges() {
		// Dirty is cleared after reloading, so changes fired while controls are repopulated leave
		// the page clean.
		loadSettings();
		setDirty(false);
	}

	/**
	 * Sets the preferences dialog to which this instance belongs.
	 * 
	 * @param prefrencesDialogController The preferences dialog.
	 * 
	 * @see PreferencesDialogController
	 */
	public void setPreferencesDialogcontroller(PreferencesDialogController prefrencesDialogController){
		this.prefrencesDialogController = prefrencesDialogController;
	}

	protected void setError(String message) {
		// Requires the dialog controller to be set first. The dialog sets it right after loading
		// the page's layout. A null message hides the error.
		this.prefrencesDialogController.setError(message);
	}

	protected void setDirty(boolean dirty) {
		this.dirtyProperty.set(dirty);
	}

	/**
	 * Pages must set this themselves, usually from validatePage, or OK and Apply stay disabled.
	 */
	protected void setPageValid(boolean pageValid) {
		this.pageValidProperty.set(pageValid);
	}

	/**
	 * The dialog binds OK and Apply to this property and pageValidProperty. Both buttons are
	 * enabled only when the page is dirty and valid, and both properties start false.
	 */
	public BooleanProperty dirtyProperty() {
		return this.dirtyProperty;
	}

	public BooleanProperty pageValidProperty() {
		return this.pageValidProperty;
	}
}
