/*
 * Shows a wizard page that points the user to an IDE download rather than a device choice. It
 * extends AbstractWizardPage directly and reads its title and description from the addon bundle.
 * It opens a fixed web page when its download handler runs.
 */
package com.pelviza.xstudio.app.view.wizards.development;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.handler.OpenUrlHandler;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.Image;

public class PyCharmWizardController extends AbstractWizardPage {

	private static final String PYCHARM_URL = "https://www.jetbrains.com/pycharm/download";

	public PyCharmWizardController() {}

	@FXML
	private void handleDownloadClick() {
		OpenUrlHandler.openUrl(PYCHARM_URL);
	}

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/pycharm_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.development.python.pycharm.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.development.python.pycharm.description");
	}

	/**
	 * Unlike the other getters, this one reads no bundle key, so callers receive null instead of
	 * instruction text.
	 */
	@Override
	public String getInstructions() {
		return null;
	}

	/**
	 * The root field is inherited from AbstractWizardPage, and the page returns that node as its
	 * content.
	 */
	@Override
	public Node getContent() {
		return root;
	}
}
