package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.popup.PopupRangeTestPayloadController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * OK/Cancel popup for editing a range test payload, starting from a given default.
 */
public class RangeTestPayloadPopup extends TabPopup  {
	// Constants.
	private static final String FXML_RANGE_TEST_PAYLOAD_DIALOG = "/com/pelviza/xstudio/app/view/popup/PopupRangeTestPayloadLayout.fxml";

	// Variables.
	private PopupRangeTestPayloadController popupRangeTestPayloadController;

	/**
	 * Constructor.
	 * 
	 * @param payload byte array containing a default payload.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public RangeTestPayloadPopup(byte[] payload, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);
		configurePopup(payload);
	}

	/**
	 * Provides the user set payload.
	 * 
	 * @return byte array with the user set payload.
	 */
	public byte[] getPayload() {
		// When the layout failed to load, a zero-length array is returned instead of null.
		return popupRangeTestPayloadController != null ? popupRangeTestPayloadController.getPayload() : "".getBytes();
	}
	
	/**
	 * Configures the popup buttons and the payload controller.
	 * 
	 * @param payload byte array containing a default payload.
	 */
	private void configurePopup(byte[] payload) {
		// Set popup buttons (Cancel + Ok).
		List<TabPopupButtonType> buttons = new ArrayList<>();
		buttons.add(TabPopupButtonType.OK);
		buttons.add(TabPopupButtonType.CANCEL);
		setButtons(buttons);

		setLightStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_RANGE_TEST_PAYLOAD_DIALOG));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			popupRangeTestPayloadController = loader.getController();
			popupRangeTestPayloadController.setPayload(payload);
			// setButtons runs earlier so that the OK button already exists when it is fetched
			// here.
			popupRangeTestPayloadController.setOkButton(getButton(TabPopupButtonType.OK));

			setPopupNode(popupNode);
		} catch (IOException e) {
			// A load failure is only logged. No popup node is set and the controller stays null.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
