package com.pelviza.xstudio.app.addon;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.efx.uicomponents.utils.VersionUtils;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.WiSunUbusDevice;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.mqtt.XBeeMqttInterface;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xstudio.app.BackgroundTaskManager;
import com.pelviza.xstudio.app.CloudManager;
import com.pelviza.xstudio.app.FirmwareUpdateManager;
import com.pelviza.xstudio.app.GatewaysManager;
import com.pelviza.xstudio.app.MultiProgrammersManager;
import com.pelviza.xstudio.app.ProfileUpdateManager;
import com.pelviza.xstudio.app.ResourcesManager;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.XBeeFirmwaresManager;
import com.pelviza.xstudio.app.XBeesManager;
import com.pelviza.xstudio.app.listeners.IGeneralProcessListener;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.ConnectionQuality;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.IBackgroundTask;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.Location;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.ScopedInetAddress;
import com.pelviza.xstudio.app.models.framesgenerator.IFramesGeneratorListener;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;
import com.pelviza.xstudio.app.preferences.FirmwareUpdatePreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.preferences.GraphPreferencesManager;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.utils.ColorUtils;
import com.pelviza.xstudio.app.view.CustomDialogContentController;
import com.pelviza.xstudio.app.view.LoadWithProgressController;
import com.pelviza.xstudio.app.view.WorkspaceController;
import com.pelviza.xstudio.app.view.devices.DeviceViewController;
import com.pelviza.xstudio.app.view.popup.PopupCredentialsController;
import com.pelviza.xstudio.app.view.preferences.SecurePreferencesPasswordController;
import com.sun.javafx.tk.Toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.dialog.ProgressDialog;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.WindowImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Class that provides a structure for the different services provided.
 * <p>Holds the local, cloud and network devices, shows the app dialogs,
 * gives access to the different managers and provides functionalities
 * to send notifications to the tabs opened.</p>
 */
@SuppressWarnings("restriction")
public class XStudioAddon {
	// Constants.
	public static final String PROPERTY_NETWORKS = "NETWORKS";
	public static final String PROPERTY_NETWORKS_INIT_DEVICES = "NETWORKS_INIT_DEVICES";
	public static final String PROPERTY_NETWORKS_DEVICES = "NETWORKS_DEVICES";
	public static final String PROPERTY_NETWORKS_CONNECTIONS = "NETWORKS_CONNECTIONS";
	public static final String PROPERTY_DISCOVERIES_IN_PROGRESS = "DISCOVERIES_IN_PROGRESS";

	private static final String BUNDLE = "bundles.localization";
	private static final String BUNDLE_VERSION = "bundles.version";

	private static final String PROPERTY_OS_NAME = "os.name";
	private static final String PLATFORM_LINUX = "linux";
	private static final String PLATFORM_WINDOWS = "windows";
	private static final String PLATFORM_MACOS = "mac os";

	private static final String COMMAND_WELCOME = "com.pelviza.xstudio.app.commands.welcome";

	public static final String ARG_RANDOM_NETWORK = "-randomNetwork";

	/**
	 * These values are in pixels and are only used by calculateDialogHeight.
	 */
	private static final int PROGRESS_DIALOG_MIN_HEIGHT = 120;
	private static final int MIN_NUM_CHARS_TO_WRAP = 47;
	private static final int GROWTH_PER_WRAP = 18;

	public static final String PLUGIN_ID = "com.pelviza.xstudio.app";
	public static final String PLUGIN_DATA_ID = "com.pelviza.xctung.data";
	/**
	 * Resolves to "platform:/plugin/com.pelviza.xstudio.app".
	 */
	public static final String CONTRIBUTOR_URI = String.format("platform:/plugin/%s", PLUGIN_ID);

	public static final String DEFAULT_STYLESHEET = "css/default.css";

	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * The folder name is fixed when the class loads, using XBeeProfile.DATE_SUFFIX under
	 * java.io.tmpdir.
	 */
	public static final File PROFILE_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"),
			"xstudio/profile_" + XBeeProfile.DATE_SUFFIX);
	public static final File NETWORK_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"),
			"xstudio/network_" + XBeeProfile.DATE_SUFFIX);

	public static final String FOLDER_FIRMWARE = "radio_firmwares";
	public static final String FOLDER_METAPROFILES = "meta_profiles";
	public static final String FOLDER_CLOUD_DESCRIPTORS = "cloud_descriptors";
	public static final String FOLDER_API_FRAMES = "xml_frames";
	public static final String FOLDER_XBEE_PRODUCTS = "xbee_products";
	public static final String FILE_VERSION = "version.txt";

	private static final String FXML_PROGRESS_DIALOG = "/com/pelviza/xstudio/app/view/LoadWithProgressLayout.fxml";
	private static final String FXML_SECURED_PREFERENCES_PASSWORD_DIALOG = "/com/pelviza/xstudio/app/view/preferences/SecurePreferencesPassword.fxml";
	private static final String FXML_CUSTOM_DIALOG_CONTENT = "/com/pelviza/xstudio/app/view/CustomDialogContent.fxml";
	private static final String FXML_POPUP_CREDENTIALS = "/com/pelviza/xstudio/app/view/popup/PopupCredentials.fxml";

	public static final boolean SHOW_CONNECTIONS_MANAGER_DIALOG = false;

	// Animation constants.
	public static final int TRANSITION_TIME_SHORT = 200;
	public static final int TRANSITION_TIME_LONG = 350;

	public static final String FILE_LOCAL_TABLE_NAME = "force_updates_table_xbee_studio.xml";

	public static final String PROPERTY_DYNAMIC_MAP_LOCATION = "DYNAMIC_MAP_LOCATION";
	public static final String PROPERTY_DYNAMIC_MAP_ZOOM = "DYNAMIC_MAP_ZOOM";

	/* Variables. */
	@Inject
	private static IEclipseContext eclipseContext;
	@Inject
	private static ECommandService commandService;
	@Inject
	private static EHandlerService handlerService;

	// Variables
	private static Window window;

	private static Stage mainStage;

	private static ResourceBundle bundle;
	private static ResourceBundle bundleVersion;

	private static EFXPreferenceStore preferenceStore;
	private static EFXPreferenceStore securePreferenceStore;

	private static IEventBroker xstudioEventBroker;

	// DigiDevice objects represented in the app.
	private static ObservableList<DigiDevice> localDevices = FXCollections.observableArrayList();

	private static ObservableList<DigiDevice> cloudDevices = FXCollections.observableArrayList();

	/* Other variables */
	// Indicators.
	private static SimpleBooleanProperty isCloudSelectorActive = new SimpleBooleanProperty(false);
	private static SimpleBooleanProperty discoveryInProgress = new SimpleBooleanProperty(false);
	private static SimpleBooleanProperty tabsOpen = new SimpleBooleanProperty(false);
	private static SimpleBooleanProperty wizardExpanded = new SimpleBooleanProperty(false);

	// Binding integers.
	private static IntegerBinding localDevicesSizeBinding = Bindings.size(localDevices);
	private static IntegerBinding cloudDevicesSizeBinding = Bindings.size(cloudDevices);

	// Dialogs.
	private static Alert groupProgressDialog;

	// Controllers.
	private static LoadWithProgressController groupProgressDialogController;

	private static String securePreferencesPass;

	private static Node deviceViewNode;
	private static DeviceViewController deviceViewController;
	private static WorkspaceController workspaceController;

	// Network preferences backed by the app preference managers.
	private INetworkPreferences networkPreferences = new INetworkPreferences() {
		@Override
		public boolean getDefaultClearBeforeStartPreference() {
			return true;
		}

		@Override
		public boolean getClearBeforeStartPreference() {
			return true;
		}

		@Override
		public void setClearBeforeStartPreference(boolean clear) {}

		@Override
		public boolean getDefaultRemovedNotDiscoveredNodesPreference() {
			return NetworkPreferencesManager.getDefaultRemoveUnreachableNodes();
		}

		@Override
		public boolean getRemovedNotDiscoveredNodesPreference() {
			return NetworkPreferencesManager.isRemoveUnreachableNodesEnabled();
		}

		@Override
		public void setRemovedNotDiscoveredNodesPreference(boolean remove) {
			NetworkPreferencesManager.removeUnreachableNodes(remove);
		}

		@Override
		public boolean getDefaultInitializeRemoteNodesPreference() {
			return false;
		}

		@Override
		public boolean getInitializeRemoteNodesPreference() {
			return false;
		}

		@Override
		public void setInitializeRemoteNodesPreference(boolean initialize) {}

		@Override
		public boolean getDefaultShowConnectionColorsPreference() {
			return NetworkPreferencesManager.getDefaultShowColoredConnections();
		}

		@Override
		public boolean getShowConnectionColorsPreference() {
			return NetworkPreferencesManager.getShowColoredConnections();
		}

		@Override
		public void setShowConnectionColorsPreference(boolean show) {
			NetworkPreferencesManager.setShowColoredConnections(show);
		}

		@Override
		public int getDefaultStopAtScanPreference() {
			return 0;
		}

		@Override
		public int getStopAtScanPreference() {
			return 0;
		}

		@Override
		public void setStopAtScanPreference(int scan) {}

		@Override
		public int getDefaultTimeBetweenScansPreference() {
			return NetworkPreferencesManager.getDefaultTimeBetweenScans();
		}

		@Override
		public int getTimeBetweenScansPreference() {
			return NetworkPreferencesManager.getTimeBetweenScans();
		}

		@Override
		public void setTimeBetweenScansPreference(int time) {
			NetworkPreferencesManager.setTimeBetweenScans(time);
		}

		@Override
		public int getDefaultDiscoveryTimeoutPreference(String protocol) {
			return NetworkPreferencesManager.getDefaultDiscoveryTimeout(protocol);
		}

		@Override
		public int getDiscoveryTimeoutPreference(String protocol) {
			return NetworkPreferencesManager.getDiscoveryTimeout(protocol);
		}

		@Override
		public void setDiscoveryTimeoutPreference(String protocol, int timeout) {
			NetworkPreferencesManager.setDiscoveryTimeout(protocol, timeout);
		}

		@Override
		public int getDefaultDiscoveryModePreference(String protocol) {
			return NetworkPreferencesManager.getDefaultDiscoveryMode(protocol);
		}

		@Override
		public int getDiscoveryModePreference(String protocol) {
			return NetworkPreferencesManager.getDiscoveryMode(protocol);
		}

		@Override
		public void setDiscoveryModePreference(String protocol, int mode) {
			NetworkPreferencesManager.setDiscoveryMode(protocol, mode);
		}

		@Override
		public int getDefaultTimeBetweenNodesPreference(String protocol) {
			return NetworkPreferencesManager.getDefaultTimeBetweenRequests(protocol);
		}

		@Override
		public int getTimeBetweenNodesPreference(String protocol) {
			return NetworkPreferencesManager.getTimeBetweenRequests(protocol);
		}

		@Override
		public void setTimeBetweenNodesPreference(String protocol, int time) {
			NetworkPreferencesManager.setTimeBetweenRequests(protocol, time);
		}

		@Override
		public QualityRange[] getDefaultQualityRangesPreference(String protocol) {
			// The color is converted to RGB, and the last QualityRange argument is always 0.
			return GraphPreferencesManager.getDefaultConnectionQualities(protocol).stream()
					.map(quality -> new QualityRange(quality.getName(), quality.getMinimum(), quality.getMaximum(),
							ColorUtils.toRGB(quality.getColor()), quality.getUnits(), 0))
					.toArray(QualityRange[]::new);
		}

		@Override
		public QualityRange[] getQualityRangesPreference(String protocol) {
			return GraphPreferencesManager.getConnectionQualities(protocol).stream()
					.map(quality -> new QualityRange(quality.getName(), quality.getMinimum(), quality.getMaximum(),
							ColorUtils.toRGB(quality.getColor()), quality.getUnits(), 0))
					.toArray(QualityRange[]::new);
		}

		@Override
		public void setQualityRangesPreference(String protocol, QualityRange[] ranges) {
			// The whole list for the protocol is replaced, in the order of the given ranges.
			List<ConnectionQuality> qualities = new ArrayList<>();
			for (QualityRange range : ranges)
				qualities.add(new ConnectionQuality(range));
			GraphPreferencesManager.setConnectionQualities(protocol, qualities);
		}
	};

	/**
	 * Method to initialize the addon. It is called after all @Inject annotations
	 * are processed.
	 */
	@PostConstruct
	public void init(IEventBroker eventBroker, EModelService service, MApplication application) {
		xstudioEventBroker = eventBroker;

		// Override the close window handler so we get notified of the imminent
		// dispose of the main window and, thus, the whole application
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				// Only application window elements whose widget already exists are handled. Each
				// such event overwrites mainStage and window.
				Object elementObject = event.getProperty("ChangedElement");
				if (!(elementObject instanceof WindowImpl))
					return;

				MWindow model = (MWindow) elementObject;

				WWindow widget = (WWindow) model.getWidget();
				if (widget == null)
					return;

				mainStage = (Stage) widget.getWidget();
				window = mainStage.getScene().getWindow();

				// Set the window close handler into the e4 context
				IEclipseContext e4Context = model.getContext();
				// The handler goes into the window's own e4 context, so it applies to closing that
				// window.
				e4Context.set(IWindowCloseHandler.class, new IWindowCloseHandler(){
					@Override
					public boolean close(MWindow window) {
						// Ask the application to stop instead of closing the
						// window
						eventBroker.send("CLOSE_APP_REQUESTED", null);
						// Returning false keeps the window open. Whatever handles
						// CLOSE_APP_REQUESTED decides how the application stops. send delivers the
						// event synchronously.
						return false;
					}
				});
			}
		});

		// Set the default interface in the XBee Java library to Serial I/O
		XBee.setDefaultInterface(SerialPortInterface.SERIALIO);

		// Set the XBee guard time from preferences
		XBee.setGuardTime(GeneralPreferencesManager.getGuardTime());

		// Set the XBee command mode character from preferences
		XBee.setCommandModeChar(GeneralPreferencesManager.getCommandModeChar());

		// Set the XBee library as discoverable.
		XBee.setRoleDiscoverable(true);

		// Configure the context variables.
		configureContextVariables();

		// Set network preferences.
		NetworkAddon.setNetworkPreferences(networkPreferences);

		// Set Dialog listener.
		XBeeAddon.setDialogListener(new IDialogListener() {
			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showDialog(java.lang.String, java.lang.String, java.lang.String, int, java.lang.String[], int)
			 */
			@Override
			public int showDialog(String title, String header, String message,
					int iconType, String[] options, int defaultIndex) {
				// Only the chosen button index is used. The icon type is not passed on, and no
				// checkbox is shown because the label is null.
				return openCustomDialog(title, header, message, null, options, defaultIndex)[0];
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showDialogWithCheckbox(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String[], int)
			 */
			@Override
			public int[] showDialogWithCheckbox(String title, String header, String message, String cbLabel,
					int iconType, String[] options, int defaultIndex) {
				return openCustomDialog(title, header, message, cbLabel, options, defaultIndex);
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showError(java.lang.String, java.lang.String)
			 */
			@Override
			public void showError(String title, String message) {
				// Log error dialog.
				AppLogger.logError(String.format("XBee Addon error: %s", message), XStudioAddon.class);

				// The dialog must be shown on the JavaFX thread, and this thread blocks until it
				// closes. The caller must therefore not be the JavaFX thread, or the queued
				// runnable never runs and acquire never returns. An interrupt ends the wait early
				// while the dialog may still be open.
				Semaphore s = new Semaphore(0);
				Platform.runLater(() -> {
					// Show the error dialog.
					openError(title, message);
					// Release the semaphore.
					s.release();
				});

				// Wait until the dialog is closed.
				try {
					s.acquire();
				} catch (InterruptedException e) {}
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showInformation(java.lang.String, java.lang.String)
			 */
			@Override
			public void showInformation(String title, String message) {
				// Same blocking pattern as showError: the caller must be off the JavaFX thread,
				// and an interrupt returns before the dialog closes.
				Semaphore s = new Semaphore(0);
				Platform.runLater(() -> {
					// Show the information dialog.
					openInformation(title, message);
					// Release the semaphore.
					s.release();
				});

				// Wait until the dialog is closed.
				try {
					s.acquire();
				} catch (InterruptedException e) {}
			}

			/**
			 * Method that shows a dialog with a question and two buttons (Yes/No)
			 * and waits until an option is selected.
			 * 
			 * @param title The title for the dialog.
			 * @param message The message for the dialog.
			 * @param warning To flag the dialog as warning. Otherwise it will
			 *                be considered as a confirmation dialog.
			 * @return True if the user selected the 'Yes' option, false otherwise.
			 * 
			 * @see #showQuestion(String, String)
			 * @see #showQuestion(String, String, boolean)
			 */
			private boolean showQuestionDialog(String title, String message, boolean warning) {
				// Create the semaphore to wait for the dialog response.
				Semaphore s = new Semaphore(0);

				// Create the boolean for the result.
				AtomicBoolean answer = new AtomicBoolean();

				// If the wait is interrupted before this runs, the answer is read while still
				// unset, so the method returns false.
				Platform.runLater(() -> {
					answer.set(XStudioAddon.openQuestion(title, message, warning));
					s.release();
				});

				// Wait until the dialog is closed.
				try {
					s.acquire();
				} catch (InterruptedException e) {}

				// Return the answer.
				return answer.get();
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showQuestion(java.lang.String, java.lang.String)
			 */
			@Override
			public boolean showQuestion(String title, String message) {
				return showQuestionDialog(title, message, false);
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showQuestion(java.lang.String, java.lang.String, boolean)
			 */
			@Override
			public boolean showQuestion(String title, String message, boolean isWarning) {
				return showQuestionDialog(title, message, isWarning);
			}

			/*
			 * (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IDialogListener#showDontShowAgainQuestion(java.lang.String, java.lang.String)
			 */
			@Override
			public boolean[] showDontShowAgainQuestion(String title, String message) {
				// Create the semaphore to wait for the dialog response.
				Semaphore s = new Semaphore(0);

				// Create the boolean for the result.
				AtomicBoolean answer = new AtomicBoolean();
				AtomicBoolean checked = new AtomicBoolean();

				// If interrupted, both entries of the returned array are false. The checkbox value
				// is whatever the consumer last received, and it stays false if the box was never
				// toggled.
				Platform.runLater(() -> {
					answer.set(XStudioAddon.openDontShowAgainQuestion(title, message, null, check -> checked.set(check))); 
					s.release();
				});

				// Wait until the dialog is closed.
				try {
					s.acquire();
				} catch (InterruptedException e) {}

				return new boolean[] {answer.get(), checked.get()};
			}
		});

		// Set the preferences listener.
		XBeeAddon.setPreferencesListener(getPreferencesListener());
	}

	/**
	 * Method that shows a custom dialog with information and several buttons.
	 * 
	 * @param title The title for the dialog.
	 * @param header The header for the dialog.
	 * @param message The message for the dialog.
	 * @param cbLabel The text for the checkbox of the dialog.
	 * @param buttons The texts of the buttons.
	 * @param defaultIndex The value returned if the dialog content cannot be loaded.
	 * @return An array with the index of the chosen button (-1 if none clicked)
	 *         and 1 if the checkbox is checked, 0 otherwise.
	 */
	private static int[] openCustomDialog(String title, String header, String message, String cbLabel, String[] buttons, int defaultIndex) {
		// Both entries start at defaultIndex, and that is what is returned when the content cannot
		// be loaded. In that case the second entry holds defaultIndex, not 0 or 1.
		int[] result = new int[] {defaultIndex, defaultIndex};

		// Create button types.
		List<ButtonType> buttonTypes = new ArrayList<>();
		for (int i = 0; i < buttons.length; i++)
			buttonTypes.add(new ButtonType(buttons[i]));

		// Load dialog content.
		FXMLLoader loader = new FXMLLoader(XStudioAddon.class.getResource(FXML_CUSTOM_DIALOG_CONTENT));
		loader.setResources(getBundle());

		Node content;
		CustomDialogContentController controller;
		try {
			// Load.
			content = loader.load();
			// Get controller class.
			controller = loader.getController();
			// Initialize texts in controller.
			controller.setText(header, message);
			controller.setCheckBoxText(cbLabel);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
			return result;
		}

		// Waits for the dialog on the JavaFX thread, so this must not be called from that thread.
		// If the wait is interrupted, buttonClicked may still be null when it is read below.
		Semaphore s = new Semaphore(0);
		AtomicReference<Optional<ButtonType>> buttonClicked = new AtomicReference<>();
		Platform.runLater(() -> {
			// Open the dialog.
			buttonClicked.set(openDialog(title, content, Alert.AlertType.CONFIRMATION, null, window, buttonTypes.toArray(new ButtonType[0])));

			s.release();
		});

		// Wait until the dialog is closed.
		try {
			s.acquire();
		} catch (InterruptedException e) {}

		// Check whichever button is clicked.
		if (buttonClicked.get().isPresent()) {
			// Buttons are matched by their text. If two buttons share a label, the later index
			// wins. A text that matches no button leaves -1.
			result[0] = -1;
			for (int i = 0; i < buttonTypes.size(); i++) {
				if (buttonTypes.get(i).getText().equals(buttonClicked.get().get().getText()))
					result[0] = i;
			}
		} else
			// X clicked, return -1.
			result[0] = -1;

		// Check the checkbox status.
		result[1] = controller.isCheckBoxChecked() ? 1 : 0;

		return result;
	}

	/**
	 * Returns the preferences listener used in the tool.
	 * 
	 * @return The preferences listener.
	 * 
	 */
	private static IPreferencesListener getPreferencesListener() {
		return new IPreferencesListener() {
			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#setShowWarningModemFWUpdatePreference(boolean)
			 */
			@Override
			public void setShowWarningModemFWUpdatePreference(boolean showWarning) {
				FirmwareUpdatePreferencesManager.setShowWarningModemFWUpdate(showWarning);
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#setRemoteFWUpdateTimeoutPreference(int)
			 */
			@Override
			public void setRemoteFWUpdateTimeoutPreference(int timeoutSecs) {
				FirmwareUpdatePreferencesManager.setRemoteFWUpdateTimeout(timeoutSecs);
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#setModemInitTimePreference(int)
			 */
			@Override
			public void setModemInitTimePreference(int timeoutSecs) {
				FirmwareUpdatePreferencesManager.setModemInitTime(timeoutSecs);
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#setModemFWUpdateTimeoutPreference(int)
			 */
			@Override
			public void setModemFWUpdateTimeoutPreference(int timeoutSecs) {
				FirmwareUpdatePreferencesManager.setModemFWUpdateTimeout(timeoutSecs);
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getShowWarningModemFWUpdatePreference()
			 */
			@Override
			public boolean getShowWarningModemFWUpdatePreference() {
				return FirmwareUpdatePreferencesManager.showWarningModemFWUpdate();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getRemoteFWUpdateTimeoutPreference()
			 */
			@Override
			public int getRemoteFWUpdateTimeoutPreference() {
				return FirmwareUpdatePreferencesManager.getRemoteFWUpdateTimeout();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getModemInitTimePreference()
			 */
			@Override
			public int getModemInitTimePreference() {
				return FirmwareUpdatePreferencesManager.getModemInitTime();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getModemFWUpdateTimeoutPreference()
			 */
			@Override
			public int getModemFWUpdateTimeoutPreference() {
				return FirmwareUpdatePreferencesManager.getModemFWUpdateTimeout();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getDefaultShowWarningModemFWUpdatePreference()
			 */
			@Override
			public boolean getDefaultShowWarningModemFWUpdatePreference() {
				return FirmwareUpdatePreferencesManager.getDefaultShowWarningModemFWUpdate();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getDefaultRemoteFWUpdateTimeoutPreference()
			 */
			@Override
			public int getDefaultRemoteFWUpdateTimeoutPreference() {
				return FirmwareUpdatePreferencesManager.getDefaultRemoteFWUpdateTimeout();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getDefaultModemInitPreference()
			 */
			@Override
			public int getDefaultModemInitPreference() {
				return FirmwareUpdatePreferencesManager.getDefaultModemInitTime();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getDefaultModemFWUpdateTimeoutPreference()
			 */
			@Override
			public int getDefaultModemFWUpdateTimeoutPreference() {
				return FirmwareUpdatePreferencesManager.getDefaultModemFWUpdateTimeout();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getXBeeAutoResetPreference()
			 */
			@Override
			public boolean getXBeeAutoResetPreference() {
				return GeneralPreferencesManager.isXBeeAutoResetEnabled();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#getModemUsbDriversTimeout()
			 */
			@Override
			public int getModemUsbDriversTimeout() {
				return FirmwareUpdatePreferencesManager.getModemUsbDriversTimeout();
			}

			/* (non-Javadoc)
			 * @see com.pelviza.xctung.xbee.listeners.IPreferencesListener#setModemUsbDriversTimeout(int)
			 */
			@Override
			public void setModemUsbDriversTimeout(int timeoutSecs) {
				FirmwareUpdatePreferencesManager.setModemUsbDriversTimeout(timeoutSecs);
			}
		};
	}

	/**
	 * Returns the property that indicates whether the cloud selector is active.
	 * 
	 * @return The cloud selector active property.
	 */
	public static SimpleBooleanProperty isCloudSelectorActiveProperty() {
		return isCloudSelectorActive;
	}

	/**
	 * Returns whether the cloud selector is active.
	 * 
	 * @return {@code true} if the cloud selector is active, {@code false} otherwise.
	 */
	public static boolean isCloudSelectorActive() {
		return isCloudSelectorActive.get();
	}

	/**
	 * Sets whether the cloud selector is active.
	 * 
	 * @param active {@code true} to mark the cloud selector as active, {@code false} otherwise.
	 */
	public static void setCloudSelectorActive(boolean active) {
		isCloudSelectorActive.set(active);
	}

	/**
	 * Returns the local devices observable list for the tool.
	 * 
	 * @return The list of connected local devices.
	 */
	public static ObservableList<DigiDevice> getLocalDevices() {
		return localDevices;
	}

	/**
	 * Return the binding for the local devices list.
	 * 
	 * @return IntegerBinding with local devices size.
	 */
	public static IntegerBinding getLocalDevicesSizeBinding() {
		return localDevicesSizeBinding;
	}

	/**
	 * Returns the cloud devices observable list for the tool.
	 * 
	 * @return The list of cloud devices.
	 * 
	 */
	public static ObservableList<DigiDevice> getCloudDevices() {
		return cloudDevices;
	}

	/**
	 * Return the binding for the cloud devices list.
	 *
	 * @return IntegerBinding with cloud devices size.
	 */
	public static IntegerBinding getCloudDevicesSizeBinding() {
		return cloudDevicesSizeBinding;
	}

	/**
	 * Returns the map of devices in the network with their local devices related.
	 *
	 * @return The map with all devices in the network.
	 */
	@SuppressWarnings("unchecked")
	public static ObservableMap<DigiDevice, ObservableList<NetworkNode>> getNetworkDevices() {
		return (ObservableMap<DigiDevice, ObservableList<NetworkNode>>)eclipseContext.get(PROPERTY_NETWORKS_DEVICES);
	}

	/**
	 * Returns the source modem device whose network is the one to which
	 * the specified device belongs.
	 *
	 * @param remoteModem Remote Modem for which you're looking for its source
	 *                    modem that was used to discover it.
	 * @return The local modem device used to discover the given remote modem.
	 *         {@code null} if the remote modem's source modem could not be
	 *         found in the list of local modems.
	 */
	public static LocalXBeeModule getLocalDevice(RemoteXBeeModule remoteModem) {
		LocalXBeeModule lm;
		for (DigiDevice d : localDevices) {
			if (d instanceof Gateway && ((Gateway)d).getXBeeModule() != null)
				d = ((Gateway)d).getXBeeModule();
			// Cellular modules are skipped. The first other local module whose 64-bit address
			// equals the remote node's parent address is returned.
			if (d instanceof LocalXBeeModule
					&& ((LocalXBeeModule)d).getXBeeDevice().getXBeeProtocol() != XBeeProtocol.CELLULAR
					&& ((LocalXBeeModule)d).getXBeeDevice().get64bitAddress().equals(remoteModem.getParentDevice().get64bitAddress())) {
				lm = (LocalXBeeModule)d;
				return lm;
			}
		}
		return null;
	}

	/**
	 * Updates a device in the tables where it's stored.
	 * 
	 * @param device The local/remote/cloud device to update.
	 * 
	 */
	public static void updateDevice(DigiDevice device) {
		if (device instanceof LocalXBeeModule)
			updateDevice(((LocalXBeeModule)device).getXBeeDevice());
		else if (device instanceof RemoteXBeeModule)
			updateDevice(((RemoteXBeeModule)device).getXBeeDevice());
		else if (device instanceof CloudXBeeModule)
			updateDevice(((CloudXBeeModule)device).getCloudDevice());
	}

	/**
	 * Updates an XBee device in the tables where it's stored.
	 * 
	 * @param xbeeDevice The device to update.
	 * 
	 * @see #updateDevice(XBeeDevice, boolean)
	 */
	public static void updateDevice(XBeeDevice xbeeDevice) {
		updateDevice(xbeeDevice, false);
	}

	/**
	 * Updates an XBee device in the tables where it's stored.
	 * 
	 * @param xbeeDevice The device to update.
	 * @param keepCustomNames {@code true} to keep the current custom names, {@code false} to update them.
	 * 
	 * @see #updateDevice(XBeeDevice, boolean, boolean)
	 */
	public static void updateDevice(XBeeDevice xbeeDevice, boolean keepCustomNames) {
		updateDevice(xbeeDevice, keepCustomNames, true);
	}

	/**
	 * Updates an XBee device in the tables where it's stored.
	 * 
	 * @param xbeeDevice The device to update.
	 * @param keepCustomNames {@code true} to keep the current custom names, {@code false} to update them.
	 * @param updateNetwork {@code true} to update the network devices, {@code false} otherwise.
	 */
	private static void updateDevice(XBeeDevice xbeeDevice, boolean keepCustomNames, boolean updateNetwork) {
		// The remote and local branches call each other to keep the network copy and the local
		// copy of the same radio in step. Every recursive call passes updateNetwork false, so the
		// recursion stops after one hop.
		if (xbeeDevice == null)
			return;

		// Check whether it is a remote or a local device.
		if (xbeeDevice.isRemote()) {
			// Get the map with all the discovered devices.
			ObservableMap<DigiDevice, ObservableList<NetworkNode>> networkDevices = XStudioAddon.getNetworkDevices();
			// Iterate over the nodes list for each network.
			Iterator<DigiDevice> mapIterator = networkDevices.keySet().iterator();
			while (mapIterator.hasNext()) {
				ObservableList<NetworkNode> nodes = networkDevices.get(mapIterator.next());
				// Iterate through each node.
				Iterator<NetworkNode> listIterator = nodes.iterator();
				while (listIterator.hasNext()) {
					NetworkNode node = listIterator.next();
					// Check MAC.
					if (node.getMacAddress().equalsIgnoreCase(xbeeDevice.getAddressString())
							&& node.getDigiDevice() instanceof RemoteXBeeModule) {
						// Get device currently held by the node.
						RemoteXBeeModule currentDevice = (RemoteXBeeModule)node.getDigiDevice();
						// Update the XBeeDevice.
						currentDevice.setXBeeDevice(xbeeDevice);
						// Send to update the tabs if opened.
						HashMap<String, Object> map = new HashMap<>();
						map.put("DEVICE", currentDevice);
						xstudioEventBroker.send("TAB_DEVICE_UPDATED", map);

						if (updateNetwork) {
							// Update the local device with the same address.
							LocalXBeeModule parentDevice = getDevice(xbeeDevice);
							if (parentDevice != null) {
								XBeeDevice newDevice = XBeeDevice.changeDeviceProtocol(xbeeDevice, xbeeDevice.getXBeeProtocol());
								newDevice.setXBeeInterface(parentDevice.getXBeeDevice().getXBeeInterface());
								updateDevice(newDevice, keepCustomNames, false);
							}
						}
					}
				}
			}
			// The remote branch never adds to localDevices. A remote device that is not already a
			// node is ignored.
			return;
		}

		// Obtain the local device.
		LocalXBeeModule localDevice = getDevice(xbeeDevice);
		// A gateway's module (over MQTT or SSH) is shown by its gateway, not listed as a device of its own.
		if (localDevice == null && ((Object) xbeeDevice.getXBeeInterface() instanceof XBeeMqttInterface
				|| (Object) xbeeDevice.getXBeeInterface() instanceof WiSunUbusDevice.SSHInterface))
			return;
		HashMap<String, Object> map = new HashMap<>();
		// Check if the device is contained in the list.
		if (localDevice == null) {
			// It is not, create it and add it to the list.
			LocalXBeeModule newDevice = new LocalXBeeModule(xbeeDevice);
			localDevices.add(newDevice);
			// Send to update the devices sidebar.
			map.put("DEVICE", newDevice);
			xstudioEventBroker.send("LOCAL_DEVICE_ADDED", map);
		} else {
			// Update the XBeeDevice.
			localDevice.setXBeeDevice(xbeeDevice, keepCustomNames);
			// Send to update the tabs if opened.
			map.put("DEVICE", localDevice);
			xstudioEventBroker.send("TAB_DEVICE_UPDATED", map);
		}

		// A local radio may also appear as a node in another radio's network. Each such node gets
		// a copy of the new device that keeps that node's own interface.
		if (updateNetwork) {
			// Get the map with all the discovered devices.
			ObservableMap<DigiDevice, ObservableList<NetworkNode>> networkDevices = XStudioAddon.getNetworkDevices();
			// Iterate over the nodes list for each network.
			Iterator<DigiDevice> mapIterator = networkDevices.keySet().iterator();
			while (mapIterator.hasNext()) {
				ObservableList<NetworkNode> nodes = networkDevices.get(mapIterator.next());
				// Iterate on the nodes to find out if there is some matching device.
				Iterator<NetworkNode> listIterator = nodes.iterator();
				while (listIterator.hasNext()) {
					NetworkNode node = listIterator.next();
					if (node.getMacAddress().equalsIgnoreCase(xbeeDevice.getAddressString())
							&& node.getDigiDevice() instanceof RemoteXBeeModule) {
						// Get device currently held by the node.
						RemoteXBeeModule remoteDevice = (RemoteXBeeModule)node.getDigiDevice();
						// Update the XBeeDevice.
						XBeeDevice newDevice = XBeeDevice.changeDeviceProtocol(xbeeDevice, xbeeDevice.getXBeeProtocol());
						newDevice.setXBeeInterface(remoteDevice.getXBeeDevice().getXBeeInterface());
						// updateNetwork is false here, so the remote branch does not search for
						// this local device again.
						updateDevice(newDevice, keepCustomNames, false);
					}
				}
			}
		}
	}

	/**
	 * Updates a cloud device in the table.
	 * 
	 * @param cloudDevice The cloud device to update.
	 * 
	 */
	public static void updateDevice(CloudDevice cloudDevice) {
		CloudXBeeModule device = getDevice(cloudDevice);
		HashMap<String, Object> map = new HashMap<>();

		// Check if the device is contained in the list.
		if (device == null) {
			// It is not, create it and add to the list.
			CloudXBeeModule newDevice = new CloudXBeeModule(cloudDevice);
			cloudDevices.add(newDevice);
			// Send to update the devices sidebar.
			map.put("DEVICE", newDevice);
			xstudioEventBroker.send("CLOUD_DEVICE_ADDED", map);
		} else {
			// Update the cloud device.
			device.setCloudDevice(cloudDevice);
			// Send to update the tabs if opened.
			map.put("DEVICE", device);
			xstudioEventBroker.send("TAB_DEVICE_UPDATED", map);
		}
	}

	/**
	 * Returns the device contained in the table by the XBee device instance.
	 * 
	 * @param xbeeDevice The XBee device to look for.
	 * 
	 * @return The {@code LocalXBeeModule} whose XBee Device is the same
	 *         as the one introduced. {@code null} if it couldn't be found.
	 */
	public static LocalXBeeModule getDevice(XBeeDevice xbeeDevice) {
		if (xbeeDevice == null)
			return null;

		LocalXBeeModule device = null;
		// Try to find it in the devices list.
		Iterator<DigiDevice> iterator = localDevices.iterator();
		while (iterator.hasNext()) {
			DigiDevice next = iterator.next();
			if (next instanceof LocalXBeeModule
					&& ((LocalXBeeModule)next).getXBeeDevice().equals(xbeeDevice)) {
				device = (LocalXBeeModule)next;
				break;
			}
		}
		return device;
	}

	/**
	 * Returns the device related to the given {@code XBeeDevice} contained
	 * in the network of the given local device.
	 * 
	 * @param xbeeDevice The XBee device to look for.
	 * @param localDevice The local device that holds the searched device in the
	 *                    devices network.
	 * 
	 * @return The {@code RemoteXBeeModule} whose XBee Device has the same
	 *         address as the one introduced. {@code null} if it couldn't be found.
	 */
	public static RemoteXBeeModule getDevice(XBeeDevice xbeeDevice, LocalXBeeModule localDevice) {
		if (xbeeDevice == null || localDevice == null)
			return null;

		ObservableList<NetworkNode> nodes = getNetworkDevices().get(localDevice);
		if ((nodes == null) || (nodes.isEmpty()))
			return null;

		Iterator<NetworkNode> listIterator = nodes.iterator();
		while (listIterator.hasNext()) {
			NetworkNode node = listIterator.next();
			// Every node in the list is assumed to hold a RemoteXBeeModule. A node holding any
			// other kind throws ClassCastException here.
			if (node.getMacAddress().equalsIgnoreCase(xbeeDevice.getAddressString()))
				return (RemoteXBeeModule)node.getDigiDevice();
		}

		return null;
	}

	/**
	 * Returns the cloud device contained in the table by the cloud device instance.
	 * 
	 * @param cloudDevice The cloud device to look for.
	 * 
	 * @return The {@code CloudXBeeModule} whose cloud Device is the same
	 *         as the one introduced. {@code null} if it couldn't be found.
	 */
	public static CloudXBeeModule getDevice(CloudDevice cloudDevice) {
		if (cloudDevice == null)
			return null;

		CloudXBeeModule device = null;
		// Try to find it in the devices list.
		Iterator<DigiDevice> iterator = cloudDevices.iterator();
		while (iterator.hasNext()) {
			DigiDevice next = iterator.next();
			if (next instanceof CloudXBeeModule
					&& ((CloudXBeeModule)next).getCloudDevice().equals(cloudDevice)) {
				device = (CloudXBeeModule)next;
				break;
			}
		}
		return device;
	}

	/**
	 * Returns the absolute path of the folder containing the local firmware binary files.
	 * 
	 * @return The String containing the firmware folder path.
	 * 
	 * @see {@link #FOLDER_FIRMWARE}
	 */
	public static String getFirmwaresDirPath() {
		// Unlike the other folders, this path is resolved against the process working directory,
		// not a plugin bundle.
		return completePath(new File(FOLDER_FIRMWARE).getAbsolutePath());
	}

	/**
	 * Returns the absolute path of the folder containing the local cloud descriptor files.
	 * 
	 * @return The String containing the cloud descriptors folder path.
	 * 
	 * @see {@link #FOLDER_CLOUD_DESCRIPTORS}
	 */
	public static String getCloudDescriptorsDirPath() {
		return getDirPath(FOLDER_CLOUD_DESCRIPTORS);
	}

	/**
	 * Returns the absolute path of the folder containing the local meta profile files.
	 * 
	 * @return The String containing the meta profiles folder path.
	 * 
	 * @see {@link #FOLDER_METAPROFILES}
	 */
	public static String getMetaProfilesDirPath() {
		return getDirPath(FOLDER_METAPROFILES);
	}

	/**
	 * Returns the absolute path of the folder containing the local API frames files.
	 * 
	 * @return The String containing the API frames folder path.
	 * 
	 * @see {@link #FOLDER_API_FRAMES}
	 */
	public static String getAPIFramesDirPath() {
		return getDirPath(PLUGIN_DATA_ID, FOLDER_API_FRAMES);
	}

	/**
	 * Returns the absolute path of the folder containing the local XBee products files.
	 *
	 * @return The String containing the XBee Products folder path.
	 *
	 * @see {@link #FOLDER_XBEE_PRODUCTS}
	 */
	public static String getXBeeProductsDirPath() {
		return getDirPath(FOLDER_XBEE_PRODUCTS);
	}

	/**
	 * Returns the absolute path of the folder containing the given folder name in xstudio.app plugin.
	 * 
	 * @param folderName The name of the folder inside the current plugin.
	 * 
	 * @return The String containing the desired folder path.
	 */
	private static String getDirPath(String folderName) {
		return getDirPath(PLUGIN_ID, folderName);
	}

	/**
	 * Returns the absolute path of the folder containing the given folder name in plugin.
	 * 
	 * @param pluginID Name of the desired plugin
	 * @param folderName The name of the folder to look for.
	 * 
	 * @return The String containing the desired folder path.
	 */
	private static String getDirPath(String pluginID, String folderName) {
		Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(pluginID);
		// Returns null when the plugin is not installed.
		if (bundle == null)
			return null;

		URL url = FileLocator.find(bundle, new Path(folderName), null);
		// A missing folder is created inside the bundle's location and looked up again. The method
		// returns null if it still cannot be found.
		if (url == null) {
			// Folder not found, create it.
			try {
				File files = FileLocator.getBundleFile(bundle);
				// Check if the folder exists.
				if (!new File(files, folderName).exists()) {
					// Folder doesn't exist, create it.
					new File(files, folderName).mkdirs();
				}
				// Check again if the folder is there.
				url = FileLocator.find(bundle, new Path(folderName), null);
				if (url == null)
					return null;
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
			}
		}

		try {
			// toFileURL turns the bundle URL into a file: URL so that getFile yields a filesystem
			// path.
			return completePath(FileLocator.toFileURL(url).getFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Completes the given path by adding this system's file separator at the end if not present.
	 * 
	 * @param path The String with this system's folder path.
	 * 
	 * @return The path ending with the file separator.
	 */
	public static String completePath(String path) {
		// For example, "/data/fw" becomes "/data/fw/" with '/' as separator. A null or empty path
		// is returned unchanged.
		String slash = System.getProperty("file.separator", "/");
		if (path != null && path.length() > 0) {
			if (!path.endsWith(slash))
				path += slash;
		}
		return path;
	}

	/**
	 * Returns the list with remote nodes discovered in the network of the specified local device.
	 * 
	 * @param device Local device to get the network devices.
	 * 
	 * @return The {@code ObservableList} with all the modems that were discovered
	 *         in the network to which the specified device belongs.
	 */
	public static synchronized ObservableList<NetworkNode> getNetworkDevices(DigiDevice device) {
		ObservableMap<DigiDevice, ObservableList<NetworkNode>> networkDevices = XStudioAddon.getNetworkDevices();

		// The first request for a device creates and stores an empty list, so this never returns
		// null. The returned list is the live one held in the context.
		if (!networkDevices.containsKey(device))
			networkDevices.put(device, FXCollections.observableArrayList());

		return networkDevices.get(device);
	}

	/**
	 * Gets a {@code NetworkNode} from its 64-bit address, inside the network of a given node.
	 * 
	 * @param dev The local device that holds the network.
	 * @param macDir The address of the node to get.
	 * 
	 * @return The {@code NetworkNode} with that address on the given network, null if there isn't.
	 */
	public static synchronized NetworkNode getNetworkDeviceByAddress(DigiDevice dev, String macDir) {
		ObservableList<NetworkNode> nodes = getNetworkDevices(dev);
		Iterator<NetworkNode> it = nodes.iterator();
		NetworkNode node;
		while (it.hasNext()) {
			node = it.next();
			if (node.getMacAddress().equalsIgnoreCase(macDir))
				return node;
		}
		return null;
	}

	/**
	 * Updates list of remote nodes discovered in the network of the specified local device.
	 * 
	 * @param newList Host device's list of discovered nodes
	 * @param hostDevice local module for which we are updating its corresponding discovered 
	 *                   nodes list 
	 */
	public static synchronized void updateNetworkDevices(ObservableList<NetworkNode> newList, DigiDevice hostDevice) {
		// A null list leaves the stored network untouched, while an empty list clears it.
		if (newList == null)
			return;

		ObservableMap<DigiDevice, ObservableList<NetworkNode>> networkDevices = XStudioAddon.getNetworkDevices();
		// Get the current nodes in the network.
		ObservableList<NetworkNode> currentNetworkDevices;
		// If the map does not contains the given device, add it.
		if (networkDevices.containsKey(hostDevice)) {
			// Get the network.
			currentNetworkDevices = networkDevices.get(hostDevice);
			// Clear the devices list so no repeated remote objects are there.
			clearNetworkDevices(hostDevice);
		} else {			
			// Add a new entry for host device in the map.
			currentNetworkDevices = FXCollections.observableArrayList();
			networkDevices.put(hostDevice, currentNetworkDevices);
		}

		// Update the network nodes.
		NetworkNode refreshedNode;
		Iterator<NetworkNode> iterator = newList.iterator();
		while (iterator.hasNext()) {
			refreshedNode = iterator.next();
			// One NETWORK_DEVICE_ADDED event is sent per node, in the order of newList.
			currentNetworkDevices.add(refreshedNode);
			HashMap<String, Object> map = new HashMap<>();
			map.put("NETWORK_DEVICE", refreshedNode);
			xstudioEventBroker.send("NETWORK_DEVICE_ADDED", map);
		}
	}

	/**
	 * Clears the list of remote nodes discovered in the network of the specified local device.
	 *
	 * @param hostDevice local module for which we want to empty its network list. 
	 */
	public static synchronized void clearNetworkDevices (DigiDevice hostDevice) {
		ObservableList<NetworkNode> currentNetworkDevices = getNetworkDevices().get(hostDevice);
		// Only an existing entry is cleared and announced. A device with no entry gets no list and
		// no NETWORK_CLEARED event.
		if (currentNetworkDevices != null) {
			currentNetworkDevices.clear();
			xstudioEventBroker.send("NETWORK_CLEARED", null);
		}
	}

	/**
	 * Sets the network of nodes of the specified device if it has none yet.
	 * 
	 * @param network {@code Network} with the information of the network.
	 * @param device Local device to update its corresponding network.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void updateNetwork(Network network, DigiDevice device) {
		ObservableMap<DigiDevice, Network> networks = (ObservableMap<DigiDevice, Network>)eclipseContext.get(PROPERTY_NETWORKS);
		// Only the first Network stored for a device is kept. Later calls for the same device
		// leave it unchanged.
		if (!networks.containsKey(device))
			networks.put(device, network);
	}

	/**
	 * Returns the current network of nodes of the specified device.
	 * 
	 * @param dev The local device to get its network.
	 * 
	 * @return The {@code Network} of the given device.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Network getNetwork(DigiDevice dev) {
		return ((ObservableMap<DigiDevice, Network>)eclipseContext.get(PROPERTY_NETWORKS)).get(dev);
	}

	/**
	 * Returns all connections for the given local device: the connections of
	 * its network plus the manually created ones.
	 * 
	 * @param dev The local module for which to retrieve its associated connections
	 * 
	 * @return List of {@code Connection}s related to the given local module 
	 *
	 * @see {@link #getManualConnections(DigiDevice)}
	 */
	public static synchronized List<Connection> getConnections(DigiDevice dev) {
		// Get the connections of the network.
		Network network = getNetwork(dev);
		// A device without a network still gets its manual connections. The result is a new list,
		// so adding to it changes neither source.
		List<Connection> connections = network != null ? network.getConnectionsList() : Collections.emptyList();

		// Get the manual connections.
		List<Connection> mConnections = getManualConnections(dev);

		// Concat the connections.
		return Stream.concat(connections.stream(), mConnections.stream()).collect(Collectors.toList());
	}

	/**
	 * Returns the list of manually created connections of the given local device,
	 * creating it if needed.
	 * 
	 * @param dev The local module for which to obtain the manually created connections.
	 * 
	 * @return mConnections {@code java.util.List} of manual connections
	 */
	@SuppressWarnings("unchecked")
	public static synchronized List<Connection> getManualConnections(DigiDevice dev) {
		// Get the manual connections context.
		ObservableMap<DigiDevice, ObservableList<Connection>> mConnections = (ObservableMap<DigiDevice, ObservableList<Connection>>)eclipseContext.get(PROPERTY_NETWORKS_CONNECTIONS);
		// If it is not in the map, add it.
		if (!mConnections.containsKey(dev))
			mConnections.put(dev, FXCollections.observableArrayList());

		// This is the live list from the context, so additions made through it are seen by every
		// other caller.
		return mConnections.get(dev);
	}

	/**
	 * Shows an error dialog with the specified title and message.
	 * 
	 * @param title The title for the error dialog.
	 * @param message The message for the error dialog.
	 * 
	 * @see #openError(String, String, Window, boolean)
	 */
	public static void openError(String title, String message) {
		openError(title, message, window, false);
	}

	/**
	 * Shows an asynchronous error dialog with the specified title and message.
	 * 
	 * @param title The title for the error dialog.
	 * @param message The message for the error dialog.
	 * 
	 * @see #openError(String, String, Window, boolean)
	 */
	public static void openErrorAsync(String title, String message) {
		openError(title, message, window, true);
	}

	/**
	 * Shows an error dialog with the specified title and message.
	 * 
	 * @param title The title for the error dialog.
	 * @param message The message for the error dialog.
	 * @param window The {@code Window} owner for the error dialog.
	 * @param async {@code true} to show the dialog without waiting, {@code false} to show it and wait.
	 */
	public static void openError(String title, String message, Window window, boolean async) {
		// Log error dialog.
		AppLogger.logDebug(String.format("Open error dialog: '%s'.", title), XStudioAddon.class);

		// Alerts are created and shown on the JavaFX thread. showAndWait throws
		// IllegalStateException from any other thread.
		Alert alert = createDialog(title, new Label(message), AlertType.ERROR, null, window, null);
		if (async)
			alert.show();
		else
			alert.showAndWait();
	}

	/**
	 * Shows an information dialog with the specified title and message in the
	 * main window.
	 * 
	 * @param title The title for the information dialog.
	 * @param message The message for the information dialog.
	 * 
	 * @see #openInformation(String, String, Window)
	 */
	public static void openInformation(String title, String message) {
		openInformation(title, message, window);
	}

	/**
	 * Shows an information dialog with the specified title and message an
	 * owner window.
	 * 
	 * @param title The title for the information dialog.
	 * @param message The message for the information dialog.
	 * @param window The owner of the dialog.
	 * 
	 * @see #createDialog(String, Node, Alert.AlertType, String, Window, ButtonType...)
	 */
	public static void openInformation(String title, String message, Window window) {
		// Log information dialog.
		AppLogger.logDebug(String.format("Open information dialog: '%s'.", title), XStudioAddon.class);

		createDialog(title, new Label(message), AlertType.INFORMATION, null, window, null).showAndWait();
	}

	/**
	 * Shows a question dialog with 'Yes' and 'No' options in the main window.
	 * The dialog is of {@code Alert.AlertType#CONFIRMATION}.
	 * 
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * 
	 * @return {@code true} if the user selected the 'Yes' option, {@code false} otherwise.
	 * 
	 * @see #openQuestion(String, String, Window)
	 */
	public static boolean openQuestion(String title, String message) {
		return openQuestion(title, message, window);
	}

	/**
	 * Shows a question dialog with 'Yes' and 'No' options in the main window.
	 * 
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * @param warning {@code true} for a warning dialog, {@code false} for a confirmation dialog.
	 * 
	 * @return {@code true} if the user selected the 'Yes' option, {@code false} otherwise.
	 * 
	 * @see #openQuestion(String, String, Window, Alert.AlertType)
	 */
	public static boolean openQuestion(String title, String message, boolean warning) {
		return openQuestion(title, message, window, warning ? Alert.AlertType.WARNING : Alert.AlertType.CONFIRMATION);
	}

	/**
	 * Shows a question dialog with 'Yes' and 'No' options in the specified window.
	 * The dialog is of {@code Alert.AlertType#CONFIRMATION}.
	 * 
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * @param window The owner of the dialog.
	 * 
	 * @return {@code true} if the user selected the 'Yes' option, {@code false} otherwise.
	 * 
	 * @see #openQuestion(String, String, Window, Alert.AlertType)
	 */
	public static boolean openQuestion(String title, String message, Window window) {
		return openQuestion(title, message, window, AlertType.CONFIRMATION);
	}

	/**
	 * Shows a question dialog with 'Yes' and 'No' options in the specified window.
	 * 
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * @param window The owner of the dialog.
	 * @param type The alert type of the dialog. {@code AlertType.CONFIRMATION}, {@code AlertType.INFORMATION},
	 *             {@code AlertType.WARNING} or {@code AlertType.ERROR}.
	 * 
	 * @return {@code true} if the user selected the 'Yes' option, {@code false} otherwise.
	 * 
	 * @see #openQuestion(String, String, Window, Alert.AlertType, String, String)
	 */
	public static boolean openQuestion(String title, String message, Window window, Alert.AlertType type) {
		Boolean answer = openQuestion(title, message, window, type, null, null);
		// A dialog closed without choosing either button counts as "No".
		return answer != null ? answer.booleanValue() : false;
	}

	/**
	 * Shows a question dialog with 'Yes' and 'No' options in the specified window.
	 * 
	 * @param title The title for the question dialog.
	 * @param message The message for the question dialog.
	 * @param window The owner of the dialog.
	 * @param type The alert type of the dialog. {@code AlertType.CONFIRMATION}, {@code AlertType.INFORMATION},
	 *             {@code AlertType.WARNING} or {@code AlertType.ERROR}.
	 * @param confirmText The text for the confirm button.
	 * @param cancelText The text for the cancel button.
	 * 
	 * @return {@code Boolean} indicating the button selected: {@code true} for confirm button, {@code false}
	 *         for cancel button, {@code null} if none was selected.
	 * 
	 * @see #createDialog(String, Node, Alert.AlertType, String, Window, ButtonType...)
	 * @see #openQuestion(String, String, Window, Alert.AlertType)
	 * 
	 */
	public static Boolean openQuestion(String title, String message, Window window, Alert.AlertType type, String confirmText, String cancelText) {
		// Log information dialog.
		AppLogger.logDebug(String.format("Open question dialog: '%s'.", title), XStudioAddon.class);

		Alert alert = createDialog(title, new Label(message), type, null, window, ButtonType.YES, ButtonType.NO);

		if (confirmText != null) {
			// Only the labels change. The result below is still compared against ButtonType.YES
			// and ButtonType.NO, so relabelling does not change the returned value.
			Button confirmButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
			if (confirmButton != null)
				confirmButton.setText(confirmText);
		}

		if (cancelText != null) {
			Button cancelButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
			if (cancelButton != null)
				cancelButton.setText(cancelText);
		}

		Optional<ButtonType> result = alert.showAndWait();
		// The identity comparison works because these exact constants were passed to createDialog.
		if (result.isPresent() && result.get() == ButtonType.YES)
			return true;
		else if  (result.isPresent() && result.get() == ButtonType.NO)
			return false;
		else
			return null;
	}

	/**
	 * Shows a dialog with the specified title and message with the provided
	 * options in comparison to the default which will be just an 'OK' button.
	 * 
	 * @param title The title for the dialog.
	 * @param message The message of the dialog.
	 * @param alertType The dialog type. Use {@code AlertType.INFORMATION},
	 *        {@code AlertType.CONFIRMATION}, {@code AlertType.WARNING} or
	 *        {@code AlertType.ERROR}.
	 * @param owner The {@code Window} to be the owner of the dialog.
	 * @param buttons The {@code ButtonType} array with all the buttons wanted for the dialog.
	 * 
	 * @return The optional {@code ButtonType} clicked.
	 * 
	 * @see #openDialog(String, Node, Alert.AlertType, String, Window, ButtonType...)
	 */
	public static Optional<ButtonType> openDialog(String title, String message, AlertType alertType, Window owner, ButtonType... buttons) {
		return openDialog(title, new Label(message), alertType, null, owner, buttons);
	}

	/**
	 * Shows a dialog with the specified title and node as content with the provided
	 * options in comparison to the default which will be just an 'OK' button.
	 * 
	 * @param title The title for the dialog.
	 * @param content The content of the dialog.
	 * @param alertType The dialog type. Use {@code AlertType.INFORMATION},
	 *        {@code AlertType.CONFIRMATION}, {@code AlertType.WARNING} or
	 *        {@code AlertType.ERROR}.
	 * @param styleClass The class that will be added to the dialog. This
	 *        class can be used to redefine specific styles for the dialogs.
	 * @param owner The {@code Window} to be the owner of the dialog.
	 * @param buttons The {@code ButtonType} array with all the buttons wanted for the dialog.
	 * 
	 * @return The optional {@code ButtonType} clicked.
	 * 
	 * @see #createDialog(String, Node, Alert.AlertType, String, Window, ButtonType...)
	 */
	public static Optional<ButtonType> openDialog(String title, Node content, AlertType alertType, String styleClass, Window owner, ButtonType... buttons) {
		// Log information dialog.
		AppLogger.logDebug(String.format("Open dialog: '%s'.", title), XStudioAddon.class);

		return createDialog(title, content, alertType, styleClass, owner, buttons).showAndWait();
	}

	/**
	 *  Creates the dialog to display modal information to the user.
	 * 
	 * @param title The title for the dialog.
	 * @param content The content of the dialog.
	 * @param alertType The dialog type. Use {@code AlertType.INFORMATION},
	 *        {@code AlertType.CONFIRMATION}, {@code AlertType.WARNING} or
	 *        {@code AlertType.ERROR}.
	 * @param styleClass The class that will be added to the dialog. This
	 *        class can be used to redefine specific styles for the dialogs.
	 * @param owner The {@code Window} to be the owner of the dialog.
	 * @param buttons The {@code ButtonType} array with all the buttons wanted for the dialog.
	 * 
	 * @return The alert dialog created.
	 */
	public static Alert createDialog(String title, Node content, AlertType alertType, String styleClass, Window owner, ButtonType... buttons) {
		Alert alert = new Alert(alertType);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);

		if (styleClass != null) alert.getDialogPane().getStyleClass().add(styleClass);

		alert.getDialogPane().applyCss();
		// Without an explicit owner the main window is used. That window is only set once the main
		// window's widget event has been handled.
		alert.initOwner((owner == null) ? XStudioAddon.window : owner);
		alert.setTitle(title);
		alert.setHeaderText(null);

		// Depending on the kind of content node, set it accordingly.
		if (content instanceof Label)
			alert.getDialogPane().setContentText(((Label)content).getText());	
		else if (content instanceof Text)
			alert.getDialogPane().setContentText(((Text)content).getText());
		else
			alert.getDialogPane().setContent(content);

		// Set dialogs buttons.
		if (buttons != null) alert.getButtonTypes().setAll(buttons);

		return alert;
	}

	/**
	 * Creates a {@code ProgressDialog} with a calculated height depending
	 * on the length of the {@code text}.
	 * 
	 * @param worker The {@code Worker} used for the dialog, used to keep
	 *               track of the progress.
	 * @param owner The {@code Window} to be the owner of the dialog.
	 * @param title The title for the dialog.
	 * @param content The content text of the dialog.
	 * 
	 * @return A {@code ProgressDialog} with all needed to represent the text and
	 *         progress in a nice way inside the app.
	 *         
	 * @see #calculateDialogHeight(String)
	 */
	public static ProgressDialog createProgressDialog(Worker<?> worker, Stage owner, String title, String content) {
		// Get the dialog height depending on the text.
		int dialogHeight = calculateDialogHeight(content);

		// Create dialog with needed options.
		ProgressDialog pd = new ProgressDialog(worker);
		pd.setTitle(title);
		pd.initModality(Modality.WINDOW_MODAL);
		pd.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		pd.initOwner(owner);
		pd.setHeaderText(null);
		pd.getDialogPane().setPrefHeight(dialogHeight);
		pd.setContentText(content);

		return pd;
	}

	/**
	 * Creates the group progress dialog for the tool.
	 * 
	 * @param mainStage Stage for the main window.
	 * @param title Title for the dialog.
	 * @param configs LinkedHashMap containing the tasks and text to show.
	 * @param options Array with the buttons to add to the dialog.
	 * 
	 * @return The created dialog.
	 * 
	 * @see #formatDialog(LinkedHashMap)
	 */
	public static Alert createGroupProgressDialog(Stage mainStage, String title, LinkedHashMap<IBackgroundTask, String> configs, ButtonType... options) {
		// Log error dialog.
		AppLogger.logDebug("Open Group progress dialog.", XStudioAddon.class);

		// Create the group progress dialog.
		groupProgressDialog = new Alert(AlertType.INFORMATION);
		groupProgressDialog.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		groupProgressDialog.getDialogPane().applyCss();
		groupProgressDialog.initOwner(window);
		groupProgressDialog.setHeaderText(null);
		// Set the options for dialog.
		groupProgressDialog.getButtonTypes().setAll(options);
		groupProgressDialog.setTitle(title);

		// Load dialog content.
		FXMLLoader loader = new FXMLLoader(XStudioAddon.class.getResource(FXML_PROGRESS_DIALOG));
		loader.setResources(getBundle());

		// If the layout fails to load, the dialog is still returned, without content and without
		// formatting.
		try {
			// Set content.
			groupProgressDialog.getDialogPane().setContent(loader.load());

			// Get controller class.
			groupProgressDialogController = loader.getController();

			// Format the dialog (fill the tasks and UI).
			formatDialog(configs);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return groupProgressDialog;
	}

	/**
	 * Formats the dialog (fills tasks and UI elements) according to the number of tasks.
	 * 
	 * @param configs LinkedHashMap with the configurations of each task (subtext).
	 */
	public static void formatDialog(LinkedHashMap<IBackgroundTask, String> configs) {
		// This does nothing until createGroupProgressDialog has loaded a controller.
		if (groupProgressDialogController != null)
			groupProgressDialogController.formatDialog(configs);
	}

	/**
	 * Calculates the dialog height depending on the length of the given
	 * text and the number of line breaks ("\n").
	 * <p><b>NOTE:</b> The height is accumulative, each wrap and each
	 * line break adds some pixels to the height.</p>
	 * 
	 * @param content The given text to have its corresponding height
	 *                calculated.
	 * 
	 * @return The recommended dialog height for the given text.
	 * 
	 * @see #createProgressDialog(Worker, Stage, String, String)
	 */
	public static int calculateDialogHeight(String content) {
		// Example: 100 characters with two line breaks give 100 / 47 = 2 wraps (integer division),
		// so 120 + 18 * 2 + 18 * 2 = 192 pixels. A null content throws NullPointerException.
		int dialogHeight = PROGRESS_DIALOG_MIN_HEIGHT;
		// Get the wraps depending on character quantity.
		double wrappings = content.length() / MIN_NUM_CHARS_TO_WRAP;

		if (wrappings > 0)
			dialogHeight += GROWTH_PER_WRAP * (int)wrappings;

		// Count the '\n' characters.
		String ndl = "\n"; // new dialog line.
		int index = 0;
		int repetitions = 0;
		while (index != -1) {
			index = content.indexOf(ndl, index);
			if (index != -1) {
				repetitions++;
				// Moving past each match counts occurrences without finding the same break twice.
				index += ndl.length();
			}
		}
		// Add GROWTH_PER_WRAP pixels per line break.
		dialogHeight += GROWTH_PER_WRAP * repetitions;

		return dialogHeight;
	}

	/**
	 * Creates a dialog of the given type and content that will have a 'Don't show again'
	 * {@code CheckBox}.
	 * 
	 * @param title The title for the dialog.
	 * @param content The content of the dialog.
	 * @param alertType The dialog type. Use {@code AlertType.INFORMATION},
	 *        {@code AlertType.CONFIRMATION}, {@code AlertType.WARNING} or
	 *        {@code AlertType.ERROR}.
	 * @param styleClass The class that will be added to the dialog. This
	 *        class can be used to redefine specific styles for the dialogs.
	 * @param owner The {@code Window} to be the owner of the dialog.
	 * @param action The code that will get executed when the checkbox is modified.
	 * @param buttons The {@code ButtonType} array with all the buttons wanted for the dialog.
	 * 
	 * @return The alert dialog created. Will show a "Don't show again"{@code CheckBox}
	 *             between the text and the buttons, within the dialog.
	 * 
	 * @see #createDialog(String, Node, Alert.AlertType, String, Window, ButtonType...)
	 * @see #openDontShowAgainInfo(String, String, Consumer)
	 * @see #openDontShowAgainInfo(String, Node, String, Consumer)
	 * @see #openDontShowAgainQuestion(String, String, String, Consumer)
	 */
	public static Alert createDontShowAgainDialog (String title, Node content, AlertType alertType, String styleClass, Window owner, Consumer<Boolean> action, ButtonType... buttons) {
		// Log information dialog.
		AppLogger.logDebug(String.format("Open don't show again dialog: '%s'.", title), XStudioAddon.class);

		// Create regular dialog.
		Alert alert = createDialog(title, content, alertType, styleClass, owner, buttons);
		// Copy the graphic for later use.
		Node graphic = alert.getDialogPane().getGraphic();

		// The replacement pane overrides createDetailsButton, so the pane's details toggle becomes
		// the "do not show again" checkbox. A new DialogPane starts with no buttons, no graphic
		// and no content, so the buttons and graphic are set on it again below.
		alert.setDialogPane(new DialogPane() {
			/**
			 * Creates a details button that shows a checkbox instead.
			 */
			@Override
			protected Node createDetailsButton() {
				CheckBox detailsButton = new CheckBox();
				detailsButton.setText(getBundle().getString("general.do_not_show_again"));

				// Add the action for the check box.
				if (action != null)
					detailsButton.setOnAction(event -> {
						action.accept(detailsButton.isSelected());
					});

				return detailsButton;
			}
		});

		// Set dialogs buttons.
		if (buttons != null) alert.getButtonTypes().setAll(buttons);

		// Set the dialog expandable to appear the checkbox below the text.
		alert.getDialogPane().setExpandableContent(new Group());
		alert.getDialogPane().setExpanded(true);

		// Set the context icon.
		alert.getDialogPane().setGraphic(graphic);
		// Using the preferred size as the minimum stops the pane from shrinking and cutting off
		// the text.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setResizable(false);

		return alert;
	}

	/**
	 * Shows an information dialog with the specified title, content and
	 * a 'Don't show again' {@code CheckBox}.
	 * 
	 * @param title The title for the dialog.
	 * @param content The content for the dialog.
	 * @param action Used to get notified when the checkbox stage changes.
	 * 
	 * @see #createDontShowAgainDialog(String, Node, AlertType, String, Window, Consumer, ButtonType...)
	 * @see #openDontShowAgainQuestion(String, String, String, Consumer)
	 * @see #openDontShowAgainInfo(String, Node, String, Consumer)
	 */
	public static void openDontShowAgainInfo(String title, String content, Consumer<Boolean> action) {
		openDontShowAgainInfo(title, new Text(content), null, action);
	}

	/**
	 * Shows an information dialog with the specified title, content and
	 * a 'Don't show again' {@code CheckBox}.
	 * 
	 * @param title The title for the dialog.
	 * @param content The content for the dialog.
	 * @param styleClass Extra CSS used to edit styles for the dialog.
	 * @param action Used to get notified when the checkbox stage changes.
	 * 
	 * @see #createDontShowAgainDialog(String, Node, AlertType, String, Window, Consumer, ButtonType...)
	 * @see #openDontShowAgainInfo(String, String, Consumer)
	 * @see #openDontShowAgainQuestion(String, String, String, Consumer)
	 */
	public static void openDontShowAgainInfo(String title, Node content, String styleClass, Consumer<Boolean> action) {
		Alert alert = createDontShowAgainDialog(title, content,
				AlertType.INFORMATION, styleClass, window, action, ButtonType.OK);
		// The pane created in createDialog was replaced, so the content is set again on the
		// current pane.
		if (content instanceof Text)
			alert.getDialogPane().setContentText(((Text)content).getText());
		else
			alert.getDialogPane().setContent(content);
		// Show the dialog.
		alert.showAndWait();
	}

	/**
	 * Shows a question dialog with the specified title, content and
	 * a 'Don't show again' {@code CheckBox}.
	 * 
	 * @param title The title for the dialog.
	 * @param message The message for the dialog.
	 * @param styleClass Extra CSS used to edit styles for the dialog.
	 * @param action Used to get notified when the checkbox stage changes.
	 * 
	 * @return {@code Boolean} indicating the button selected: {@code true} for confirm button, {@code false}
	 *                        for cancel button, {@code null} if none was selected.
	 *                        
	 * @see #createDontShowAgainDialog(String, Node, AlertType, String, Window, Consumer, ButtonType...)
	 * @see #openDontShowAgainInfo(String, String, Consumer)
	 * @see #openDontShowAgainInfo(String, Node, String, Consumer)
	 */
	public static Boolean openDontShowAgainQuestion(String title, String message, String styleClass, Consumer<Boolean> action) {
		Alert alert = createDontShowAgainDialog(title, new Label(message),
				AlertType.CONFIRMATION, styleClass, window, action, ButtonType.YES, ButtonType.NO);
		// The pane created in createDialog was replaced, so the message is set again on the
		// current pane.
		alert.getDialogPane().setContentText(message);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.YES)
			return true;
		else if  (result.isPresent() && result.get() == ButtonType.NO)
			return false;
		else
			return null;
	}

	/**
	 * Returns the Eclipse context reference.
	 * 
	 * @return The Eclipse context in use.
	 */
	public static IEclipseContext getEclipseContext() {
		return eclipseContext;
	}

	/**
	 * Returns the default resource bundle of the language currently selected
	 * in the Java default locale.
	 * 
	 * @return The {@code ResourceBundle} with the current Java default locale.
	 */
	public static ResourceBundle getBundle() {
		// The bundle is loaded once with the default locale at first use. Later locale changes do
		// not affect it.
		if (bundle == null)
			bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
		return bundle;
	}

	/**
	 * Returns the version label of the tool.
	 * 
	 * @return String containing the version of the tool.
	 */
	public static String getVersion() {
		// Check if the version bundle is loaded.
		if (bundleVersion == null)
			bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);

		return bundleVersion.getString("version");
	}

	/**
	 * Returns the build ID of the tool.
	 * 
	 * @return String containing the build ID of the tool.
	 */
	public static String getBuildID() {
		// Check if the version bundle is loaded.
		if (bundleVersion == null)
			bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);

		return bundleVersion.getString("build_id");
	}

	/**
	 * Returns the main window of the tool.
	 * 
	 * @return The {@code Stage} with the main tool window.
	 */
	public static Stage getMainStage() {
		return mainStage;
	}

	/**
	 * Returns the preference store instance of the tool.
	 *
	 * @return The {@link EFXPreferenceStore} of the tool
	 */
	public static EFXPreferenceStore getPreferenceStore() {
		// Created on first use and then reused.
		if (preferenceStore == null)
			preferenceStore = new EFXPreferenceStore(XStudioAddon.PLUGIN_ID);
		return preferenceStore;
	}

	/**
	 * Returns the secure preference store instance of the tool.
	 *
	 * @return The secure {@link EFXPreferenceStore} of the tool
	 */
	public static EFXPreferenceStore getSecurePreferenceStore() {
		return getSecurePreferenceStore(false);
	}

	/**
	 * Returns the secure preference store instance of the tool. If
	 * {@code onlyIfExists} is {@code true}, then this method will not create
	 * the preference store if it has not been created yet.
	 * 
	 * @param onlyIfExists {@code true} to return the preference store only if
	 *                     it exists and is set, {@code false} otherwise.
	 *
	 * @return The secure {@link EFXPreferenceStore} of the tool
	 */
	public static EFXPreferenceStore getSecurePreferenceStore(boolean onlyIfExists) {
		// With onlyIfExists true, this returns the current store or null and never prompts or
		// creates one.
		if (securePreferenceStore == null && !onlyIfExists) {
			// Reference to the preferences file.
			File preferencesFile = new File(EFXPreferenceStore.getPreferencesFilePath(true, true));

			// If on linux, ask for the password.
			if (isLinux()) {
				// Open password dialog if needed.
				if (getSecurePreferencesPassword() == null) {
					// Show the no password error.
					openError(getBundle().getString("preferences.password.error.no_pass.title"),
							getBundle().getString("preferences.password.error.no_pass.description"));
					return null;				
				}
			}

			// Initialize the preference store the first time.
			securePreferenceStore = new EFXPreferenceStore(XStudioAddon.PLUGIN_ID, securePreferencesPass);

			// An empty accounts list and empty search groups are written only on Linux, and only
			// when no preferences file existed.
			if (isLinux() && !preferencesFile.exists()) {
				// Initialize empty accounts list.
				securePreferenceStore.setString("cloudAccounts", "[]");
				//Set empty search groups.
				securePreferenceStore.setString("cloudSearchGroups", "{}");
			}

			// Load the stored cloud accounts.
			CloudPreferencesManager.getCloudAccounts();

			// Ask again while the stored data can't be decoded with the password.
			while (securePreferenceStore.badPasswordUsed()) {
				// Show the bad password error.
				Optional<ButtonType> result = openDialog(getBundle().getString("preferences.password.error.invalid_pass.title"),
						getBundle().getString("preferences.password.error.invalid_pass.description"),
						AlertType.ERROR, getMainStage(), ButtonType.CANCEL,
						new ButtonType(getBundle().getString("general.retry"), ButtonData.OK_DONE),
						new ButtonType(getBundle().getString("general.change_pass"), ButtonData.OTHER));
				// Handle response.
				if (!result.isPresent() || result.get() == ButtonType.CANCEL) {
					// Reset stored password and set secure preference store
					securePreferencesPass = null;
					securePreferenceStore = null;
					// Show error message.
					openError(getBundle().getString("preferences.password.error.no_pass.title"),
							getBundle().getString("preferences.password.error.no_pass.description"));
					return null;
				} else if (result.get().getButtonData() == ButtonData.OTHER) {
					// Remove the old preference file.
					if (preferencesFile.exists())
						preferencesFile.delete();
				}

				// Reset password.
				securePreferencesPass = null;
				securePreferenceStore = null;

				// If on linux, ask for the password.
				if (isLinux()) {
					// Open password dialog if needed.
					if (getSecurePreferencesPassword() == null) {
						// Show the no password error.
						openError(getBundle().getString("preferences.password.error.no_pass.title"),
								getBundle().getString("preferences.password.error.no_pass.description"));
						return null;				
					}
				}

				// Create the new preference store.
				securePreferenceStore = new EFXPreferenceStore(XStudioAddon.PLUGIN_ID, securePreferencesPass);

				if (isLinux() && !preferencesFile.exists()) {
					// Initialize empty accounts list.
					securePreferenceStore.clearAllSettings();
					securePreferenceStore.setString("cloudAccounts", "[]");
					//Set empty search groups.
					securePreferenceStore.setString("cloudSearchGroups", "{}");
				}

				// Load the stored cloud accounts.
				CloudPreferencesManager.getCloudAccounts();
			}
		}

		return securePreferenceStore;
	}

	/**
	 * Check whether the user is on a Windows PC.
	 * 
	 * @return True if the user is on a Windows PC, false otherwise.
	 */
	public static boolean isWindows() {
		// The check is a case-insensitive substring match on os.name. For example, "Mac OS X"
		// lowercased contains "mac os".
		if (System.getProperty(PROPERTY_OS_NAME).toLowerCase().indexOf(PLATFORM_WINDOWS) != -1)
			return true;

		return false;
	}

	/**
	 * Check whether the user is on a Linux PC.
	 * 
	 * @return True if the user is on a Linux PC, false otherwise.
	 */
	public static boolean isLinux() {
		if (System.getProperty(PROPERTY_OS_NAME).toLowerCase().indexOf(PLATFORM_LINUX) != -1)
			return true;

		return false;
	}

	/**
	 * Check whether the user is on a MacOS PC.
	 * 
	 * @return True if the user is on a MacOS PC, false otherwise.
	 */
	public static boolean isMacos() {
		if (System.getProperty(PROPERTY_OS_NAME).toLowerCase().indexOf(PLATFORM_MACOS) != -1)
			return true;

		return false;
	}

	/***
	 * Returns a list of the available COM Ports in PC,
	 * using a Linux specific method or call it globally if is not Linux.
	 * 
	 * @return The list of serial PC ports.
	 */
	public static synchronized ArrayList<XBee.PortInfo> refreshPorts() {
		ArrayList<XBee.PortInfo> availablePorts = new ArrayList<>();

		// Linux ports come from XBeeAddon and all others from the XBee library. Each call returns
		// a new list.
		if (isLinux()) {
			// Get the available ports.
			availablePorts.addAll(XBeeAddon.getLinuxPorts());
		} else {
			// Get the available ports.
			availablePorts.addAll(XBee.listSerialPortsInfo());
		}

		return availablePorts;
	}

	/**
	 * Returns the list with devices under initialization discovered
	 * in the network of the specified local device.
	 * 
	 * @param device The device related to the network to return it's
	 *               initialized network devices groups
	 * 
	 * @return {@code ObservableList} containing the list of
	 *               {@link com.pelviza.xstudio.app.models.DigiDevice}
	 *               for the initialization devices in the specified network.
	 */
	@SuppressWarnings("unchecked")
	public static ObservableList<DigiDevice> getInitializingDevices(DigiDevice device) {
		ObservableMap<DigiDevice, ObservableList<DigiDevice>> networkInitDevices = (ObservableMap<DigiDevice, ObservableList<DigiDevice>>) eclipseContext.get(PROPERTY_NETWORKS_INIT_DEVICES);
		// Synchronize access block.
		synchronized (networkInitDevices) {
			// Make sure the network initializing devices list is initialized
			if (!networkInitDevices.containsKey(device))
				networkInitDevices.put(device, FXCollections.observableArrayList());
		}
		return networkInitDevices.get(device);
	}

	/**
	 * Returns the {@code SimpleBooleanProperty} used to determine if
	 * discovery is in progress or not.
	 * 
	 * @return The {@code SimpleBooleanProperty} to know whether the
	 *         discovery process is in progress.
	 */
	public static SimpleBooleanProperty discoveryInProgressProperty() {
		return discoveryInProgress;
	}

	/**
	 * Returns whether a discovery process is being performed or not.
	 * 
	 * @return {@code true} if a discovery is in progress, {@code false} otherwise.
	 */
	public static boolean isDiscoveryInProgress() {
		return discoveryInProgress.get();
	}

	/**
	 * Returns the list containing the devices that are currently
	 * performing a remote discovery.
	 * 
	 * @return The list containing the devices that are currently
	 *         performing a remote discovery.
	 */
	@SuppressWarnings("unchecked")
	public static ObservableList<DigiDevice> remoteDiscoveriesInProgressProperty() {
		return (ObservableList<DigiDevice>)eclipseContext.get(PROPERTY_DISCOVERIES_IN_PROGRESS);
	}

	/**
	 * Returns whether the given device is already in the list of devices that
	 * are currently performing a remote discovery.
	 * 
	 * @param device The device to check.
	 * 
	 * @return {@code true} if the given device is currently performing a
	 *         remote discovery, {@code false} otherwise.
	 */
	public static boolean isRemoteDiscoveryInProgress(DigiDevice device) {
		return remoteDiscoveriesInProgressProperty().contains(device);
	}

	/**
	 * Sets the remote discovery in progress property of a device to the specified value.
	 * 
	 * @param device The device to set its remote discovery in progress property.
	 * @param inProgress Boolean with the state of the discovery. True if there is a
	 *         discovery in progress, false otherwise.
	 */
	public static void setRemoteDiscoveryInProgress(DigiDevice device, boolean inProgress) {
		ObservableList<DigiDevice> devices =  remoteDiscoveriesInProgressProperty();
		// Locking on the shared list keeps the check and the add together, so a device is listed
		// at most once. Removing a device that is not listed is a no-op.
		synchronized (devices) {
			if (!inProgress)
				devices.remove(device);
			else if (!devices.contains(device))
				devices.add(device);
		}
	}

	/**
	 * Returns the {@code SimpleBooleanProperty} used to determine if
	 * tabs are opened or not.
	 * 
	 * @return The {@code SimpleBooleanProperty} to know whether there are
	 *         tabs opened.
	 */
	public static SimpleBooleanProperty tabsOpenProperty() {
		return tabsOpen;
	}

	/**
	 * Returns the {@code SimpleBooleanProperty} used to determine if the
	 * window assistant is expanded or collapsed.
	 * 
	 * @return The {@code SimpleBooleanProperty} to know whether the
	 *         window assistant is expanded.
	 */
	public static SimpleBooleanProperty wizardExpandedProperty() {
		return wizardExpanded;
	}

	/**
	 * Configures the Eclipse context variables shared over the tabs.
	 */
	private static void configureContextVariables() {
		// These shared maps are created once here. The accessors above cast them back and rely on
		// them existing.
		eclipseContext.set(PROPERTY_NETWORKS, FXCollections.observableHashMap());
		eclipseContext.set(PROPERTY_NETWORKS_INIT_DEVICES, FXCollections.observableHashMap());
		eclipseContext.set(PROPERTY_NETWORKS_DEVICES, FXCollections.observableHashMap());
		eclipseContext.set(PROPERTY_NETWORKS_CONNECTIONS, FXCollections.observableHashMap());
		eclipseContext.set(PROPERTY_DISCOVERIES_IN_PROGRESS, FXCollections.observableArrayList());
		// Declare and init variables for sharing the dynamic map location and its associated zoom
		eclipseContext.set(PROPERTY_DYNAMIC_MAP_LOCATION, (Location)null);
		// The zoom starts at -1 before any update. getDynamicMapZoom unboxes it, so it must never
		// be set to null.
		eclipseContext.set(PROPERTY_DYNAMIC_MAP_ZOOM, -1);
		// modify only works on variables declared modifiable, which is what the two update methods
		// below rely on.
		eclipseContext.declareModifiable(PROPERTY_DYNAMIC_MAP_LOCATION);
		eclipseContext.declareModifiable(PROPERTY_DYNAMIC_MAP_ZOOM);
	}

	/**
	 * Returns the XBee manager for the tool.
	 * 
	 * @return The {@code XBeesManager}.
	 */
	public static XBeesManager getXBeesManager() {
		return (XBeesManager)eclipseContext.get(XBeesManager.class);
	}

	/**
	 * Returns the Gateways manager for the tool.
	 * 
	 * @return The {@code GatewaysManager}.
	 */
	public static GatewaysManager getGatewaysManager() {
		return (GatewaysManager)eclipseContext.get(GatewaysManager.class);
	}

	/**
	 * Returns the Multi Programmers manager for the tool.
	 * 
	 * @return The {@code MultiProgrammersManager}.
	 */
	public static MultiProgrammersManager getMultiProgrammersManager() {
		return (MultiProgrammersManager)eclipseContext.get(MultiProgrammersManager.class);
	}

	/**
	 * Returns the Cloud manager for the tool.
	 * 
	 * @return The {@code CloudManager}.
	 */
	public static CloudManager getCloudManager() {
		return (CloudManager)eclipseContext.get(CloudManager.class);
	}

	/**
	 * Returns the resources manager for the tool.
	 * 
	 * @return The {@code ResourcesManager}.
	 */
	public static ResourcesManager getResourcesManager() {
		return (ResourcesManager)eclipseContext.get(ResourcesManager.class);
	}

	/**
	 * Returns the firmware updates manager for the tool.
	 * 
	 * @return The {@code FirmwareUpdateManager}.
	 */
	public static FirmwareUpdateManager getFirmwareUpdateManager() {
		return (FirmwareUpdateManager)eclipseContext.get(FirmwareUpdateManager.class);
	}

	/**
	 * Returns the profile updates manager for the tool.
	 * 
	 * @return The {@code ProfileUpdateManager}.
	 */
	public static ProfileUpdateManager getProfileUpdateManager() {
		return (ProfileUpdateManager)eclipseContext.get(ProfileUpdateManager.class);
	}

	/**
	 * Returns the background task manager for the tool.
	 * 
	 * @return The {@code BackgroundTaskManager}.
	 */
	public static BackgroundTaskManager getBackgroundTaskManager() {
		return (BackgroundTaskManager)eclipseContext.get(BackgroundTaskManager.class);
	}

	/**
	 * Returns the workspace manager for the tool.
	 * 
	 * @return The {@code WorkspaceManager}.
	 */
	public static WorkspaceManager getWorkspaceManager() {
		return (WorkspaceManager)eclipseContext.get(WorkspaceManager.class);
	}

	/**
	 * Returns the XBee firmwares manager for the tool.
	 * 
	 * @return The {@code XBeeFirmwaresManager}.
	 * 
	 * @see com.pelviza.xstudio.app.XBeeFirmwaresManager
	 */
	public static XBeeFirmwaresManager getXBeeFirmwaresManager() {
		// The firmwares manager is reached through ResourcesManager, not taken from the context
		// directly.
		return ((ResourcesManager)eclipseContext.get(ResourcesManager.class)).getXBeeFirmwaresManager();
	}

	public static void setDeviceView(Node view) {
		deviceViewNode = view;
	}

	public static Node getDeviceView() {
		return deviceViewNode;
	}

	public static void setDeviceViewController(DeviceViewController controller) {
		deviceViewController = controller;
	}

	public static DeviceViewController getDeviceViewController() {
		return deviceViewController;
	}

	public static void setWorkspaceController(WorkspaceController controller) {
		workspaceController = controller;
	}

	public static WorkspaceController getWorkspaceController() {
		return workspaceController;
	}

	public static void addDeviceViewToWorkspace() {
		// setWorkspaceController must have been called first, and setDeviceView as well, or a null
		// node is passed on.
		workspaceController.addDeviceView(deviceViewNode);
	}

	public static boolean isDeviceViewInWorkspace() {
		// Requires setWorkspaceController to have been called first.
		return workspaceController.isDeviceViewInWorkspace();
	}

	/**
	 * Updates the visual status of the discovery buttons.
	 * 
	 * @param status {@code true} to show the buttons, {@code false} to hide them.
	 * 
	 */
	public static void showDeviceBrowserElements(boolean status){
		HashMap<String, Object> map = new HashMap<>();
		map.put("DISCOVER_BUTTONS", status);

		xstudioEventBroker.send("TOGGLE_DISCOVER_BUTTONS", map);
	}

	/**
	 * Returns the installation path of the tool using '/' as separator.
	 * 
	 * @return The installation path ending with '/'.
	 */
	public static String getExecutionPath() {
		// The install URL path uses '/'. On Windows it looks like "/C:/...", and it is turned into
		// a native absolute path and back to '/' separators.
		String remainingPath = org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getPath().replace("\\", "/");

		// If windows, convert the URL to a valid execution path.
		if (isWindows()) {
			remainingPath = new File(remainingPath).getAbsolutePath().replace("\\", "/");
			// Change the drive letter to uppercase.
			if (!remainingPath.startsWith("/"))
				remainingPath = remainingPath.substring(0, 1).toUpperCase() + remainingPath.substring(1);
		}

		// completePath appends the native separator, so the final replace turns it into '/'.
		return completePath(remainingPath).replace("\\", "/");
	}

	/**
	 * Removes the leading and trailing "/" in the firmware directory path for Windows.
	 * 
	 * @return The sanitized firmware directory path.
	 */
	public static String sanitizeFirmwareDirPath() {
		String remainingPath = getFirmwaresDirPath().replace("\\", "/");

		// Only on Windows: for example "/C:/fw/" becomes "C:/fw".
		if (isWindows()) {
			// Remove all '/' from the beginning of the string.
			while (remainingPath.startsWith("/"))
				remainingPath = remainingPath.substring(1);

			// Remove all '/' from the end of the string.
			while (remainingPath.endsWith("/"))
				remainingPath = remainingPath.substring(0, remainingPath.length() - 1);
		}

		return remainingPath;
	}

	/**
	 * Checks if the version file is available and opens the dialogs that should appear at startup.
	 */
	public static void openStartupDialogs() {
		// Check if it is a new version that has not been executed before or
		// there is no version file to check it.
		boolean newVersion = false;
		File versionFile = new File(getExecutionPath(), FILE_VERSION);

		if (versionFile.exists()) {
			// There is a version file.
			try {
				String oldVersion = null;
				// The first line that is a version string is taken. Blank and other lines are
				// skipped.
				try (BufferedReader br = new BufferedReader(new FileReader(versionFile))) {
					// Find the version string in the file.
					String line = br.readLine();
					while (line != null) {
						line = line.trim();
						if (VersionUtils.isVersionString(line)) {
							oldVersion = line;
							break;
						}
						line = br.readLine();
					}
				}

				// Compare the new version with the read one.
				if (oldVersion != null && VersionUtils.compareVersions(oldVersion, getVersion()) != 2)
					newVersion = false;
				else
					newVersion = true;
			} catch (IOException e) {
				AppLogger.logError("Could not read '" + FILE_VERSION + "' file > " + e.getMessage(), e);
				// If the file cannot be read, no startup dialog is shown.
				return;
			}
		} else {
			// There is no version file, this means that it is a
			// new version/installation.
			newVersion = true;
		}

		// If it is a new version, save the version file (force recreation).
		if (newVersion) {
			try {
				if (!versionFile.exists())
					versionFile.createNewFile();
				// FileWriter truncates the file, so it holds only the current version afterwards.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(versionFile))) {
					bw.write(getVersion());
				}
			} catch (IOException e) {
				AppLogger.logError("Could not save '" + FILE_VERSION + "' file > " + e.getMessage(), e);
				// If the file cannot be written, the welcome and change log dialogs are skipped.
				return;
			}
		}

		// Open the Welcome dialog.
		openWelcome(newVersion);

		// Open the Change Log dialog.
		openChangeLog(newVersion);
	}

	/**
	 * Opens the Welcome dialog if it is a new version or the preference says so.
	 * 
	 * @param newVersion {@code true} if it is a new version, {@code false} otherwise.
	 */
	private static void openWelcome(boolean newVersion) {
		// On a new version the welcome dialog opens regardless of the preference.
		if (!newVersion && !GeneralPreferencesManager.shouldShowWelcomeAtStartup())
			return;

		// Execute command.
		ParameterizedCommand command = commandService.createCommand(COMMAND_WELCOME, null);
		handlerService.executeHandler(command);
	}

	/**
	 * Opens the Change Log dialog if it is a new version.
	 * 
	 * @param newVersion {@code true} if it is a new version, {@code false} otherwise.
	 */
	private static void openChangeLog(boolean newVersion) {
		// The change log opens only on a new version, with no preference check.
		if (!newVersion)
			return;

		// Execute command.
		ParameterizedCommand command = commandService.createCommand("com.pelviza.xstudio.app.commands.changeLog", null);
		handlerService.executeHandler(command);
	}

	/**
	 * Returns the secure preferences password stored in memory or one retrieved
	 * through dialog.
	 * 
	 * @return String, Password entered in dialog.
	 */
	private static String getSecurePreferencesPassword() {
		// Check if the secure preferences password already exists.
		if (securePreferencesPass != null)
			return securePreferencesPass;

		// Reference to the preferences file.
		File preferencesFile = new File(EFXPreferenceStore.getPreferencesFilePath(true, true));

		boolean prefsExist = preferencesFile.exists();

		// Create a dialog requesting a password.
		FXMLLoader loader = new FXMLLoader(
				XStudioAddon.class.getResource(FXML_SECURED_PREFERENCES_PASSWORD_DIALOG));
		loader.setResources(XStudioAddon.getBundle());

		Node content;
		SecurePreferencesPasswordController controller;
		try {
			// Load the Secure preferences Password content.
			content = loader.load();
			// Get the controller.
			controller = loader.getController();
			// Configure text.
			controller.configureText(prefsExist);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
			return null;
		}

		// The password dialog runs through runLater, and the caller waits in a nested event loop
		// rather than on a semaphore. Events keep being processed while it waits, so this method
		// can be called from the JavaFX application thread. A nested event loop can only be
		// entered from that thread.
		Object lock = new Object();
		Platform.runLater(() -> {
			// Set the password to null.
			String password = null;
			// Set the OK button.
			ButtonType ok = new ButtonType(ButtonType.OK.getText(), ButtonBar.ButtonData.OK_DONE);
			// Create the dialog.
			Alert dialog = XStudioAddon.createDialog(
					XStudioAddon.getBundle().getString("preferences.password.title"),
					content, Alert.AlertType.INFORMATION, null, XStudioAddon.getMainStage().getOwner(), ok);
			// Disable the OK button.
			Button okButton = (Button) dialog.getDialogPane().lookupButton(ok);
			// OK stays disabled until the controller reports valid fields, so the only way to
			// leave without a password is to close the dialog.
			okButton.setDisable(true);
			// Set the validation listener.
			controller.setValidationListener(new IFramesGeneratorListener() {
				@Override
				public void fieldsValidated(boolean valid) {
					// Enable or disable the OK button depending on fields data.
					okButton.setDisable(!valid);
				}
			});

			// Open the dialog.
			Optional<ButtonType> result = dialog.showAndWait();
			// Check whether the user aborted the process.
			if (result.isPresent() && result.get() == ok) {
				password = controller.getPassword();
			}

			// Exit the nested event loop.
			Toolkit.getToolkit().exitNestedEventLoop(lock, password);
		});

		// Enter a nested event loop so the runnable object above can be synchronized.
		Object password = Toolkit.getToolkit().enterNestedEventLoop(lock);
		// Set the password.
		securePreferencesPass = (String) password;

		return securePreferencesPass;
	}

	/**
	 * Retrieves the last {@link Location} used by the dynamic
	 * map in the app in order to center the map on that location
	 * if it is already set.
	 * 
	 * @return The recovered {@link Location} of the dynamic map
	 * 
	 * @see {@link #updateDynamicMapLocation(Location)}
	 */
	public static synchronized Location getDynamicMapLocation() {
		return (Location)eclipseContext.get(PROPERTY_DYNAMIC_MAP_LOCATION);
	}

	/**
	 * Updates last {@link Location} center used by the dynamic map
	 * in the app.
	 * 
	 * @param location The updated {@link Location}
	 * 
	 * @see {@link #getDynamicMapLocation()}
	 */
	public static synchronized void updateDynamicMapLocation(Location location) {
		eclipseContext.modify(PROPERTY_DYNAMIC_MAP_LOCATION, location);
	}

	/**
	 * Returns last Zoom value used in the dynamic map.
	 * 
	 * @return The Zoom value used in the dynamic map
	 * 
	 * @see {@link #updateDynamicMapZoom(int)}
	 */
	public static synchronized int getDynamicMapZoom() {
		return (Integer)eclipseContext.get(PROPERTY_DYNAMIC_MAP_ZOOM);
	}

	/**
	 * Updates last zoom value used in the dynamic map.
	 * 
	 * @param zoom The updated zoom value
	 * 
	 * @see {@link #getDynamicMapZoom()}
	 */
	public static synchronized void updateDynamicMapZoom(int zoom) {
		eclipseContext.modify(PROPERTY_DYNAMIC_MAP_ZOOM, zoom);
	}
	/**
	 * Runs the given action on the JavaFX application thread: at once if called from it, later
	 * otherwise.
	 * 
	 * @param action The action to run.
	 */
	public static void runOnFxThread(Runnable action) {
		if (Platform.isFxApplicationThread())
			action.run();
		else
			Platform.runLater(action);
	}

	/**
	 * Asks the user for the credentials of the given gateway. It must be called from the JavaFX
	 * application thread.
	 * 
	 * @param gateway The gateway.
	 * @param description The text shown to the user, {@code null} for the default one.
	 * @param store Whether the "store credentials" option is shown (and preselected).
	 * @param processListener The listener of the running process, {@code null} for none.
	 * 
	 * @return The entered credentials and whether to store them; a {@code null} key if the user
	 *         cancelled.
	 */
	public static Pair<Credentials, Boolean> getCredentials(Gateway gateway, String description, boolean store,
			IGeneralProcessListener processListener) {
		if (processListener != null && processListener.isStopped())
			return new Pair<>(null, false);
		try {
			FXMLLoader loader = new FXMLLoader(XStudioAddon.class.getResource(FXML_POPUP_CREDENTIALS));
			loader.setResources(getBundle());
			Node content = loader.load();
			PopupCredentialsController controller = loader.getController();
			controller.setDescription(description != null ? description
					: java.text.MessageFormat.format(getBundle().getString("credentials.desc"), gateway));
			controller.setShowStoreCheckBox(store);

			Alert dialog = createDialog(getBundle().getString("credentials.title"), content, AlertType.NONE, null,
					null, ButtonType.OK, ButtonType.CANCEL);
			Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
			okButton.setDisable(controller.getUser() == null || controller.getUser().isEmpty());
			controller.setValidationListener(valid -> okButton.setDisable(!valid));

			Optional<ButtonType> answer = dialog.showAndWait();
			if (!answer.isPresent() || answer.get() != ButtonType.OK)
				return new Pair<>(null, false);
			return new Pair<>(new Credentials(controller.getUser(), controller.getPassword()), controller.getStoreCredentials());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
			return new Pair<>(null, false);
		}
	}

	/**
	 * Returns the local gateways whose XBee module uses the given protocol.
	 * 
	 * @param protocol The XBee protocol.
	 * 
	 * @return The list of gateways.
	 */
	public static ObservableList<Gateway> getGatewayDevices(XBeeProtocol protocol) {
		return getLocalDevices().stream()
				.filter(d -> d instanceof Gateway && ((Gateway) d).getXBeeModule() != null
						&& ((Gateway) d).getXBeeModule().protocolProperty().get() == protocol)
				.map(d -> (Gateway) d)
				.collect(Collectors.toCollection(FXCollections::observableArrayList));
	}

	/**
	 * Returns the Wi-SUN gateway (border router) whose network holds the given device.
	 * 
	 * @param device The XBee device.
	 * 
	 * @return The border router, {@code null} if none holds the device.
	 */
	public static Gateway getWiSunBorderRouter(XBeeDevice device) {
		for (Gateway gateway : getGatewayDevices(XBeeProtocol.WISUN))
			if (getNetworkDeviceByAddress(gateway.getXBeeModule(), device.getAddressString()) != null)
				return gateway;
		return null;
	}

	/**
	 * Returns the addresses of the local network interfaces that are up (loopback excluded),
	 * each with its interface address (which holds the network prefix).
	 * 
	 * @return The map of local addresses.
	 */
	public static Map<ScopedInetAddress, InterfaceAddress> getLocalNetworkInterfaces() {
		Map<ScopedInetAddress, InterfaceAddress> addresses = new LinkedHashMap<>();
		try {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!iface.isUp() || iface.isLoopback())
					continue;
				for (InterfaceAddress address : iface.getInterfaceAddresses())
					addresses.put(new ScopedInetAddress(address.getAddress(), iface), address);
			}
		} catch (SocketException e) {
			AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
		}
		return addresses;
	}
}
