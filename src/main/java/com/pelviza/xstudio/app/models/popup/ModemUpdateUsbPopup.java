package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupModemUpdateUsbController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * OK/Cancel popup that displays the modem USB update text, with or without an introduction.
 */
public class ModemUpdateUsbPopup extends TabPopup  {
	// Constants.
	private static final String FXML_RESET_DIALOG = "/com/pelviza/xstudio/app/view/popup/PopupModemUsbUpdateLayout.fxml";

	// Variables.
	private PopupModemUpdateUsbController popupController;

	/**
	 * Constructor.
	 * 
	 * @param intro True to show the introduction text before the modem USB text.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public ModemUpdateUsbPopup(boolean intro, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);

		String modemUsbText = XStudioAddon.getBundle().getString("fwupdate.modem_usb_text");
		String modemUsbIntro = XStudioAddon.getBundle().getString("fwupdate.modem_usb_intro");
		// The intro template gets the USB text as its first format argument, so the intro variant
		// contains both.
		modemUsbIntro = MessageFormat.format(modemUsbIntro, modemUsbText);

		configurePopup(intro ? modemUsbIntro : modemUsbText);
	}

	/**
	 * Configures the popup buttons and the text to display.
	 * 
	 * @param text Text to display in the popup.
	 */
	private void configurePopup(String text) {
		// Set popup buttons (Cancel + Ok).
		List<TabPopupButtonType> buttons = new ArrayList<>();
		buttons.add(TabPopupButtonType.OK);
		buttons.add(TabPopupButtonType.CANCEL);
		// Buttons are set before the content loads, so they exist even if loading fails.
		setButtons(buttons);

		setLightStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_RESET_DIALOG));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			popupController = loader.getController();
			popupController.setText(text);

			setPopupNode(popupNode);
		} catch (IOException e) {
			// A load failure is only logged. No popup node is set and popupController stays null.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
