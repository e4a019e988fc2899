/*
 * Landing page of the utilities wizard, whose two FXML-injected buttons share one click handler
 * that dispatches on the event source. The multiprogrammer button loads that page's FXML with the
 * add-on's resource bundle, then posts the resulting controller on the inherited event broker
 * under WIZARD_LOAD_PAGE. The firmware-explorer button opens a workspace tool tab instead. The
 * remaining getters give the image, a localized title and description, no instructions, and the
 * inherited root as content.
 */
package com.pelviza.xstudio.app.view.wizards.utilities;

import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

/**
 * Controller class for the Utilities wizard.
 */
public class UtilitiesWizardController extends AbstractWizardPage{

	private static final String FXML_PAGE_MULTIPRORGAMMER = "/com/pelviza/xstudio/app/view/wizards/utilities/MultiProgrammerWizard.fxml";

	@FXML
	private Button multiProgrammerButton;
	@FXML
	private Button fwExplorerButton;

	/**
	 * Handle click action.
	 * @param event the action event, not {@code null}.
	 */
	@FXML
	protected void handleActionClicked(ActionEvent event) {
		// The cast assumes only Button controls are wired to this handler, and the comparisons
		// below match buttons by identity.
		Button btn = (Button) event.getSource();
		Object selectedObject = null;
		if (btn == multiProgrammerButton) {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PAGE_MULTIPRORGAMMER));
			// Setting the bundle before load() lets %key references in the FXML resolve to
			// localized text.
			loader.setResources(XStudioAddon.getBundle());
			try {
				loader.load();
				// The controller exists only after load() succeeds; on IOException the stack trace
				// is printed and nothing is posted.
				selectedObject = loader.getController();
				eventBroker.post("WIZARD_LOAD_PAGE", selectedObject);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (btn == fwExplorerButton) {
			WorkspaceManager.openToolTab(null, AppCapability.FIRMWARE_EXPLORER);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getImage()
	 */
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/utilities_dark.png");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getTitle()
	 */
	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.utilities.title");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getDescription()
	 */
	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.utilities.description");
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getInstructions()
	 */
	@Override
	public String getInstructions() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getContent()
	 */
	@Override
	public Node getContent() {
		return root;
	}

}
