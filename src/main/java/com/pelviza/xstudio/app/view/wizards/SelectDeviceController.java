/*
 * Base for wizard pages whose root is an AnchorPane hosting the shared device browser view.
 * initialize first runs the parent setup (event broker, width binding), then attaches that view.
 * setSelectionType forwards to the device view controller that was stored while attaching, so it
 * only has effect after attachment.
 */
package com.pelviza.xstudio.app.view.wizards;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.devices.DeviceViewController;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public abstract class SelectDeviceController extends AbstractWizardPage {

	// VARIABLES.
	private DeviceViewController controller;

	// METHODS.

	@FXML
	@Override
	public void initialize() {
		super.initialize();

		// Add children views.
		addDeviceView();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getContent()
	 */
	@Override
	public Node getContent() {
		return this.root;
	}

	/**
	 * Adds the device browser view to the content.
	 */
	public void addDeviceView() {
		Node deviceView = XStudioAddon.getDeviceView();

		// The view is shared, so if it is already a child of this root nothing is re-added, and
		// returning here also skips storing controller.
		if (((AnchorPane) root).getChildren().contains(deviceView))
			return;

		controller = XStudioAddon.getDeviceViewController();
		XStudioAddon.showDeviceBrowserElements(true);

		((AnchorPane) root).getChildren().add(deviceView);
		// Anchors of 10 on all four sides stretch the view to fill root with a 10-pixel margin.
		AnchorPane.setTopAnchor(deviceView, 10.0);
		AnchorPane.setRightAnchor(deviceView, 10.0);
		AnchorPane.setBottomAnchor(deviceView, 10.0);
		AnchorPane.setLeftAnchor(deviceView, 10.0);
	}

	/**
	 * Sets the selection type for device browser view.
	 *
	 * @param selectionType The selection type.
	 */
	public void setSelectionType(CapabilitiesConditionalExecutor<DigiDevice> selectionType) {
		// Before addDeviceView has stored a controller, the selection type is ignored.
		if (controller == null)
			return;
		controller.setSelectionType(selectionType);
	}

}
