package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import org.apache.commons.lang3.StringUtils;

public class ProfileConfigurationController extends AbstractProfileController {

	/**
	 * A single occurrence of any of these characters fails validation.
	 */
	private static final List<String> INVALID_XML_CHARS = Arrays.asList("<", ">", "&");

	// Variables.
	@FXML
	private TextArea description;

	// Initialize.
	@FXML
	private void initialize() {
		// Every edit of the description triggers revalidation through the shared listener.
		description.textProperty().addListener(changeListener);
	}

	/**
	 * Loads the profile.
	 * 
	 * @param profile
	 *            The profile to load.
	 */
	@Override
	protected void internalLoad(XBeeProfile profile) {
		description.setText(profile.getDescription());
	}

	/**
	 * Resets the control.
	 */
	@Override
	protected void resetControl() {
		description.setText(null);
	}

	/**
	 * Returns the validation error of the description, if any.
	 * 
	 * @return The error message if {@code description} contains invalid XML characters, {@code null} otherwise.
	 */
	@Override
	public String getValidationError() {
		// Check if it has XML characters
		if (StringUtils.isNotBlank(description.getText())) {
			// Blank or null text skips the character check and counts as valid.
			for (String invalidChar : INVALID_XML_CHARS) {
				if (description.getText().contains(invalidChar))
					return XStudioAddon.getBundle().getString("profileeditor.configuration.error.invalid_chars");
			}
		}
		return null;
	}

	public String getDescription() {
		return description.getText();
	}
}
