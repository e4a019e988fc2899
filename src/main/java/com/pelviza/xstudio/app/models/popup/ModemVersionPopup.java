package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupModemVersionController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * A popup shown to select modem firmware version.
 */
public class ModemVersionPopup extends TabPopup  {
	// Constants.
	private static final String FXML_MODEM_VERSION = "/com/pelviza/xstudio/app/view/popup/PopupModemVersionLayout.fxml";

	// Variables.
	private PopupModemVersionController pController;

	/**
	 * Constructor.
	 * @param firmware XBeeFirmware instance.
	 * @param device Local XBeeDevice instance.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public ModemVersionPopup(XBeeFirmware firmware, XBeeDevice device, IPopupController controller) {
		// All setup runs in the constructor. A load failure is only logged, and pController then
		// stays null.
		super(TabPopupType.CUSTOM, controller);

		// Set popup buttons (OK + Abort).
		List<TabPopupButtonType> buttons = new ArrayList<>();
		buttons.add(TabPopupButtonType.OK);
		buttons.add(TabPopupButtonType.ABORT);
		// This popup offers Abort rather than Cancel next to OK.
		setButtons(buttons);

		setLightStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_MODEM_VERSION));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			pController = loader.getController();
			// The controller receives the firmware and device before its node is attached to the
			// popup.
			pController.configure(firmware, device);

			setPopupNode(popupNode);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	/**
	 * Provides the user selection.
	 * 
	 * @return Selected modem version.
	 */
	public String getSelectedModemVersion() {
		// Returns null when the layout failed to load.
		return pController != null ? pController.getSelectedModemVersion() : null;
	}
}
