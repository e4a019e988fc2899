package com.pelviza.xstudio.app.parts;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.MainLayoutController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The part content comes from an FXML layout placed in the center of the part's BorderPane.
 */
public class MainPart {

	// Constants.

	// The main view layout FXML file path.
	private static final String FXML_MAIN_LAYOUT = "/com/pelviza/xstudio/app/view/MainLayout.fxml"; //$NON-NLS-1$

	/**
	 * Creates the content of the part. This method is executed after setting up the part.
	 * 
	 * @param parent The part layout.
	 * @param context The part context.
	 */
	@PostConstruct
	void init(BorderPane parent, IEclipseContext context) {
		FXMLLoader mainViewFxmlLoader = new FXMLLoader(getClass().getResource(FXML_MAIN_LAYOUT));
		// Must be set before load, otherwise resource keys used in the FXML cannot be resolved.
		mainViewFxmlLoader.setResources(XStudioAddon.getBundle());

		try {
			// Load the root layout from the FXML file.
			parent.setCenter((Node) mainViewFxmlLoader.load());

			// Get the controller.
			MainLayoutController controller = mainViewFxmlLoader.getController();

			// Configure the injection services.
			controller.configureServices(context);
		} catch (IOException e) {
			// On failure the error is only logged. The part stays empty and the controller
			// services are never configured.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
