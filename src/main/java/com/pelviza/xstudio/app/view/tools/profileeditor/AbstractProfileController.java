package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.view.tab.TabController;

import javafx.beans.value.ChangeListener;

/**
 * Base for one section of the profile editor. It loads a profile into its controls and returns the
 * section's first validation error, or null when the section is valid.
 */
public abstract class AbstractProfileController {

	protected TabController tabController;

	/**
	 * Attribute indicating whether the data is being loaded in the controls.
	 */
	protected boolean isLoading;

	protected IValidationListener listener;

	/**
	 * Subclasses attach this to their controls. Edits are passed on to the validation listener,
	 * except while a profile is being loaded.
	 */
	protected ChangeListener<Object> changeListener = (observable, oldVal, newVal) -> {
		if (listener != null && !isLoading)
			listener.validate();
	};

	public void load(XBeeProfile profile) {
		// Raised before the reset so the change events fired by clearing and refilling the
		// controls do not trigger validation.
		isLoading = true;
		resetControl();
		internalLoad(profile);
		isLoading = false;
	}

	public void setValidationListener(IValidationListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the tab controller related to this dialog.
	 * 
	 * @param controller The related tab controller.
	 */
	public void setTabController(TabController controller) {
		this.tabController = controller;
	}

	protected abstract void internalLoad(XBeeProfile profile);

	protected abstract void resetControl();

	public abstract String getValidationError();

}
