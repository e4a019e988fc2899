package com.pelviza.xstudio.app;

import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.SecureSessionPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * This class implements the required actions and logic to know if a remote 
 * module needs a password for the secure session, notify to the user if the
 * secure session started or failed and keeping track of pending actions.
 * 
 */
public class SecureSessionListener implements ISecureSessionListener {

	// Variables for popup management.
	private Map<XBee64BitAddress, SecureSessionPopup> popups = new HashMap<>();

	private IPopupController localPopupController;

	/**
	 * Delay in milliseconds before a started-session popup closes itself (3 s).
	 */
	private final static int CLOSE_TIMER = 3000;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#getPassword(com.pelviza.xbee.models.XBee64BitAddress, java.lang.String)
	 */
	@Override
	public String getPassword(XBee64BitAddress xbee64BitAddress, String error) {
		// Get the related popup.
		final SecureSessionPopup popup = getPopup(xbee64BitAddress);
		// Clean the password from a previous dialog.
		popup.resultProperty().set(null);
		// If there is a new Dialog, it means there is an error for the password, show it.
		if (error != null)
			popup.setStatusSessionError(error);
		// In any case, show the dialog again to asking for the password.
		popup.setStatusRequestPassword(error == null);
		if (!popup.isShown())
			popup.show();
		// Wait for the password result.
		synchronized (popup) {
			try {
				// Blocks the caller until the popup result changes, so this must not run on the
				// JavaFX thread that shows the popup. A result given already, or an interrupt,
				// returns at once. Any result other than OK yields null.
				while (popup.resultProperty().get() == null)
					popup.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Return the correct password according to the result.
		return popup.resultProperty().get() == TabPopupButtonType.OK ? 
				popup.getPassword() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#startAction(com.pelviza.xbee.models.XBee64BitAddress, java.lang.String)
	 */
	@Override
	public void startAction(XBee64BitAddress xbee64BitAddress, String action) {
		getPopup(xbee64BitAddress).setStatusStartingAction(action);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#secureSessionError(com.pelviza.xbee.models.XBee64BitAddress, java.lang.String)
	 */
	@Override
	public void secureSessionError(XBee64BitAddress xbee64BitAddress, String error) {
		SecureSessionPopup popup = getPopup(xbee64BitAddress);
		popup.setStatusSessionError(error);
		if (!popup.isShown())
			popup.show();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#secureSessionStarted(com.pelviza.xbee.models.XBee64BitAddress, java.lang.String)
	 */
	@Override
	public void secureSessionStarted(XBee64BitAddress xbee64BitAddress, String xbee16BitAddress) {
		final SecureSessionPopup secureSessionPopup = getPopup(xbee64BitAddress);
		secureSessionPopup.setStatusSessionStarted(xbee16BitAddress);
		// Only a visible popup is auto-closed. The daemon timer does not hold the JVM open, and
		// the close runs on the JavaFX thread.
		if (secureSessionPopup.isShown()) {
			// Close the popup automatically after some time.
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					Platform.runLater(() -> secureSessionPopup.close());
				}
			}, CLOSE_TIMER);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#secureSessionTerminated(com.pelviza.xbee.models.XBee64BitAddress, java.lang.String)
	 */
	@Override
	public void secureSessionTerminated(XBee64BitAddress xbee64BitAddress, String reason) {
		getPopup(xbee64BitAddress).setStatusSessionTerminated(reason);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#setRemotePopupController(com.pelviza.xbee.models.XBee64BitAddress, com.pelviza.xstudio.app.models.popup.IPopupController)
	 */
	public void setRemotePopupController(XBee64BitAddress xbee64BitAddress, IPopupController remotePopupController) {
		SecureSessionPopup popup = getPopup(xbee64BitAddress);
		// A visible popup is closed before switching controller, so it is not left shown under the
		// old one.
		if (popup.isShown())
			popup.close();
		popup.setPopupController(remotePopupController);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.ISecureSessionListener#setLocalPopupController(com.pelviza.xstudio.app.models.popup.IPopupController)
	 */
	public void setLocalPopupController(IPopupController localPopupController) {
		for (SecureSessionPopup popup : popups.values()) {
			// Only visible popups on the previous local controller are closed, but every popup
			// moves to the new one.
			if (popup.getPopupController() != null && 
					popup.getPopupController().equals(this.localPopupController) &&
					popup.isShown())
				popup.close();
			popup.setPopupController(localPopupController);
		}
		// Kept for popups created later.
		this.localPopupController = localPopupController;
	}

	/**
	 * Returns the popup for the given remote module.
	 * 
	 * @param xbee64BitAddress Module address.
	 * 
	 * @return The popup for the given module.
	 */
	private SecureSessionPopup getPopup(final XBee64BitAddress xbee64BitAddress) {
		if (popups.get(xbee64BitAddress) == null) {
			// One popup per 64-bit address, created lazily with the current local controller and
			// reused for every later event from that module.
			SecureSessionPopup ssPopup = new SecureSessionPopup(localPopupController, 
					xbee64BitAddress.toString());
			// Wakes threads waiting in getPassword. It fires only on a value change, which is why
			// getPassword resets the result to null before showing, so a repeated OK still
			// notifies.
			ssPopup.resultProperty().addListener((observable, oldValue, newValue) -> {
				synchronized (ssPopup) {
					ssPopup.notifyAll();				
				}
			});
			popups.put(xbee64BitAddress, ssPopup);
		}
		return popups.get(xbee64BitAddress);
	}

}
