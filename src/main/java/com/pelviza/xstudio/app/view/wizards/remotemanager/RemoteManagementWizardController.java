/*
 * Runs a wizard page with three buttons that share one click handler. The accounts button loads a
 * second FXML page and posts its controller on the inherited event broker as WIZARD_LOAD_PAGE. The
 * other two buttons turn a host from the resource bundle into an https URL and run the open-URL
 * command through Eclipse's command and handler services, which initialize caches.
 */
package com.pelviza.xstudio.app.view.wizards.remotemanager;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

public class RemoteManagementWizardController extends AbstractWizardPage {

	public static final String FXML_PAGE_ACCOUNTS = "/com/pelviza/xstudio/app/view/wizards/remotemanager/ManageAccountsWizard.fxml";
	
	private static final String COMMAND_OPEN_URL = "com.pelviza.xstudio.app.commands.openUrl";
	private static final String URL_PARAM = "com.pelviza.xstudio.app.commandParameters.url";
	
	// Variables.

	@FXML
	private Button accountsButton;
	
	@FXML
	private Button drmAccessButton;
	@FXML
	private Button iotSuiteAccessButton;
	
	private ECommandService commandService;
	private EHandlerService handlerService;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// The services come from the add-on's Eclipse context once per page; the URL branch of the
		// click handler depends on both being set here.
		commandService = (ECommandService) XStudioAddon.getEclipseContext().get(ECommandService.class);
		handlerService = (EHandlerService) XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}
	
	@FXML
	protected void handleActionClicked(ActionEvent e) {
		Button btn = (Button) e.getSource();
		
		String url = null;
		
		// Buttons are matched by reference against the injected fields, so a source that is none
		// of the three does nothing.
		if (btn == accountsButton) {
			// Load accounts page.
			FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PAGE_ACCOUNTS));
			// The bundle is set before load so the loaded FXML can resolve its localized keys.
			loader.setResources(XStudioAddon.getBundle());
			try {
				loader.load();
				// The controller, not the loaded node, is posted, so the listener receives the
				// next page object.
				eventBroker.post("WIZARD_LOAD_PAGE", loader.getController());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else if (btn == drmAccessButton || btn == iotSuiteAccessButton) {
			String host = null;
			if (btn == drmAccessButton)
				host = XStudioAddon.getBundle().getString("wizard.remote_manager.host");
			else if (btn == iotSuiteAccessButton)
				host = XStudioAddon.getBundle().getString("wizard.iot_suite.host");
			Map<String, Object> parameters = new HashMap<>();
			// The bundle's format pattern gets the chosen host as its only argument.
			parameters.put(URL_PARAM, String.format(XStudioAddon.getBundle().getString("general.url.https.format"), host));
			handlerService.executeHandler(commandService.createCommand(COMMAND_OPEN_URL, parameters));
		}
	}
	
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/remote_management_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.remote_management.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.remote_management.description");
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
