package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupSecureSessionController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * Popup that asks for a password to start a secure session with a remote device and then shows the
 * session state. OK and Close are custom buttons whose enabled state follows the session state.
 */
public class SecureSessionPopup extends TabPopup {
	private static final String FXML_SECURE_SESSION_POPUP = "/com/pelviza/xstudio/app/view/popup/PopupSecureSessionLayout.fxml";
	
	// Variables.
	private PopupSecureSessionController secureSessionPopupController;
	/**
	 * True while a session is being started. OK and Close are disabled while it holds.
	 */
	private BooleanProperty startingSessionProperty = new SimpleBooleanProperty(false);
	
	
	/**
	 * Constructor.
	 */
	public SecureSessionPopup(IPopupController controller) {
		// With no address, the title is formatted with an empty string as the address argument.
		this(controller, "");
	}

	/**
	 * Constructor.
	 */
	public SecureSessionPopup(IPopupController controller, String remoteDeviceAddress) {
		// CUSTOM makes the base class load no text or checkbox body; the body comes from the
		// layout loaded in configurePopup.
		super(TabPopupType.CUSTOM, controller);
		// The layout must be loaded before setRemoteDeviceAddress, which passes the address to its
		// controller.
		configurePopup();
		setRemoteDeviceAddress(remoteDeviceAddress);
	}

	private void configurePopup() {
		// The header close button stays disabled, so the popup is left only through OK or Close.
		setCloseEnabled(false);
		
		// Load layout.
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SECURE_SESSION_POPUP));
			loader.setResources(XStudioAddon.getBundle());
			Node node = loader.load();
			secureSessionPopupController = loader.getController();
			setPopupNode(node);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		
		// Create ok button.
		Button okButton = new Button(XStudioAddon.getBundle().getString("general.ok"));
		okButton.setMinWidth(65);
		okButton.setCursor(Cursor.HAND);
		okButton.setUserData(TabPopupButtonType.OK);
		// OK is disabled while a session is starting, while the password field is empty, or while
		// the password pane is not enabled.
		okButton.disableProperty().bind(startingSessionProperty
				.or(secureSessionPopupController.getPasswordTextField().textProperty().isEmpty())
				.or(secureSessionPopupController.passwordPaneEnabledProperty().not()));
		okButton.setOnAction(e -> resultProperty.set(TabPopupButtonType.OK));
		
		// Create close button.
		Button closeButton = new Button(XStudioAddon.getBundle().getString("general.close"));
		closeButton.setMinWidth(65);
		closeButton.setCursor(Cursor.HAND);
		closeButton.setUserData(TabPopupButtonType.CLOSE);
		closeButton.disableProperty().bind(startingSessionProperty);
		// The result is set before close(). The password pane is then shown again, so the next
		// showing starts at the password step.
		closeButton.setOnAction(e -> {
			resultProperty.set(TabPopupButtonType.CLOSE);
			close();
			secureSessionPopupController.showPasswordPane(true);
		});
		setCustomButtons(Arrays.asList(okButton, closeButton));
	}
	
	public void setPopupController(IPopupController popupController) {
		this.popupController = popupController;
	}
	
	public IPopupController getPopupController() {
		return popupController;
	}
	
	/**
	 * Sets the remote device address.
	 * 
	 * @param address Remote device address.
	 */
	public void setRemoteDeviceAddress(String address) {
		// The controller stays null when the layout fails to load. In that case only the title is
		// updated.
		if (secureSessionPopupController != null)
			secureSessionPopupController.setAddress(address);
		// The address is passed as the first format argument of the localized title pattern.
		setTitle(MessageFormat.format(XStudioAddon.getBundle().getString("secure_session.title"), address));
	}
	
	/**
	 * Returns the introduced password.
	 * 
	 * @return The introduced password.
	 */
	public String getPassword() {
		return secureSessionPopupController.getPassword();
	}
	
	/**
	 * Sets the status request password. This will ask the user for a password.
	 * 
	 * @param reset Flag passed to the controller when showing the password pane.
	 */
	public void setStatusRequestPassword(boolean reset) {
		// Clearing the starting flag enables Close again. OK is enabled again once a password is
		// entered.
		startingSessionProperty.set(false);
		secureSessionPopupController.showPasswordPane(reset);
	}
	
	/**
	 * Sets the status starting secure session action, displaying the introduced
	 * message.
	 * 
	 * @param message The message to display.
	 */
	public void setStatusStartingAction(String message) {
		// Disables both buttons until another status method clears the flag.
		startingSessionProperty.set(true);
		secureSessionPopupController.showStartingActionPane(message);
	}
	
	/**
	 * Sets the status secure session started, displaying the introduced message.
	 * 
	 * @param message The message to display.
	 */
	public void setStatusSessionStarted(String message) {
		startingSessionProperty.set(false);
		secureSessionPopupController.showSessionStartedPane(message);
	}

	/**
	 * Sets the status secure session error, displaying the introduced message.
	 * 
	 * @param error The error message to display.
	 */
	public void setStatusSessionError(String error) {
		startingSessionProperty.set(false);
		secureSessionPopupController.showSessionErrorPane(error);
	}
	
	/**
	 * Sets the status secure session terminated, displaying the introduced
	 * alert message.
	 * 
	 * @param alert The alert message to display.
	 */
	public void setStatusSessionTerminated(String alert) {
		startingSessionProperty.set(false);
		secureSessionPopupController.showSessionTerminatedPane(alert);
	}

	@Override
	public TabPopupButtonType showAndWait() {
		// Clears any password typed in a previous showing before the popup is displayed again.
		secureSessionPopupController.resetPassword();
		return super.showAndWait();
	}

	@Override
	public void show() {
		// Same reset as showAndWait, for the non-blocking path.
		secureSessionPopupController.resetPassword();
		super.show();
	}
	
}
