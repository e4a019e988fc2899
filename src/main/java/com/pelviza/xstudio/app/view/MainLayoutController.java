package com.pelviza.xstudio.app.view;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.update.UpdateActivator;
import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xstudio.app.DeviceCloudRefreshTask;
import com.pelviza.xstudio.app.DeviceRefreshTask;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NotificationData;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Main layout controller implementation.
 */
public class MainLayoutController implements EventHandler {

	// Constants.
	private static final int NOTIFICATION_TIMEOUT = 6000;

	private static final String FXML_WORKSPACE = "/com/pelviza/xstudio/app/view/Workspace.fxml";
	private static final String FXML_CONNECTIONS_MANAGER = "/com/pelviza/xstudio/app/view/ConnectionsManagerLayout.fxml";
	private static final String FXML_NAVIGATION_BAR = "/com/pelviza/xstudio/app/view/NavigationBarLayout.fxml";

	private static final String COMMAND_METAPROFILES = "com.pelviza.xstudio.app.commands.updateMetaProfiles";
	private static final String COMMAND_XBEE_PRODUCTS = "com.pelviza.xstudio.app.commands.updateXBeeProducts";
	private static final String COMMAND_MODEM_FW = "com.pelviza.xstudio.app.commands.listModemFirmware";
	private static final String COMMAND_PARAMETER_IN_BACKGROUND = "com.pelviza.xstudio.app.commandParameters.inBackground";

	// Variables.
	@FXML
	private BorderPane mainPane;
	@FXML
	private HBox updateBox;
	@FXML
	private HBox buttonBox;
	@FXML
	private Label updateStatusLabel;
	@FXML
	private Button showSettingsButton;
	@FXML
	private AnchorPane workspacePane;
	@FXML
	private StackPane mainContainerPane;
	
	@FXML
	private ImageView errorsImageView;

	private NotificationPane notificationPane;
	private ImageView notificationImageView;

	private ArrayList<NotificationData> notificationList = new ArrayList<NotificationData>();
	private ArrayList<String> backgroundErrors = new ArrayList<String>();

	private IEclipseContext eclipseContext;
	private IEventBroker eventBroker;

	private DeviceRefreshTask deviceRefreshTask;
	private DeviceCloudRefreshTask cloudDeviceRefreshTask;
	private Service<Void> refreshHardwareService, refreshCloudService;

	private ECommandService commandService;
	private EHandlerService handlerService;
	
	/**
	 * The FXML initializer. Called immediately after the FXML is loaded.
	 * 
	 * <p>
	 * This method is automatically invoked by JFX after its fields
	 * had been initialized.
	 * </p>
	 */
	@FXML
	public void initialize() {
		// Show navigation bar.
		showNavigationBar();
		
		// Initialize notification pane.
		initializeNotificationPane();
		
		// Load workspace.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_WORKSPACE));
		loader.setResources(XStudioAddon.getBundle());
		
		// Add workspace.
		try {
			Parent includedPane = loader.load();
			workspacePane.getChildren().add(includedPane);
			// Zero on all four anchors stretches the workspace to fill the pane; if loading fails,
			// the error is logged and the pane stays empty.
			AnchorPane.setTopAnchor(includedPane, 0.0);
			AnchorPane.setRightAnchor(includedPane, 0.0);
			AnchorPane.setBottomAnchor(includedPane, 0.0);
			AnchorPane.setLeftAnchor(includedPane, 0.0);
		} catch (IOException ex) {
			AppLogger.logError(ex.getMessage(), ex, getClass());
		}
		
		// Binding managed to visible means the hidden error icon takes no layout space.
		errorsImageView.managedProperty().bind(errorsImageView.visibleProperty());
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "APP_UPDATE_SHOW":
			showAppUpdateStatus();
			break;
		case "APP_UPDATE_HIDE":
			hideAppUpdateStatus();
			break;
		case "APP_UPDATE_PROGRESS":
			changeAppUpdateStatus((String) event.getProperty("MSG"));
			break;
		case "CLOSE_APP":
			stopServices();
			break;
		case "START_REFRESH_HARDWARE":
			// A missing payload is treated as false rather than causing an unboxing
			// NullPointerException.
			Boolean showManual = (Boolean) event.getProperty(IEventBroker.DATA);
			startRefreshCloudService(showManual != null && showManual);
			startRefreshHardwareService(showManual != null && showManual);
			break;
		case "STOP_REFRESH_HARDWARE":
			stopRefreshCloudService();
			stopRefreshHardwareService();
			break;
		case "AUTO_DISCOVERY_CHANGED":
			// The data must be a boolean array with at least two entries: [0] is firstCheck, [1]
			// is isLocalDevice.
			boolean[] autoDiscoveryInfo = (boolean[]) event.getProperty(IEventBroker.DATA);
			autoDiscoverChanged(autoDiscoveryInfo[0], autoDiscoveryInfo[1]);
			break;
		case "SHOW_NOTIFICATION":
			NotificationData notificationData = (NotificationData) event.getProperty("NOTIFICATION_DATA");
			showNotification(notificationData);
			break;
		case "HIDE_NOTIFICATION":
			hideNotification();
			break;
		case "SHOW_BACKGROUND_ERROR":
			errorsImageView.setVisible(true);
			// Errors build up until the errors dialog is opened, and the icon stays visible until
			// then.
			backgroundErrors.add((String)event.getProperty(IEventBroker.DATA));
			break;
		case "REQUEST_CLEAR_DEVICES":
			clearDevicesRequested();
			break;
		default:
			break;
		}
	}

	/**
	 * Configure workspace services.
	 * 
	 * @param eclipseContext The Eclipse context.
	 */
	public void configureServices(IEclipseContext eclipseContext) {
		this.eclipseContext = eclipseContext;

		commandService = eclipseContext.get(ECommandService.class);
		handlerService = eclipseContext.get(EHandlerService.class);

		eventBroker = eclipseContext.get(IEventBroker.class);
		// Subscriptions are registered before startServices(), so events raised while the services
		// start are received here.
		eventBroker.subscribe("CLOSE_APP", this);
		eventBroker.subscribe("APP_UPDATE_SHOW", this);
		eventBroker.subscribe("APP_UPDATE_HIDE", this);
		eventBroker.subscribe("APP_UPDATE_PROGRESS", this);
		eventBroker.subscribe("SHOW_NOTIFICATION", this);
		eventBroker.subscribe("HIDE_NOTIFICATION", this);
		eventBroker.subscribe("START_REFRESH_HARDWARE", this);
		eventBroker.subscribe("STOP_REFRESH_HARDWARE", this);
		eventBroker.subscribe("AUTO_DISCOVERY_CHANGED", this);
		eventBroker.subscribe("SHOW_BACKGROUND_ERROR", this);
		eventBroker.subscribe("REQUEST_CLEAR_DEVICES", this);

		// Show XBee connections dialog.
		showXBeeConnectionsDialog();
		
		// Start all services.
		startServices();

		// Retrieve the preference store.
		XStudioAddon.getPreferenceStore();
	}

	/**
	 * Start data services.
	 */
	private void startServices() {
		// Create local data discovery service.
		createLocalRefreshService();
		// Create cloud data discovery service.
		createCloudRefreshService();
		// Start both services if auto-discovery was enabled.
		if (GeneralPreferencesManager.isAutoDiscoveryEnabled()) {
			// The hardware task starts in manual mode and the cloud task in automatic mode.
			startRefreshHardwareService(true);
			startRefreshCloudService(false);
		}

		// Initialize services.
		UpdateActivator.init(eclipseContext);
		// Initialized after the refresh services are created and possibly started.
		InstallFirmwareActivator.init(eclipseContext);
		
		// Check for meta profile updates if set.
		if (GeneralPreferencesManager.isAutoCheckMetaProfileUpdatesEnabled()) {
			Map<String, String> parameters = new HashMap<String, String>();
			// All startup checks run with inBackground set to "true"; product and modem firmware
			// checks always run, while meta profile checks depend on the preference.
			parameters.put(COMMAND_PARAMETER_IN_BACKGROUND, Boolean.TRUE.toString());
			ParameterizedCommand command = commandService.createCommand(COMMAND_METAPROFILES, parameters);
			handlerService.executeHandler(command);
		}

		// Check for XBee product updates.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(COMMAND_PARAMETER_IN_BACKGROUND, Boolean.TRUE.toString());
		ParameterizedCommand command = commandService.createCommand(COMMAND_XBEE_PRODUCTS, parameters);
		handlerService.executeHandler(command);

		// Check for new modem firmware releases.
		Map<String, String> parameters2 = new HashMap<String, String>();
		parameters2.put(COMMAND_PARAMETER_IN_BACKGROUND, Boolean.TRUE.toString());
		ParameterizedCommand commandFW = commandService.createCommand(COMMAND_MODEM_FW, parameters2);
		handlerService.executeHandler(commandFW);
	}

	/**
	 * Stop data services.
	 */
	private void stopServices() {
		// Delete temp directory.
		FileUtils.delete(XStudioAddon.PROFILE_TEMP_DIR);
		
		// Stop local and cloud refresh services.
		stopRefreshHardwareService();
		stopRefreshCloudService();
		// Stop cloud connection listeners if any.
		if (XStudioAddon.getCloudManager().isConnectionListening())
			XStudioAddon.getCloudManager().stopConnectionListening();
	}

	/**
	 * Create local refresh service.
	 */
	private void createLocalRefreshService() {
		// When auto-discovery is on, no task is prepared here, because startServices() creates one
		// and starts the service right away; when it is off, a task is prepared but the service
		// stays idle.
		refreshHardwareService = new Service<Void>() {
			protected Task<Void> createTask() {
				// Returns whatever task the field holds when the service (re)starts; the field is
				// replaced before each restart, never the service.
				return deviceRefreshTask;
			}
		};
		
		// Check manual/auto discovery preference.
		if (!GeneralPreferencesManager.isAutoDiscoveryEnabled())
			deviceRefreshTask = new DeviceRefreshTask(true);
	}

	/**
	 * Create cloud refresh service.
	 */
	private void createCloudRefreshService() {
		refreshCloudService = new Service<Void>() {
			protected Task<Void> createTask() {
				return cloudDeviceRefreshTask;
			}
		};
		
		// Check manual/auto discovery preference.
		if (!GeneralPreferencesManager.isAutoDiscoveryEnabled()) 
			cloudDeviceRefreshTask = new DeviceCloudRefreshTask(false);
	}

	/**
	 * Starts refresh hardware service depending on given parameter.
	 *
	 * @param manualRequested Whether the discovery is manual or automatic.
	 */
	private void startRefreshHardwareService(boolean manualRequested) {
		// Cancels the running task before its replacement is built.
		stopRefreshHardwareService();
		// Stays null until configureServices() has run, so refresh events that arrive earlier do
		// nothing.
		if (refreshHardwareService != null) {
			// Service.restart() calls createTask(), which returns this field, so a new task must
			// be stored here first; a JavaFX Task runs only once and cannot be reused.
			deviceRefreshTask = new DeviceRefreshTask(manualRequested);
			refreshHardwareService.restart();
			AppLogger.logDebug("Refresh hardware service started.", getClass());
		}
	}

	/**
	 * Stops the refresh hardware service.
	 */
	private void stopRefreshHardwareService() {
		if (refreshHardwareService != null) {
			refreshHardwareService.cancel();
			AppLogger.logDebug("Refresh hardware service stopped.", getClass());
		}
	}

	/**
	 * Starts refresh cloud service depending on given parameter.
	 *
	 * @param manualRequested Whether the discovery is manual or automatic.
	 */
	private void startRefreshCloudService(boolean manualRequested) {
		stopRefreshCloudService();
		if (refreshCloudService != null) {
			cloudDeviceRefreshTask = new DeviceCloudRefreshTask(manualRequested);
			refreshCloudService.restart();
			AppLogger.logDebug("Refresh cloud service started.", getClass());
		}
	}

	/**
	 * Stops the refresh cloud service.
	 */
	private void stopRefreshCloudService() {
		if (refreshCloudService != null) {
			refreshCloudService.cancel();
			AppLogger.logDebug("Refresh cloud service stopped.", getClass());
		}
	}

	/**
	 * Processes auto-discovery state changes.
	 */
	private void autoDiscoverChanged(boolean firstCheck, boolean isLocalDevice) {
		// Each branch either restarts discovery with a fresh task or stops it and prepares an idle
		// task, so the field is never left holding a finished one.
		if (isLocalDevice) {
			// Local service restart.
			if (firstCheck) {
				if (deviceRefreshTask != null)
					deviceRefreshTask.unregisterListeners();
				startRefreshHardwareService(true);
			} else {
				stopRefreshHardwareService();
				deviceRefreshTask = new DeviceRefreshTask(true);
			}
		}
		else {
			// Cloud service restart.
			if (cloudDeviceRefreshTask != null)
				cloudDeviceRefreshTask.unregisterListeners();
			if (firstCheck) {
				startRefreshCloudService(true);
				eventBroker.post("DISCOVER_CLOUD_DEVICES", null);
			}
			else {
				stopRefreshCloudService();
				cloudDeviceRefreshTask = new DeviceCloudRefreshTask(false);
			}
		}
	}
	
	/**
	 * Initializes notification pane.
	 */
	private void initializeNotificationPane() {
		// Wraps whatever node the FXML placed in the center and puts the wrapper in its place, so
		// the center must already be set and this must run only once.
		notificationPane = new NotificationPane(mainPane.getCenter());
		mainPane.setCenter(notificationPane);
		notificationPane.setShowFromTop(false);
		notificationImageView = new ImageView();
		notificationImageView.setPreserveRatio(true);
		notificationPane.setGraphic(notificationImageView);
		// Queued notifications are shown first-in, first-out, one at a time; each hide, manual or
		// timed, pulls the next one from the queue.
		notificationPane.setOnHidden(new javafx.event.EventHandler<javafx.event.Event>() {
			@Override
			public void handle(javafx.event.Event arg0) {
				// Check if there are more notifications pending to be displayed.
				if (!notificationList.isEmpty())
					showNotification(notificationList.remove(0));
			}
	    });
	}
	
	/**
	 * Shows the notification with the given parameters.
	 *
	 * @param notificationData The data containing the parameters of the notification to show.
	 */
	private void showNotification(NotificationData notificationData) {
		mainPane.requestFocus();
		// Check if the notification pane is being displayed.
		if (notificationPane.isShowing()) {
			// Store notification to show it after the current one.
			notificationList.add(notificationData);
			// The queued notification is shown by the onHidden handler once the current one
			// closes.
			return;
		}
		// Get notification properties.
		String text = notificationData.getText();
		Image graphic = notificationData.getImage();
		boolean isAutoHidden = notificationData.isAutoHidden();
		boolean isCloseVisible = notificationData.isCloseVisible();
		List<Action> actions = notificationData.getActions();
		// A null text becomes an empty string before it is set on the pane.
		if (text == null)
			text = "";
		// Set the notification properties.
		notificationPane.setText(text);
		notificationImageView.setImage(graphic);
		// The image is drawn at its own width; a null graphic clears the image but leaves the
		// previous fit width unchanged.
		if (graphic != null)
			notificationImageView.setFitWidth(graphic.getWidth());
		// Clears the previous notification's actions so they do not carry over.
		notificationPane.getActions().clear();
		if (actions != null)
			notificationPane.getActions().addAll(actions);
		notificationPane.setCloseButtonVisible(isCloseVisible);
		// Show the notification.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationPane.show();
				// Check if the notification must auto-hide.
				if (isAutoHidden) {
					// Waits NOTIFICATION_TIMEOUT (6000 ms, 6 seconds) on a separate thread so the
					// UI thread is not blocked; if interrupted, it hides at once.
					new Thread() {
						@Override
						public void run() {
							try {Thread.sleep(NOTIFICATION_TIMEOUT);} catch (InterruptedException e1) {/* Ignore. */}
							Platform.runLater(() -> notificationPane.hide());
						}
					}.start();
				}
			}
		});
	}
	
	/**
	 * Hides the current notification if any.
	 */
	private void hideNotification() {
		if (notificationPane != null && notificationPane.isShowing())
			notificationPane.hide();
	}
	
	/**
	 * Opens the background tasks progress dialog when the link button is selected.
	 */
	@FXML
	private void handleOpenUpdateDialog() {
		XStudioAddon.getBackgroundTaskManager().openProgressDialog((Stage) mainPane.getScene().getWindow());
	}
	
	/**
	 * Opens the preferences dialog when the settings button is pressed.
	 */
	@FXML
	private void handleShowSettings() {
		handlerService.executeHandler(commandService.createCommand("com.pelviza.xstudio.app.commands.preferences", new HashMap<String, String>()));
	}

	/**
	 * Handles the errors button press event.
	 */
	@FXML
	private void handleOpenErrorsDialog() {
		// The icon is hidden even when there is nothing to show.
		errorsImageView.setVisible(false);
		if (backgroundErrors.isEmpty())
			return;
		StringBuilder content = new StringBuilder();
		// The header is added only for more than one error. Example: ["A", "B"] gives the header
		// text followed by "A, B".
		if (backgroundErrors.size() > 1)
			content.append(XStudioAddon.getBundle().getString("general.multiple_errors"));
		content.append(String.join(", ", backgroundErrors));
		NotificationData data = new NotificationData(content.toString(), ImagesBundle.getImage("resources/graphics/obj16/error.png"), false, true, null);
		showNotification(data);
		// Cleared after the notification has been built from the text, so a queued notification
		// still carries these errors.
		backgroundErrors.clear();
	}

	/**
	 * Displays the application update status box.
	 */
	private void showAppUpdateStatus() {
		updateBox.setVisible(true);
	}

	/**
	 * Hides the application update status box.
	 */
	private void hideAppUpdateStatus() {
		updateBox.setVisible(false);
	}

	/**
	 * Changes the displayed message of the application update status box.
	 * 
	 * @param message The message to set in the application update status box.
	 */
	private void changeAppUpdateStatus(String message) {
		updateStatusLabel.setText(message);
	}

	/**
	 * Placeholder for the XBee connection management dialog; currently does nothing.
	 */
	private void showXBeeConnectionsDialog() {
	}
	
	/**
	 * Shows the navigation bar.
	 */
	private void showNavigationBar() {
		// Load navigation bar.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NAVIGATION_BAR));
		loader.setResources(XStudioAddon.getBundle());
		// Add navigation bar.
		try {
			GridPane navigationPane = loader.load();
			// The controller is available only after load() succeeds; on failure, the navigation
			// bar is not added.
			NavigationBarController controller = loader.getController();
			controller.setParentNode(mainContainerPane);
			AppLogger.logInfo("Navigation bar pane displayed.", getClass());
			mainContainerPane.getChildren().add(navigationPane);
		} catch (IOException ex) {
			AppLogger.logError(ex.getMessage(), ex, getClass());
		}
	}
	
	/**
	 * Clears the devices of the active selector whose tabs can be closed and
	 * informs about the ones that could not be cleared.
	 */
	private void clearDevicesRequested() {
		List<DigiDevice> devices = null;
		if (XStudioAddon.isCloudSelectorActive())
			devices = XStudioAddon.getCloudDevices();
		else
			devices = XStudioAddon.getLocalDevices();
		boolean canClear = true;
		List<DigiDevice> devicesToClear = new ArrayList<>();
		List<String> notDevicesToClear = new ArrayList<>();
		// An explicit iterator is needed so cleared devices can be removed from the list during
		// the loop.
		for (Iterator<DigiDevice> iterator = devices.iterator(); iterator.hasNext();) {
			DigiDevice device = iterator.next();
			// Reset for each device; a single tab that cannot close keeps that device.
			canClear = true;
			if (device.inTabProperty().get()) {
				List<WorkspaceController.AppTab> openedTabs = XStudioAddon.getWorkspaceManager().getOpenedTabsForDevice(device);
				for (WorkspaceController.AppTab tab : openedTabs) {
					if (tab.getTabContent().canClose()) {
						// Closable tabs are posted for removal even when another tab of the same
						// device blocks clearing it.
						eventBroker.post("REMOVE_TAB", tab);
					}
					else {
						canClear = false;
					}
				}
			}
			if (canClear) {
				devicesToClear.add(device);
				iterator.remove();
			} else
				notDevicesToClear.add(device.addressProperty().get());
		}
		if (!devicesToClear.isEmpty())
			eventBroker.send("CLEAR_DEVICES", devicesToClear);
		if (!notDevicesToClear.isEmpty())
			XStudioAddon.openInformation(XStudioAddon.getBundle().getString("device_browser.not_cleared_devices.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("device_browser.not_cleared_devices.description"), String.join(", ", notDevicesToClear)));
	}
}
