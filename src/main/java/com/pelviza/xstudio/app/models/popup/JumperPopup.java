package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupJumperController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * OK/Cancel popup whose content is handled by PopupJumperController, configured with the two
 * constructor flags.
 */
public class JumperPopup extends TabPopup  {
	// Constants.
	private static final String FXML_JUMPER_DIALOG = "/com/pelviza/xstudio/app/view/popup/PopupJumperLayout.fxml";

	// Variables.
	private PopupJumperController popupJumperController;

	/**
	 * Constructor.
	 * 
	 * @param firstOption First option passed to the jumper controller type.
	 * @param secondOption Second option passed to the jumper controller type.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public JumperPopup(boolean firstOption, boolean secondOption, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);
		configurePopup(firstOption, secondOption);
	}

	/**
	 * Configures the Jumper Popup buttons and its controller.
	 * 
	 * @param firstOption First option passed to the jumper controller type.
	 * @param secondOption Second option passed to the jumper controller type.
	 */
	private void configurePopup(boolean firstOption, boolean secondOption) {
		// Set popup buttons (Cancel + Ok).
		List<TabPopupButtonType> buttons = new ArrayList<>();
		buttons.add(TabPopupButtonType.OK);
		buttons.add(TabPopupButtonType.CANCEL);
		// Buttons are set before the content loads, so they exist even if loading fails.
		setButtons(buttons);

		setLightStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_JUMPER_DIALOG));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			popupJumperController = loader.getController();
			popupJumperController.setType(firstOption, secondOption);

			setPopupNode(popupNode);
		} catch (IOException e) {
			// A load failure is only logged. No popup node is set and popupJumperController stays
			// null.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
