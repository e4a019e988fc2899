package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Controller for the secure session popup. It shows one of the starting, started, terminated or
 * error boxes and switches the password pane on and off.
 */
public class PopupSecureSessionController {

	// Variables.
	@FXML
	private TextField passwordTextField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private ToggleButton passwordToggle;

	@FXML
	private Label descriptionLabel;

	@FXML
	private Label actionLabel;

	@FXML
	private Label startedLabel;

	@FXML
	private Label terminatedLabel;

	@FXML
	private Label errorLabel;

	@FXML
	private VBox sessionStartingBox;

	@FXML
	private VBox sessionStartedBox;

	@FXML
	private VBox sessionTerminatedBox;

	@FXML
	private VBox sessionErrorBox;

	@FXML
	private GridPane passwordPane;

	private BooleanProperty passwordPaneEnabled;

	// --------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public PopupSecureSessionController() {
		passwordPaneEnabled = new SimpleBooleanProperty(false);
	}

	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		// Set the action for the show/hide password button.
		passwordToggle.setOnAction(e -> {
			// Both fields share one text, so switching which one is visible keeps what the user
			// typed.
			boolean selected = passwordToggle.isSelected();
			passwordTextField.setVisible(selected);
			passwordField.setVisible(!selected);
			// The tooltip names the action the next click performs.
			Tooltip.install(passwordToggle,
					new Tooltip(XStudioAddon.getBundle()
							.getString(selected ? "settings.authentication.hide_pwd.tooltip"
									: "settings.authentication.show_pwd.tooltip")));
		});
		// Bound both ways, so reading or clearing either field affects both.
		passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());

		// Initialize password pane.
		passwordPane.disableProperty().bind(passwordPaneEnabled.not());
	}

	/**
	 * Set the device address on the description.
	 * 
	 * @param address The device address to set in the description.
	 */
	public void setAddress(String address) {
		// Fills the address into the bundle pattern on the FX thread, so callers may be on any
		// thread.
		Platform.runLater(() -> descriptionLabel.setText(
				MessageFormat.format(XStudioAddon.getBundle().getString("secure_session.description"), address)));
	}

	/**
	 * Returns the password pane property that can be used to enable/disable it.
	 * 
	 * @return The password pane property,
	 */
	public BooleanProperty passwordPaneEnabledProperty() {
		// The pane is disabled while this is false, which is the initial value.
		return passwordPaneEnabled;
	}

	/**
	 * Returns the password written by user.
	 * 
	 * @return The password.
	 */
	public String getPassword() {
		// Same text as passwordField through the bidirectional binding.
		return passwordTextField.getText();
	}

	/**
	 * Resets the password field.
	 */
	public void resetPassword() {
		// Also clears passwordField through the binding.
		passwordTextField.setText("");
	}

	/**
	 * Returns the password text field.
	 * 
	 * @return The password text field.
	 */
	public TextField getPasswordTextField() {
		return passwordTextField;
	}

	/**
	 * Enables the password pane.
	 * 
	 * @param visible {@code true} to show the description, {@code false} to show
	 *                the error box.
	 */
	public void showPasswordPane(boolean visible) {
		// Always enables password entry. The flag only picks between the description and the error
		// box.
		Platform.runLater(() -> {
			descriptionLabel.setVisible(visible);
			sessionErrorBox.setVisible(!visible);
			sessionStartingBox.setVisible(false);
			sessionStartedBox.setVisible(false);
			sessionTerminatedBox.setVisible(false);
			passwordPaneEnabled.set(true);
		});
	}

	/**
	 * Show the starting action pane.
	 * 
	 * @param text The starting action to show in the label.
	 */
	public void showStartingActionPane(String text) {
		// Like the other show* methods, this runs on the FX thread in call order, shows exactly
		// one state box and disables password entry.
		Platform.runLater(() -> {
			actionLabel.setText(text);
			sessionStartingBox.setVisible(true);
			sessionStartedBox.setVisible(false);
			sessionTerminatedBox.setVisible(false);
			sessionErrorBox.setVisible(false);
			descriptionLabel.setVisible(false);
			passwordPaneEnabled.set(false);
		});
	}

	/**
	 * Show the session started pane.
	 * 
	 * @param text The session started message to decribe the connection.
	 */
	public void showSessionStartedPane(String text) {
		Platform.runLater(() -> {
			startedLabel.setText(text);
			sessionStartingBox.setVisible(false);
			sessionStartedBox.setVisible(true);
			sessionTerminatedBox.setVisible(false);
			sessionErrorBox.setVisible(false);
			descriptionLabel.setVisible(false);
			passwordPaneEnabled.set(false);
		});
	}

	/**
	 * Show the error session pane.
	 * 
	 * @param text The session error message to decribe the error.
	 */
	public void showSessionErrorPane(String text) {
		Platform.runLater(() -> {
			errorLabel.setText(text);
			sessionStartingBox.setVisible(false);
			sessionStartedBox.setVisible(false);
			sessionTerminatedBox.setVisible(false);
			sessionErrorBox.setVisible(true);
			descriptionLabel.setVisible(false);
			passwordPaneEnabled.set(false);
		});
	}

	/**
	 * Show the session terminated pane.
	 * 
	 * @param text The session terminated message to decribe the connection
	 *             termination.
	 */
	public void showSessionTerminatedPane(String text) {
		Platform.runLater(() -> {
			terminatedLabel.setText(text);
			sessionStartingBox.setVisible(false);
			sessionStartedBox.setVisible(false);
			sessionTerminatedBox.setVisible(true);
			sessionErrorBox.setVisible(false);
			descriptionLabel.setVisible(false);
			passwordPaneEnabled.set(false);
		});
	}

}
