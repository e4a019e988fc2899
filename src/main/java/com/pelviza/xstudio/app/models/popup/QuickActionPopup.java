package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.view.device.dashboard.DeviceDashboardController;
import com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController;
import com.pelviza.xstudio.app.view.popup.PopupQuickActionController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * Popup hosting a quick action's own controller, in quick-action style, with no setButtons call.
 */
public class QuickActionPopup extends TabPopup  {
	// Constants.
	private static final String FXML_QUICK_ACTION = "/com/pelviza/xstudio/app/view/popup/PopupQuickAction.fxml";

	// Variables.
	private QuickAction quickAction;
	private DigiDevice device;

	private PopupQuickActionController popupQuickActionController;

	/**
	 * Constructor.
	 * 
	 * @param quickAction Quick action to be performed.
	 * @param device The device used in the popup.
	 * @param controller Popup controller to set the view reference to control its visibility.
	 */
	public QuickActionPopup(QuickAction quickAction, DigiDevice device, IPopupController controller) {
		super(TabPopupType.CUSTOM, controller);
		// Must be assigned before configurePopup, which passes both values to the loaded
		// controller.
		this.quickAction = quickAction;
		this.device = device;
		configurePopup();
	}

	/**
	 * Gets the dynamic QuickAction controller.
	 * 
	 * @return The dynamic QuickAction controller.
	 */
	public AbstractQuickActionController getQuickActionController() {
		// Null when the layout failed to load or when the inner quick action controller is absent.
		return popupQuickActionController != null ? popupQuickActionController.getQuickActionController() : null;
	}

	/**
	 * Sets the dashboard controller instance.
	 * 
	 * @param dashboardController The dashboard controller instance.
	 */
	public void setDashboardController(DeviceDashboardController dashboardController) {
		// Ignored when either controller is missing.
		if (popupQuickActionController != null && popupQuickActionController.getQuickActionController() != null)
			popupQuickActionController.getQuickActionController().setDashboardController(dashboardController);
	}

	/**
	 * Configures the Quick Action popup parameters and its controller.
	 */
	private void configurePopup() {
		setQuickActionStyle(true);

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_QUICK_ACTION));
			loader.setResources(XStudioAddon.getBundle());
			Node popupNode = loader.load();
			popupQuickActionController = loader.getController();
			popupQuickActionController.setQuickAction(quickAction);
			popupQuickActionController.setDevice(device);
			popupQuickActionController.setPopupController(popupController);
			// The controller receives both the host popupController and this popup.
			popupQuickActionController.setQuickActionPopup(this);

			setPopupNode(popupNode);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
