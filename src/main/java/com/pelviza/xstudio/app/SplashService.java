/*
 * Drives the startup splash screen and the creation of the device and resource managers.
 * stateReached builds the splash stage once JavaFX is up. When dependency injection is ready, it
 * starts a worker thread that creates the managers, registers them in the Eclipse context and
 * parses resources with this object as listener. It then blocks in showSplash on a hidden dummy
 * stage. The parse callbacks update the splash controller, and processFinished or showError calls
 * unlockSplash, which closes the dummy stage on the JavaFX thread and lets startup go on.
 */
package com.pelviza.xstudio.app;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.GeneralResourcesParseListener;
import com.pelviza.xstudio.app.view.SplashController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.app.ApplicationContext;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService;

public class SplashService implements StartupProgressTrackerService,
GeneralResourcesParseListener {

	@Inject private IEclipseContext eclipseContext;
	@Inject private IEventBroker eventBroker;

	// Constants.
	private static final String FXML_SPLASH = "/com/pelviza/xstudio/app/view/Splash.fxml";

	private static final int SPLASH_WITH = 450;
	private static final int SPLASH_HEIGHT = 295;

	// Variables.
	private Stage splashStage;
	/**
	 * Zero-size transparent stage whose showAndWait holds startup inside showSplash until
	 * unlockSplash closes it.
	 */
	private Stage dummyStage;
	/**
	 * Stays null when createSplashStage returns null, so every listener callback checks it before
	 * updating the view.
	 */
	private static SplashController splashController;

	private XBeesManager xbeesManager;
	private MultiProgrammersManager mpManager;
	private GatewaysManager gatewaysManager;
	private CloudManager cloudManager;
	
	private ResourcesManager resourcesManager;

	/**
	 * Both counters are only stored and returned for the parse listener; nothing here derives
	 * progress from them.
	 */
	private int totalWork = 0;
	private int totalProgress = 0;

	boolean guiShown = false;

	@Override
	public OSGiRV applicationLaunched(ApplicationContext context) {
		// Marks the application as running and lets the launch continue.
		context.applicationRunning();
		return OSGiRV.CONTINUE;
	}

	@Override
	public void stateReached(ProgressState state) {
		if (state == DefaultProgressState.JAVAFX_INITIALIZED) {
			splashStage = createSplashStage();
			AppLogger.logDebug("Splash stage created.", getClass());
		} else if (state == DefaultProgressState.DI_SYSTEM_INITIALIZED) {
			// Manager setup and resource parsing run on their own thread, because the calling
			// thread next blocks in showSplash and must stay free to run the JavaFX events posted
			// by the parse callbacks.
			new Thread() {
				@Override
				public void run() {
					// Initialize managers and variables.
					xbeesManager = new XBeesManager(eventBroker);
					mpManager = new MultiProgrammersManager(eventBroker);
					gatewaysManager = new GatewaysManager(eventBroker);
					cloudManager = new CloudManager(eventBroker);

					// Add to the context.
					eclipseContext.set(XBeesManager.class, xbeesManager);
					eclipseContext.set(MultiProgrammersManager.class, mpManager);
					eclipseContext.set(GatewaysManager.class, gatewaysManager);
					eclipseContext.set(CloudManager.class, cloudManager);
					resourcesManager = new ResourcesManager();
					eclipseContext.set(ResourcesManager.class, resourcesManager);
					// Passing this service as listener is what eventually ends the splash wait,
					// through processFinished or showError.
					resourcesManager.parseResources(SplashService.this);
					eclipseContext.set(FirmwareUpdateManager.class, new FirmwareUpdateManager());
					eclipseContext.set(ProfileUpdateManager.class, new ProfileUpdateManager());
					eclipseContext.set(BackgroundTaskManager.class, new BackgroundTaskManager(eventBroker));
					eclipseContext.set(WorkspaceManager.class, new WorkspaceManager());

					// Once ready, bind the discovery activity property with the corresponding manager.
					Platform.runLater(() -> 
					XStudioAddon.discoveryInProgressProperty().bind(
							XStudioAddon.isCloudSelectorActiveProperty().and(cloudManager.isDiscoveryRunningProperty()).or(
									XStudioAddon.isCloudSelectorActiveProperty().not().and(
											xbeesManager.isDiscoveryRunningProperty().or(
													xbeesManager.isManualDiscoveryRunningProperty()).or(
															gatewaysManager.isDiscoveryRunningProperty())))));

					AppLogger.logInfo("Device managers initialized.", getClass());
				}
			}.start();
			// Does not return until the dummy stage is closed, so the next progress state is only
			// reached after resource parsing ends or reports an error.
			showSplash();
		} else if (state == DefaultProgressState.WORKBENCH_GUI_SHOWN) {
			guiShown = true;
			// Close the splash when done.
			if (splashStage != null)
				splashStage.close();
			AppLogger.logInfo("Initial configuration done. Splash stage closed.", getClass());
		} else if (state == DefaultProgressState.LOCATION_CHECK_FAILED) {
			// A failed workspace lock closes the splash and shows an already-running error whose
			// description is formatted with the application name.
			if (splashStage != null)
				splashStage.close();
			AppLogger.logError("Could not lock the workspace. Splash stage closed.", getClass());
			XStudioAddon.openError(XStudioAddon.getBundle().getString("error.app_already_running_title"), 
					MessageFormat.format(XStudioAddon.getBundle().getString("error.app_already_running_description"), 
							XStudioAddon.getBundle().getString("general.app_name")));
		}
	}

	/*
	 * Show the splash screen until the application is initialized.
	 */
	public void showSplash() {
		// Without a splash stage the dummy stage still holds startup until unlockSplash closes it.
		if (splashStage != null)
			splashStage.show();

		// The stage exists only to give showAndWait something to block on; its zero width and
		// height keep it out of sight.
		dummyStage = new Stage(StageStyle.TRANSPARENT);
		dummyStage.setWidth(0);
		dummyStage.setHeight(0);

		// Each time it is shown it is centred and pushed behind other windows, so it cannot cover
		// the real splash.
		dummyStage.showingProperty().addListener((obs, old, isShowing) -> {
			if (isShowing) {
				dummyStage.centerOnScreen();
				dummyStage.toBack();
			}
		});

		AppLogger.logDebug("Dummy splash stage shown.", getClass());
		// Runs a nested event loop, so runLater tasks such as the close in unlockSplash still run
		// while this call waits.
		dummyStage.showAndWait();
	}

	/*
	 * Creates a new undecorated stage for the splash screen.
	 */
	private Stage createSplashStage() {
		// Only Windows and Linux get a splash screen.
		if (!XStudioAddon.isWindows() && !XStudioAddon.isLinux())
			return null;

		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SPLASH));

		try {
			AnchorPane splashPane = loader.load();
			splashController = loader.getController();
			Stage splashStage = new Stage(StageStyle.UNDECORATED);

			// The splash is modal and always on top, so it stays above other windows during
			// startup.
			splashStage.initModality(Modality.WINDOW_MODAL);
			splashStage.setAlwaysOnTop(true);
			// The scene is fixed at 450 by 295 pixels whatever the FXML layout asks for.
			splashStage.setScene(new Scene(splashPane, SPLASH_WITH, SPLASH_HEIGHT));

			return splashStage;
		} catch (IOException e) {
			// On a load failure the error is logged and no splash is shown, while the dummy stage
			// still holds startup.
			AppLogger.logError(e.getMessage(), e, getClass());
			return null;
		}
	}

	/**
	 * Unlocks the startup splash.
	 */
	private void unlockSplash() {
		// May be called from the worker thread, so the close is posted to the JavaFX thread (where
		// showSplash sets the dummy stage before it waits).
		Platform.runLater(() -> {
			// The dummy stage is null only if showSplash has not run, and then there is nothing to
			// close.
			if (dummyStage == null)
				return;
			dummyStage.close();
			AppLogger.logDebug("Dummy stage closed.", getClass());
		});
	}

	@Override
	public void processStarted() {
		if (splashController != null)
			splashController.setStatusText(XStudioAddon.getBundle().getString("task.parsing_resources"));
	}

	@Override
	public void showError(String error) {
		// The error dialog is opened before the splash is unlocked, so it shows while startup is
		// still held.
		Platform.runLater(() -> {
			XStudioAddon.openError(XStudioAddon.getBundle().getString("general.error"), 
					XStudioAddon.getBundle().getString("splash.error.resources") + ": " + error);
			unlockSplash();
		});
	}

	@Override
	public void updateProgress(int percentage) {
		if (splashController != null)
			splashController.setProgress(percentage);
	}

	@Override
	public int getTotalWork() {
		return totalWork;
	}

	@Override
	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	@Override
	public int getCurrentProgress() {
		return totalProgress;
	}

	@Override
	public void setCurrentProgress(int totalProgress) {
		this.totalProgress = totalProgress;
	}

	@Override
	public void taskStarted(String taskText) {
		if (splashController != null) 
			splashController.setStatusText(taskText);
	}

	@Override
	public void processFinished() {
		if (splashController != null) {
			// The bar is forced to 100 and the text set to done, whatever percentage was last
			// reported.
			splashController.setProgress(100);
			splashController.setStatusText(XStudioAddon.getBundle().getString("general.done"));
		}
		
		unlockSplash();
	}
}
