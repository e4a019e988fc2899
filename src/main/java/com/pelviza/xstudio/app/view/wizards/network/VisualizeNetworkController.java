/*
 * Supplies the network visualization wizard page with its picture and localized title, description
 * and instructions, and adds nothing else to SelectDeviceController, which it extends. Each text
 * is looked up in the add-on's resource bundle on every call, under a wizard.network.visualize
 * key.
 */
package com.pelviza.xstudio.app.view.wizards.network;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import javafx.scene.image.Image;

public class VisualizeNetworkController extends SelectDeviceController {

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/snapshot_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.network.visualize.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.network.visualize.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.network.visualize.instructions");
	}
}
