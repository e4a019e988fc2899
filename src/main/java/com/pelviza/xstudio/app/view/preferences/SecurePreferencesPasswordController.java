package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.utils.ControlUtils;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Password controller for Secure Preferences Section.
 */
public class SecurePreferencesPasswordController {

	/*
	 * Constants.
	 */
	private static final int MIN_CHARS = 10;

	/*
	 * FXML elements.
	 */
	@FXML
	private TextField passwordTextField;

	/**
	 * Only one of the two fields is visible at a time; the toggle swaps which one is shown.
	 */
	@FXML
	private PasswordField passwordField;

	@FXML
	private ToggleButton passwordToggle;

	@FXML
	private Label descriptionLabel;

	@FXML
	private Label errorLabel;

	@FXML
	private HBox errorBox;

	/*
	 * Variables.
	 */
	private IFramesGeneratorListener validationListener;

	/**
	 * Initializes the password controller.
	 */
	@FXML
	private void initialize() {
		// Selected means the text is shown in plain form. Both fields share one text through the
		// binding below, so switching visibility keeps what was typed.
		passwordToggle.setOnAction(e -> {
			boolean isHiddenText = passwordToggle.isSelected();
			passwordTextField.setVisible(isHiddenText);
			passwordField.setVisible(!isHiddenText);
			Tooltip.install(passwordToggle, new Tooltip(
					XStudioAddon.getBundle().getString(isHiddenText ? "settings.authentication.hide_pwd.tooltip"
							: "settings.authentication.show_pwd.tooltip")));
		});

		// After this binding, edits in either field update both. The single listener on
		// passwordField therefore sees every change, and getPassword can read either field.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
		passwordField.textProperty().addListener((observable, oldValue, newValue) -> {
			validateDialog();
		});

		// The first validation runs before any listener can be set. setError(null) then hides the
		// length error, so an empty field shows no error until the user types.
		validateDialog();
		setError(null);
	}

	/**
	 * Configures the view according to it is used to enter the password or to create
	 * a new one.
	 *
	 * @param enterPassword {@code true} to enter an existing password, {@code false}
	 *                      to write a new one.
	 */
	public void configureText(boolean enterPassword) {
		descriptionLabel.setText(enterPassword ? XStudioAddon.getBundle().getString("preferences.password.desc_enter_pass")
				                               : MessageFormat.format(XStudioAddon.getBundle().getString("preferences.password.desc_new_pass"), MIN_CHARS));
	}

	/**
	 * Returns the password of the corresponding field.
	 * 
	 * @return Value of the password field.
	 */
	public String getPassword() {
		// Both fields hold the same text because of the bidirectional binding.
		return passwordTextField.getText();
	}

	/**
	 * Sets the validation listener for the field.
	 * 
	 * @param listener The validation listener.
	 */
	public void setValidationListener(IFramesGeneratorListener listener) {
		validationListener = listener;
	}

	/*
	 * Validates the content of the dialog.
	 */
	private void validateDialog() {
		String errorText = null;
		// A null text or fewer than MIN_CHARS characters fails. For example, 9 characters fail and
		// 10 pass.
		if (passwordTextField.getText() == null || passwordTextField.getText().length() < MIN_CHARS)
			errorText = MessageFormat.format(XStudioAddon.getBundle().getString("preferences.password.error.length"), MIN_CHARS);
		setError(errorText);
		// The listener receives true only when no error text was produced.
		if (validationListener != null)
			validationListener.fieldsValidated(errorText == null);
	}

	/**
	 * Sets or removes the given error message.
	 * 
	 * @param errorText Error message or {@code null} if there should be no error
	 *                  message displayed.
	 */
	public void setError(String errorText) {
		if (errorText != null) {
			errorLabel.setText(errorText);
			ControlUtils.setErrorStyle(passwordField, true);
			ControlUtils.setErrorStyle(passwordTextField, true);
		} else {
			ControlUtils.setErrorStyle(passwordField, false);
			ControlUtils.setErrorStyle(passwordTextField, false);
		}
		// On null, the label keeps its old text but the whole box is hidden.
		errorBox.setVisible(errorText != null);
	}
}
