/*
 * Opens the About window as a modal dialog when the command runs. It loads the About FXML layout
 * with the add-on resource bundle, puts the loaded BorderPane in a fixed-size decorated stage
 * titled from two bundle keys, and shows it; a load failure is logged and no window appears.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.eclipse.e4.core.di.annotations.Execute;

public class AboutHandler {
	
	private static final String FXML_ABOUT = "/com/pelviza/xstudio/app/view/About.fxml";
	
	@Execute
	public void execute() {
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource(FXML_ABOUT));
		// Set before load() so that resource keys used in the FXML resolve against the add-on
		// bundle.
		loader.setResources(XStudioAddon.getBundle());
		
		try {
			BorderPane message = (BorderPane) loader.load();
			Stage popupStage = new Stage(StageStyle.DECORATED);
			// APPLICATION_MODAL blocks input to the app's other windows until this one is closed.
			popupStage.initModality(Modality.APPLICATION_MODAL);
			popupStage.setResizable(false);
			popupStage.setTitle(XStudioAddon.getBundle().getString("about.title") 
					+ " " + XStudioAddon.getBundle().getString("general.app_name"));
			popupStage.getIcons().add(ImagesBundle.getImage("resources/graphics/icon/application.png"));
			popupStage.setScene(new Scene(message));
			popupStage.show();
			
			AppLogger.logInfo("About window displayed.", this.getClass());
		} catch (IOException exception) {
			AppLogger.logError(exception.getMessage(), exception, this.getClass());
		}
	}
}
