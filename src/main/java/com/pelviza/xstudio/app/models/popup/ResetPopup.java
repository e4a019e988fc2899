package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ResetType;
import com.pelviza.xstudio.app.view.popup.PopupResetController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * Reset prompt. AUTO resets run a remaining-time task while shown, and MANUAL resets get a Cancel
 * button.
 */
public class ResetPopup extends TabPopup  {
	// Constants.
	private static final String FXML_RESET_DIALOG = "/com/pelviza/xstudio/app/view/popup/PopupResetLayout.fxml";

	// Variables.
	private ResetType resetType;

	private PopupResetController popupResetController;

	/**
	 * Constructor.
	 * 
	 * @param resetType Type of the reset (see {@link ResetType}).
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public ResetPopup(ResetType resetType, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);
		// Must be assigned before configurePopup, which chooses buttons and controller setup from
		// it.
		this.resetType = resetType;
		configurePopup();
	}

	/**
	 * Sets the reset timeout.
	 * 
	 * @param resetTimeout Reset timeout.
	 */
	public void setResetTimeout(int resetTimeout) {
		if (popupResetController != null)
			popupResetController.setResetTimeout(resetTimeout);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.popup.TabPopup#show()
	 */
	@Override
	public void show() {
		// For AUTO resets the remaining-time task starts before the popup is shown.
		if (popupResetController != null && resetType == ResetType.AUTO)
			popupResetController.startRemainingTimeTask();
		super.show();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.popup.TabPopup#showAndWait()
	 */
	@Override
	public TabPopupButtonType showAndWait() {
		// Starts the AUTO task before entering the nested event loop.
		if (popupResetController != null && resetType == ResetType.AUTO)
			popupResetController.startRemainingTimeTask();
		return super.showAndWait();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.popup.TabPopup#close()
	 */
	@Override
	public void close() {
		// Stopped for every reset type on close, including a close from the Escape key.
		if (popupResetController != null)
			popupResetController.stopRemainingTimeTask();
		super.close();
	}

	/**
	 * Configures the popup buttons and the reset controller.
	 */
	private void configurePopup() {
		// Set popup buttons (Cancel only for manual resets).
		List<TabPopupButtonType> buttons = new ArrayList<>();
		if (resetType == ResetType.MANUAL)
			buttons.add(TabPopupButtonType.CANCEL);
		// Any type other than MANUAL gets an empty list, leaving the popup without buttons.
		setButtons(buttons);

		setLightStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_RESET_DIALOG));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			popupResetController = loader.getController();
			popupResetController.setResetType(resetType);

			setPopupNode(popupNode);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
