package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.ControlUtils;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * The implementation of a dialog used to edit login credentials.
 */
public class PopupCredentialsController {

	// Constants
	private static final int MIN_CHARS = 1;

	// FXML.
	@FXML
	private TextField userTextField;
	@FXML
	private TextField passwordTextField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private ToggleButton passwordToggle;
	@FXML
	private CheckBox storeCheckBox;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label errorLabel;
	@FXML
	private HBox errorBox;

	// Variables.
	private IFramesGeneratorListener validationListener;

	/**
	 * Initialize the view.
	 */
	@FXML
	private void initialize() {
		// Initialize controls.
		passwordToggle.setOnAction(event -> {
			// Selected shows the plain-text field; otherwise the masked field is shown.
			boolean selected = passwordToggle.isSelected();
			passwordTextField.setVisible(selected);
			passwordField.setVisible(!selected);
			// The tooltip is replaced on every toggle so it describes the next action.
			Tooltip.install(passwordToggle, new Tooltip(XStudioAddon.getBundle().getString(selected
					? "settings.authentication.hide_pwd.tooltip"
					: "settings.authentication.show_pwd.tooltip")));
		});

		// Define change listener.
		ChangeListener<String> listener = (ov, oldValue, newValue) -> {
			validateDialog();
		};

		// Assign listeners.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		// The two password fields share their text through the bidirectional binding, so one
		// listener covers both. Password edits revalidate even though only the username is
		// checked.
		passwordField.textProperty().addListener(listener);
		userTextField.textProperty().addListener(listener);

		// Initialize validation.
		validateDialog();
		// Hides the "no user" error the empty form would show on open, while the field styling
		// from validateDialog is also reset.
		setError(null);
	}

	/**
	 * Sets the description text.
	 * 
	 * @param description The description.
	 */
	public void setDescription(String description) {
		descriptionLabel.setText(description);
	}

	/**
	 * Sets whether the "store credentials" checkbox must be shown.
	 * 
	 * @param enabled {@code true} to show the checkbox, {@code false} otherwise.
	 */
	public void setShowStoreCheckBox(boolean enabled) {
		// Showing the checkbox also preselects it. Hiding it deselects it, so getStoreCredentials
		// returns false while hidden.
		storeCheckBox.selectedProperty().set(enabled);
		storeCheckBox.visibleProperty().set(enabled);
	}

	/**
	 * Gets the username from the text field.
	 * 
	 * @return the username.
	 */
	public String getUser() {
		return userTextField.getText();
	}

	/**
	 * Gets the password from the text field.
	 * 
	 * @return the password.
	 */
	public String getPassword() {
		return passwordTextField.getText();
	}

	/**
	 * Resets the password text field.
	 */
	public void resetPassword() {
		// Through the binding this also clears the masked field and triggers revalidation.
		passwordTextField.setText("");
	}

	/**
	 * Gets whether the store credentials checkbox is selected.
	 * 
	 * @return {@code true} if the store credentials checkbox is selected,
	 *         {@code false} otherwise.
	 */
	public boolean getStoreCredentials() {
		return storeCheckBox.isSelected();
	}

	/**
	 * Sets the listener used to verify the data of the dialog.
	 * 
	 * @param listener The listener used to validate the dialog.
	 */
	public void setValidationListener(IFramesGeneratorListener listener) {
		validationListener = listener;
	}

	// ---------------
	// PRIVATE METHODS.
	// ---------------

	/**
	 * Validates the dialog fields and notifies the listener.
	 */
	private void validateDialog() {
		// With MIN_CHARS at 1, only an empty or null username is an error. After every edit the
		// listener gets true when valid.
		String errMsg = null;

		// User.
		if (userTextField.getText() == null || userTextField.getText().length() < MIN_CHARS)
			errMsg = XStudioAddon.getBundle().getString("credentials.error.username.no_user");

		// Update view.
		setError(errMsg);

		// Notify listener.
		if (validationListener != null)
			validationListener.fieldsValidated(errMsg == null);
	}

	/***
	 * Sets the error message that should be shown.
	 *
	 * @param error The error message.
	 */
	public void setError(String error) {
		if (error != null) {
			// Set the error message to display and set its style.
			errorLabel.setText(error);
			// Only the username field is styled, since it is the only field validated.
			ControlUtils.setErrorStyle(userTextField, true);
		} else {
			// Remove the error style.
			ControlUtils.setErrorStyle(userTextField, false);
		}

		// The box is hidden on success, but the label keeps the last error text.
		errorBox.setVisible(error != null);
	}

}
