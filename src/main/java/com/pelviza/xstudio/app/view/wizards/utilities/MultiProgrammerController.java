/*
 * Wizard page that offers the multiprogrammer download. A click handler wired from FXML opens a
 * fixed web address. The overridden getters supply the page image, a localized title and
 * description, no instructions, and the inherited root node as content.
 */
package com.pelviza.xstudio.app.view.wizards.utilities;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.handler.OpenUrlHandler;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.Image;

/** 
 * Controller class for the Multiprogrammer wizard page.
 */
public class MultiProgrammerController extends AbstractWizardPage {

	private static final String MULTIPROGRAMMER_URL = "https://www.vendor.example/multiprogrammer";
	
	/**
	 * Handle download click.
	 */
	@FXML
	private void handleDownloadClick() {
        // Bound from the page's FXML through @FXML, and opens the constant address via the shared
        // URL handler.
        OpenUrlHandler.openUrl(MULTIPROGRAMMER_URL);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getImage()
	 */
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/flash_dark.png");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getTitle()
	 */
	@Override
	public String getTitle() {
		// The title and description keys must exist in the add-on's resource bundle, or getString
		// throws MissingResourceException.
		return XStudioAddon.getBundle().getString("wizard.development.multiprogrammer.title");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getDescription()
	 */
	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.development.multiprogrammer.description");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getInstructions()
	 */
	@Override
	public String getInstructions() {
		// No instructions text is supplied for this page.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getContent()
	 */
	@Override
	public Node getContent() {
		// The content is the inherited root node, which this class does not set itself.
		return root;
	}

}
