/*
 * Describes the file-system wizard page. getImage loads a fixed icon through ImagesBundle, and the
 * title, description and instructions getters each read a key under wizard.development.fs from the
 * addon's resource bundle. All other page behaviour is inherited from SelectDeviceController.
 */
package com.pelviza.xstudio.app.view.wizards.development;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import javafx.scene.image.Image;

public class FileSystemController extends SelectDeviceController {

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/filesystem_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.development.fs.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.development.fs.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.development.fs.instructions");
	}
}
