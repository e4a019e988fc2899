/*
 * Supplies the spectrum wizard page with its picture and localized title, description and
 * instructions, and adds nothing else to SelectDeviceController, which it extends. Each text is
 * looked up in the add-on's resource bundle on every call, under a wizard.diagnostics.spectrum
 * key.
 */
package com.pelviza.xstudio.app.view.wizards.diagnostics;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.SelectDeviceController;

import javafx.scene.image.Image;

public class SpectrumAnalyzerWizardController extends SelectDeviceController {

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/spectrum_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.diagnostics.spectrum.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.diagnostics.spectrum.description");
	}

	@Override
	public String getInstructions() {
		return XStudioAddon.getBundle().getString("wizard.diagnostics.spectrum.instructions");
	}
}
