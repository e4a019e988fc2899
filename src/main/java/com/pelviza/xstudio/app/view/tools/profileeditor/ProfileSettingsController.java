/*
 * Embeds the shared XBee settings view in this tab and relays profile data, the tab controller and
 * the validation listener to that view's controller. initialize loads the settings FXML with the
 * addon's resource bundle and a new nested controller, then adds the loaded root to this pane.
 * Loading a profile parses its AT settings against the profile's firmware and hands them to the
 * nested controller. getSelectedSettings and getResetFactoryDefaults read the edited values back.
 * The null checks cover calls made before initialize has created the nested controller.
 */
package com.pelviza.xstudio.app.view.tools.profileeditor;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.device.settings.XBeeSettingsController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;

/**
 * This class represents the Profile Generation tool tab controller for the
 * basic settings section.
 */
public class ProfileSettingsController extends AbstractProfileController {

	// Constants.
	private static final String FXML_SETTINGS = "/com/pelviza/xstudio/app/view/device/settings/XBeeSettings.fxml";

	// Variables.
	@FXML
	private AnchorPane root;

	@FXML
	private CheckBox resetFactoryCheck;
	
	private XBeeSettingsController settingsController;

	/**
	 * Constructor.
	 */
	public ProfileSettingsController() {
	}

	/**
	 * Initializes the controller class.
	 * This method is automatically called after the FXML file has been loaded.
	 */
	@FXML
	private void initialize() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SETTINGS));
		loader.setResources(XStudioAddon.getBundle());
		Node settingsRoot = null;
		try {
			// The controller is assigned before load so the FXML binds to this instance; because
			// of that order, the field is already set even if load then throws.
			settingsController = new XBeeSettingsController();
			loader.setController(settingsController);
			settingsRoot = loader.load();
			// Display settings root.
			root.getChildren().add(settingsRoot);
	        // Zero anchors on all four edges stretch the embedded view to fill the pane.
	        AnchorPane.setTopAnchor(settingsRoot, 0.0);
	        AnchorPane.setRightAnchor(settingsRoot, 0.0);
	        AnchorPane.setBottomAnchor(settingsRoot, 0.0);
	        AnchorPane.setLeftAnchor(settingsRoot, 0.0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Uses the inherited changeListener so that toggling the checkbox is reported like other
		// edits.
		resetFactoryCheck.selectedProperty().addListener(changeListener);
	}

	@Override
	public void setTabController(TabController tabController) {
		super.setTabController(tabController);
		if (settingsController != null)
			settingsController.setTabController(tabController);
	}

	@Override
	public void setValidationListener(IValidationListener listener) {
		super.setValidationListener(listener);
		if (settingsController != null)
			settingsController.setValidationListener(listener);
	}

	@Override
	protected void internalLoad(XBeeProfile profile) {
		try {
			XBeeFirmware fw = profile.getXBeeFirmware();
			// Passes false for the reset flag; the checkbox is set from the profile on its own
			// below. That still happens when parsing fails and the settings are left unchanged.
			setXBeeFirmware(fw, XBeeProfile.getATSettingsFromProfile(profile, fw), false);
		} catch (ParsingException e) {
			e.printStackTrace();
		}
		
		resetFactoryCheck.setSelected(profile.shouldResetSettings());
	}

	@Override
	protected void resetControl() {
		if (settingsController != null)
			settingsController.resetControl();
		
		resetFactoryCheck.setSelected(false);
	}

	@Override
	public String getValidationError() {
		return null;
	}
	
	public void setXBeeFirmware(XBeeFirmware fw, List<AbstractXBeeSetting> settings, boolean resetFactory) {
		if (settingsController != null)
			settingsController.setForProfile(fw, settings, resetFactory);
	}
	
	public List<AbstractXBeeSetting> getSelectedSettings() {
		// Null until initialize has created the nested controller.
		return settingsController != null ? settingsController.getSelectedSettings() : null;
	}
	
	public boolean getResetFactoryDefaults() {
		return resetFactoryCheck.isSelected();
	}
}
