/*
 * Loads the network-visualization wizard page when its button is clicked and hands it to the
 * wizard. The click handler resolves the FXML resource and loads it with the add-on resource
 * bundle. It then sets up the new page's controller to accept only devices with the network
 * topology capability, and to open such a device in a tab. Finally it posts that controller to the
 * wizard through the event broker. The remaining overrides supply this page's icon, title,
 * description, no instructions, and its root node.
 */
package com.pelviza.xstudio.app.view.wizards.network;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

public class NetworkWizardController extends AbstractWizardPage {
	
// CONSTANTS ++++++++++++++++++++++++++++++
	
	private static final String FXML_PAGE_VISUALIZE = "/com/pelviza/xstudio/app/view/wizards/network/VisualizeNetwork.fxml";

// VARIABLES -------------------------------
	
	@FXML
	private Button visualizeButton;

// METHODS ---------------------------------
	
	@FXML
	protected void handleActionClicked(ActionEvent event) {
		// Retrieve the action button.
		Button btn = (Button) event.getSource();
		
		// Determine the target page.
		String targetPage = null;
		// Only the visualize button maps to a page; a click from any other source leaves
		// targetPage null and the handler does nothing.
		if (btn == visualizeButton)
			targetPage = FXML_PAGE_VISUALIZE;

		// Obtain the target page.
		if (targetPage != null) {
			// Initialize the FXML loader.
			FXMLLoader loader = new FXMLLoader(getClass().getResource(targetPage));
			// The bundle must be set before load() so that resource keys referenced in the FXML
			// resolve against the add-on's strings.
			loader.setResources(XStudioAddon.getBundle());
			
			try {
				// Load the target page FXML file.
				loader.load();
				
				// Check the selection type (this only applies to the Visualize Network page).
				if (btn == visualizeButton) {
					// getController() only returns the page's controller after load() has created
					// it, so this has to come after the load.
					VisualizeNetworkController controller = loader.<VisualizeNetworkController>getController();
					
					// Define the required capabilities (Network Topology application is required).
					List<AppCapability> requiredCapabilities = new ArrayList<AppCapability>(Collections.singletonList(AppCapability.NETWORK_TOPOLOGY));
		
					// The first lambda accepts a device only if it is non-null and supports at
					// least one required capability. The second opens a device tab using the first
					// capability the device supports. With NETWORK_TOPOLOGY as the only entry,
					// capToUse is either that capability or null.
					controller.setSelectionType(new CapabilitiesConditionalExecutor<>(requiredCapabilities,
							device -> device != null && requiredCapabilities.stream().anyMatch(device::isAppCapable),
							device -> {
								AppCapability capToUse = requiredCapabilities.stream()
										.filter(device::isAppCapable)
										.findFirst().orElse(null);
								if (capToUse != null)
									WorkspaceManager.openDeviceTab(device, capToUse, false);
							}));
				}
				
				// Send event to load the target page in the wizard.
				eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());
			} catch (IOException e) {
				// If loading fails, only the stack trace is printed and no WIZARD_LOAD_PAGE event
				// is posted, so the wizard stays on this page.
				e.printStackTrace();
			}
			return;
		}
	}

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/network_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.network.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.network.description");
	}

	@Override
	public String getInstructions() {
		return null;
	}

	@Override
	public Node getContent() {
		return root;
	}
}
