/*
 * Describes the profile-update wizard page. getImage loads a fixed icon through ImagesBundle, and
 * the title, description and instructions getters each read a key under
 * wizard.configuration.profiles from the addon's resource bundle. All other page behaviour is
 * inherited from SelectDeviceController.
 */
package com.pelviza.xstudio.app.view.wizards.configuration;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import javafx.scene.image.Image;

public class ProfileUpdateWizardController extends SelectDeviceController {

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/profiles_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.configuration.profiles.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.configuration.profiles.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.configuration.profiles.instructions");
	}
}
