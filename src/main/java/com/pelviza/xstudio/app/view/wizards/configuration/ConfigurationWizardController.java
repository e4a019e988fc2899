/*
 * Configuration wizard landing page offering three buttons. Each click loads a sub-page from FXML
 * and restricts that page's device browser to devices having the matching capability. Choosing a
 * device opens its tab for that capability. The loaded page controller is posted on the event
 * broker for the wizard host to display. Image, title and description come from fixed resources,
 * and the page has no instructions.
 */
package com.pelviza.xstudio.app.view.wizards.configuration;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

public class ConfigurationWizardController extends AbstractWizardPage {

	// CONSTANTS.
	private static final String FXML_PAGE_SETTINGS = "/com/pelviza/xstudio/app/view/wizards/configuration/SettingsWizard.fxml";
	private static final String FXML_PAGE_FW_UPDATE = "/com/pelviza/xstudio/app/view/wizards/configuration/FirmwareUpdateWizard.fxml";
	private static final String FXML_PAGE_PROFILE_UPDATE = "/com/pelviza/xstudio/app/view/wizards/configuration/ProfileUpdateWizard.fxml";

	// VARIABLES.

	@FXML
	private Button settingsButton;

	@FXML
	private Button fwUpdateButton;

	@FXML
	private Button profilesButton;

	// METHODS.

	/**
	 * Executed when the user clicks on a button with an action.
	 */
	@FXML
	protected void handleActionClicked(ActionEvent event) {
		Button sourceButton = (Button)event.getSource();

		// Identity comparison picks the page resource; a source that is none of the three buttons
		// returns before anything is loaded.
		String fxmlResource = null;
		if (sourceButton == settingsButton) {
			fxmlResource = FXML_PAGE_SETTINGS;
		} else if (sourceButton == fwUpdateButton) {
			fxmlResource = FXML_PAGE_FW_UPDATE;
		} else if (sourceButton == profilesButton) {
			fxmlResource = FXML_PAGE_PROFILE_UPDATE;
		} else {
			return;
		}

		// Display the wizard page.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlResource));
		// The resource bundle is set before load so localized keys in the FXML resolve during
		// loading.
		loader.setResources(XStudioAddon.getBundle());

		try {
			loader.load();

			// The same button dispatch runs again to pick the capability. The generic
			// getController call infers SelectDeviceController, so a page controller of another
			// type throws ClassCastException at these assignments.
			ArrayList<AppCapability> capabilities = null;
			SelectDeviceController controller = null;

			if (sourceButton == settingsButton) {
				controller = loader.getController();
				capabilities = new ArrayList<>(Collections.singletonList(AppCapability.SETTINGS));
			} else if (sourceButton == fwUpdateButton) {
				controller = loader.getController();
				capabilities = new ArrayList<>(Collections.singletonList(AppCapability.FIRMWARE_UPDATE));
			} else if (sourceButton == profilesButton) {
				controller = loader.getController();
				capabilities = new ArrayList<>(Collections.singletonList(AppCapability.PROFILES));
			}

			if (capabilities != null && controller != null) {
				// An effectively final copy is needed for the lambdas to capture; here it always
				// holds one capability, e.g. FIRMWARE_UPDATE for the firmware button.
				final ArrayList<AppCapability> finalCaps = new ArrayList<>(capabilities);

				// Configure the selection mode of the device browser.
				controller.setSelectionType(new CapabilitiesConditionalExecutor<>(finalCaps,
						device -> device != null && finalCaps.stream().anyMatch(cap -> device.isAppCapable(cap)),
				device -> {
					// Open the tab of the first capability supported by the device.
					AppCapability capToExecute = finalCaps.stream()
							.filter(cap -> device.isAppCapable(cap))
							.findFirst()
							.orElse(null);
					// The result is null when the device supports none of the listed capabilities.
					// For the firmware page with a capable device, this opens the device tab for
					// FIRMWARE_UPDATE with false.
					if (capToExecute != null)
						WorkspaceManager.openDeviceTab(device, capToExecute, false);
				}));
			}

			// post delivers asynchronously, and it happens even if the selection type was not
			// configured.
			eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());

		} catch (IOException e) {
			// A load failure only prints the stack trace, so no page is posted.
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getImage()
	 */
	@Override
	public Image getImage() {
		// The image comes from a fixed graphics path.
		return ImagesBundle.getImage("resources/graphics/etool128/configuration_dark.png");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getTitle()
	 */
	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.configuration.title");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getDescription()
	 */
	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.configuration.description");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getInstructions()
	 */
	@Override
	public String getInstructions() {
		// Null means this page provides no instructions text.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getContent()
	 */
	@Override
	public Node getContent() {
		return root;
	}
}
