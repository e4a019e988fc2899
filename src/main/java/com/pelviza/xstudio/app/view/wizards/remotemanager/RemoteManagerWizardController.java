/*
 * Serves as a wizard page that shows a fixed image, a localized title and description, and no
 * instructions, and reacts to two FXML buttons. Pressing the accounts button loads another FXML
 * page with the add-on's resource bundle and posts its controller to the event broker under
 * WIZARD_LOAD_PAGE. Pressing the access button runs an Eclipse command through the command and
 * handler services that initialize fetches, so initialize must run before any click.
 */
package com.pelviza.xstudio.app.view.wizards.remotemanager;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

public class RemoteManagerWizardController extends AbstractWizardPage {
	
	// Constants.
	public static final String FXML_PAGE_ACCOUNTS = "/com/pelviza/xstudio/app/view/wizards/remotemanager/ManageAccountsWizard.fxml";
	
	private static final String COMMAND_DRM = "com.pelviza.xstudio.app.commands.remoteManager";
	
	@FXML private Button accountsButton;
	@FXML private Button accessButton;
	
	private ECommandService commandService;
	private EHandlerService handlerService;
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#initialize()
	 */
	@Override
	@FXML
	public void initialize() {
		super.initialize();

        commandService = XStudioAddon.getEclipseContext().get(ECommandService.class);
        handlerService = XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.wizards.AbstractWizardPage#getImage()
	 */
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/remote_manager_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.remote_manager.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.remote_manager.description");
	}

	@Override
	public String getInstructions() {
		return null;
	}

	@Override
	public Node getContent() {
		return root;
	}

	@FXML
	protected void handleActionClicked(ActionEvent event) {
		AbstractWizardPage nextPage = null;
		// One handler serves both buttons; it tells them apart by identity against the injected
		// fields, and an event from any other button does nothing.
		Button button = (Button)event.getSource();
		if (button == accountsButton) {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PAGE_ACCOUNTS));
			loader.setResources(XStudioAddon.getBundle());
			try {
				loader.load();
				nextPage = loader.getController();
				eventBroker.post("WIZARD_LOAD_PAGE", nextPage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (button == accessButton) {
			// Passing null as the parameter map creates the command with no parameters.
			ParameterizedCommand command = commandService.createCommand(COMMAND_DRM, null);
            handlerService.executeHandler(command);
		}
	}
}
