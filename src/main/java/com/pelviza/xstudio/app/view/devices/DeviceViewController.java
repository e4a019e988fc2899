/*
 * Builds and drives a device browser pane that switches between local and cloud device sources and
 * between graph, table and map layouts. All three layout views are stacked in one StackPane: each
 * view's visibility follows its toggle, and a fade listener brings it to the front. The map is
 * loaded only the first time its toggle changes. Broker topics about devices, accounts and
 * discovery all lead to configureLoadingBox, which shows a placeholder message over the views
 * whenever the active source has no devices. The order of calls in initialize matters: the
 * selectors are created first, and every field the loading box reads is created before any call to
 * that method can get past its null guard.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IControlValidationListener;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceSelectorMode;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;
import com.pelviza.xstudio.app.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.CapabilitiesConditionalExecutor;
import com.pelviza.xstudio.app.view.map.MapViewController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DeviceViewController implements EventHandler { 
	
	// Constants.
	private static final String FXML_TOGGLE = "/com/pelviza/xstudio/app/view/devices/DigiToggleButton.fxml";
	private static final String FXML_TABLE = "/com/pelviza/xstudio/app/view/devices/DeviceViewTable.fxml";
	private static final String FXML_GRAPH = "/com/pelviza/xstudio/app/view/devices/DeviceViewGraph.fxml";
	private static final String FXML_MAP_VIEW = "/com/pelviza/xstudio/app/view/map/MapView.fxml";
	private static final String FXML_DISCOVERY_OPTIONS = "/com/pelviza/xstudio/app/view/devices/DiscoveryOptionsLayout.fxml";
	private static final String FXML_ADD_DEVICE = "/com/pelviza/xstudio/app/view/devices/AddDeviceLayout.fxml";
	
	public static final int TIME_BEFORE_SHOW_MENU_MS = 500;
	public static final int TIME_BEFORE_HIDE_MENU_MS = 1000;
	
	/**
	 * Above this many devices in the active source the graph layout is disabled, and the loading
	 * box refresh switches to the table. With 11 local devices the graph is unavailable; with 10
	 * it is still allowed.
	 */
	public static final int MAX_DEVICES_GRAPHIC_MODE = 10;
	
	/**
	 * Gap added after a toolbar's right edge when the next toolbar is positioned with translateX
	 * bindings.
	 */
	public static final int TOOLBAR_SPACING = 20;
	/**
	 * Subtracted only from the graph and map toolbar offsets, which therefore sit 10 pixels closer
	 * than the plain spacing.
	 */
	public static final int TOOLBAR_LEFT_MARGIN = 10;
	
	public static final String STYLE_GRAPH = "view-mode-graph";
	public static final String STYLE_TABLE = "view-mode-table";
	public static final String STYLE_MAP = "view-mode-map";
	
	// Variables.
	@FXML
	private AnchorPane rootPane;
	@FXML
	private StackPane rootStackPane;
	@FXML
	private HBox discoveryMenuBox;
	@FXML
	private Button discoverButton;
	@FXML
	private Button addDeviceButton;
	@FXML
	private MenuButton discoverySettingsButton;
	@FXML
	private MenuItem autoDiscoverItem;
	@FXML
	private MenuItem stopDiscoveryItem;
	@FXML
	private MenuItem discoveryOptionsItem;
	@FXML
	private MenuItem clearDevicesItem;
	@FXML
	private Circle filters1Circle;
	@FXML 
	private Circle filters2Circle;
	@FXML
	private CheckBox autoDiscoverCheckbox;
	@FXML
	private ImageView discoverImage;
	@FXML
	private VBox loadingBox;
	@FXML
	private VBox discoveryToolsVBox;
	@FXML
	private Label filtersApplyLabel;
	
	private IEventBroker eventBroker;
	/**
	 * Written from the TOGGLE_DISCOVER_BUTTONS event payload; the fade on rootPane is what
	 * actually hides or shows the controls.
	 */
	private boolean topButtonsVisible = true;
	/**
	 * Set once the user clicks discover in local mode; after that the empty-list placeholder shows
	 * the "no devices found" text instead of the auto-discovery hint, even while local
	 * auto-discovery is off.
	 */
	private boolean enableLocalAutoDiscoveryShown = false;
	/**
	 * Cloud counterpart of the local flag: set by a discover click in cloud mode and checked only
	 * in the cloud branch of configureLoadingBox.
	 */
	private boolean enableCloudAutoDiscoveryShown = false;
	
	private AnchorPane tableNode;
	private DeviceViewTableController tableViewerController;
	
	private AnchorPane graphPane;
	private DeviceViewGraphController graphViewController;
	
	private AnchorPane mapPane;
	private MapViewController mapViewController;
	
	private Node discoverOptionsNode;
	private Node addDeviceNode;
	
	private HBox toggleSelectors;
	private VBox modesToggle;
	private VBox layoutsToggle;
	private ToggleButton localButton;
	private ToggleButton cloudButton;
	private ToggleButton graphicButton;
	private ToggleButton tableButton;
	private ToggleButton mapButton;
	
	private DiscoveryOptionsController discoveryOptionsController;
	private AddDeviceController addDeviceController;
	
	private Tooltip tooltipSwitchCloud;
	private Tooltip tooltipSwitchLocal;
	private Tooltip tooltipSwitchTable;
	private Tooltip tooltipSwitchGraph;
	private Tooltip tooltipSwitchMap;
	
	private Label loadingLabel;
	private Label connectDevicesLabel;
	private Label noDevicesFoundLabel;
	private Label noAutoDiscoveryLabelPre;
	private Label noAutoDiscoveryLabelPost;
	private Label loadingMapLabel;
	private HyperlinkText noCloudAccountsText;
	
	private RotateTransition discoverButtonRt;
	
	/**
	 * Disables the discover button from the moment of the click until discoveryInProgress turns
	 * true, when the discovery listener clears it again.
	 */
	private SimpleBooleanProperty clickedByUserProperty = new SimpleBooleanProperty(false);
	/**
	 * True when the cloud preferences hold at least one account. It is refreshed only in the cloud
	 * branch of configureLoadingBox and feeds the binding that disables the discovery options
	 * item.
	 */
	private SimpleBooleanProperty cloudAccountsProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Created in initialize after initSelectors; configureLoadingBox reads both bindings only once
	 * its labels exist, and those labels are created later still.
	 */
	private BooleanBinding localDevicesMaxExceededBinding; 
	private BooleanBinding cloudDevicesMaxExceededBinding; 
	
	private Stage addDeviceStage;
	private Stage discoverOptionsStage;
	private Stage discoverOptionsCloudStage;
	
	private CloudDiscoveryOptionsControl cloudDiscoveryOptionsControl;
	
	@FXML
	public void initialize() {
		// Obtain the event broker.
		eventBroker = (IEventBroker)XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Subscribe to app events.
		eventBroker.subscribe("LOCAL_DEVICE_ADDED", this);
		eventBroker.subscribe("CLOUD_DEVICE_ADDED", this);
		eventBroker.subscribe("LOCAL_DEVICE_REMOVED", this);
		eventBroker.subscribe("CLOUD_DEVICE_REMOVED", this);
		eventBroker.subscribe("TOGGLE_DISCOVER_BUTTONS", this);
		eventBroker.subscribe("CLOUD_ACCOUNT_ADDED", this);
		eventBroker.subscribe("CLOUD_ACCOUNT_REMOVED", this);
		eventBroker.subscribe("TOGGLE_LOCAL_CLOUD_VIEW", this);
		// Initialize device selectors and views.
		initSelectors();
		// Places the discovery tools right of the selectors. With a layoutX of 10, a translateX of
		// 0 and a width of 300, the X position becomes 10 + 0 + 300 + 20 = 330, and it moves
		// whenever the selectors resize.
		discoveryToolsVBox.translateXProperty().bind(toggleSelectors.layoutXProperty().add(toggleSelectors.translateXProperty()).add(toggleSelectors.widthProperty()).add(TOOLBAR_SPACING));
		
		// Define status variables.
		localDevicesMaxExceededBinding = XStudioAddon.isCloudSelectorActiveProperty().not().and(Bindings.size(XStudioAddon.getLocalDevices()).greaterThan(MAX_DEVICES_GRAPHIC_MODE));
		cloudDevicesMaxExceededBinding = XStudioAddon.isCloudSelectorActiveProperty().and(Bindings.size(XStudioAddon.getCloudDevices()).greaterThan(MAX_DEVICES_GRAPHIC_MODE));
		
		// Also disabled while selected, so clicking the active graph button again cannot turn it
		// off.
		graphicButton.disableProperty().bind(localDevicesMaxExceededBinding.or(cloudDevicesMaxExceededBinding).or(graphicButton.selectedProperty()));
		// The map is disabled in local mode, while it is already selected, and on macOS. The macOS
		// binding has no dependencies, so it is computed once and stays constant.
		mapButton.disableProperty().bind(XStudioAddon.isCloudSelectorActiveProperty().not().or(mapButton.selectedProperty()).or(Bindings.createBooleanBinding(() -> XStudioAddon.isMacos())));
		mapButton.visibleProperty().bind(Bindings.createBooleanBinding(() -> !XStudioAddon.isMacos()));
		
		// Create tooltips for toggle elements.
		tooltipSwitchCloud = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_cloud"));
		tooltipSwitchLocal = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_local"));
		tooltipSwitchTable = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_table"));
		tooltipSwitchGraph = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_graph"));
		tooltipSwitchMap = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_map"));
		Tooltip.install(localButton, tooltipSwitchLocal);
		Tooltip.install(cloudButton, tooltipSwitchCloud);
		Tooltip.install(graphicButton, tooltipSwitchGraph);
		Tooltip.install(tableButton, tooltipSwitchTable);
		// On macOS the map button is never added to the layout toggle, so its tooltip is skipped.
		if (!XStudioAddon.isMacos())
			Tooltip.install(mapButton, tooltipSwitchMap);
		
		// Configure button icons and other elements of the layout.
		Tooltip.install(discoverButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.launch_discovery")));
		Tooltip.install(addDeviceButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.add_device")));
		Tooltip.install(discoverySettingsButton, new Tooltip(XStudioAddon.getBundle().getString("tooltip.discovery_settings")));
		
		// A negative progress value makes the indicator indeterminate, so it spins with no
		// percentage.
		ProgressIndicator indicator = new ProgressIndicator(-1);
		indicator.setPrefSize(16, 16);
		loadingLabel = new Label(XStudioAddon.getBundle().getString("devices.looking_for_devices"));
		loadingLabel.setGraphic(indicator);
		
		connectDevicesLabel = new Label(XStudioAddon.getBundle().getString("devices.connect_devices"));
		connectDevicesLabel.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/add_device.png")));
		connectDevicesLabel.setContentDisplay(ContentDisplay.RIGHT);

		noDevicesFoundLabel = new Label(XStudioAddon.getBundle().getString("devices.no_devices_found"));
		
		noAutoDiscoveryLabelPre = new Label(XStudioAddon.getBundle().getString("devices.no_auto_discovery_pre"));
		noAutoDiscoveryLabelPre.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/refresh.png")));
		noAutoDiscoveryLabelPre.setContentDisplay(ContentDisplay.RIGHT);
		
		noAutoDiscoveryLabelPost = new Label(XStudioAddon.getBundle().getString("devices.no_auto_discovery_post"));
		noAutoDiscoveryLabelPost.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/add_device.png")));
		noAutoDiscoveryLabelPost.setContentDisplay(ContentDisplay.RIGHT);
		
		loadingMapLabel = new Label(XStudioAddon.getBundle().getString("devices.loading_map_view"));
		ProgressIndicator mapIndicator = new ProgressIndicator(-1);
		mapIndicator.setPrefSize(16, 16);
		loadingMapLabel.setGraphic(mapIndicator);
		
		noCloudAccountsText = new HyperlinkText(XStudioAddon.getBundle().getString("devices.no_cloud_accounts"));
		// The link in the no-accounts message posts an asynchronous request for the wizard to open
		// on its accounts page; the wizard URL and page URL are passed as map properties.
		noCloudAccountsText.setOnLinkClicked(event -> {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("WIZARD_URL", "/com/pelviza/xstudio/app/view/wizards/remotemanager/RemoteManagementWizard.fxml");
			properties.put("PAGE_URL", "/com/pelviza/xstudio/app/view/wizards/remotemanager/ManageAccountsWizard.fxml");
			eventBroker.post("WIZARD_LOAD_PAGE", properties);
		});
		// This is the first refresh that can get past the null guard in configureLoadingBox,
		// because all placeholder labels now exist. The earlier call made while initSelectors
		// selected local returned at once.
		updateLoadingBox();
		
		// Make discovery buttons semi-transparent.
		discoveryMenuBox.setOpacity(0.8);
			
		// Load 'Table' view node.
		FXMLLoader loaderTable = new FXMLLoader(getClass().getResource(FXML_TABLE));
		loaderTable.setResources(XStudioAddon.getBundle());
		try {
			// If loading fails, the error is logged and tableNode and its controller stay null.
			// The table toggle listener and setSelectionType check for null before using them.
			tableNode = loaderTable.load();
			tableViewerController = loaderTable.getController();
			// Visibility only follows the toggle. Opacity and z-order are changed by the fade
			// listener registered in initSelectors.
			tableNode.visibleProperty().bind(tableButton.selectedProperty());
			// Add device table viewer to stack pane.
			rootStackPane.getChildren().add(tableNode);
			AnchorPane.setTopAnchor(tableNode, 0.0);
			AnchorPane.setRightAnchor(tableNode, 0.0);
			AnchorPane.setBottomAnchor(tableNode, 0.0);
			AnchorPane.setLeftAnchor(tableNode, 0.0);			
			// Height follows the stack pane both as maximum and preferred size, so the view fills
			// the area vertically while width is only capped.
			tableNode.maxHeightProperty().bind(rootStackPane.heightProperty());
			tableNode.prefHeightProperty().bind(rootStackPane.heightProperty());
			tableNode.maxWidthProperty().bind(rootStackPane.widthProperty());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		
		// Load 'Graph' view node.
		FXMLLoader loaderGraph = new FXMLLoader(getClass().getResource(FXML_GRAPH));
		loaderGraph.setResources(XStudioAddon.getBundle());
		try {
			// Same failure rule as the table: on an IOException graphPane stays null, and the
			// graph listener's select branch skips the fade.
			graphPane = loaderGraph.load();
			graphViewController = loaderGraph.getController();
			graphPane.visibleProperty().bind(graphicButton.selectedProperty());
			// Add device graph viewer to stack pane.
			rootStackPane.getChildren().add(graphPane);
			AnchorPane.setTopAnchor(graphPane, 0.0);
			AnchorPane.setRightAnchor(graphPane, 0.0);
			AnchorPane.setBottomAnchor(graphPane, 0.0);
			AnchorPane.setLeftAnchor(graphPane, 0.0);			
			graphPane.maxHeightProperty().bind(rootStackPane.heightProperty());
			graphPane.prefHeightProperty().bind(rootStackPane.heightProperty());
			graphPane.maxWidthProperty().bind(rootStackPane.widthProperty());
			// Positions the graph toolbar right of the discovery tools: right edge + 20 - 10. For
			// example, an X of 330 and a width of 100 give 440.
			graphViewController.getGraphToolbarBox().translateXProperty().bind(discoveryToolsVBox.layoutXProperty().add(discoveryToolsVBox.translateXProperty()).add(discoveryToolsVBox.widthProperty()).add(TOOLBAR_SPACING).subtract(TOOLBAR_LEFT_MARGIN));
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		
		// Configure fade transitions for discovery menu buttons.
		discoveryMenuBox.setOnMouseEntered(event -> fadeDiscoveryTools(true));
		discoveryMenuBox.setOnMouseExited(event -> fadeDiscoveryTools(false));
		
		// Configure discovery buttons.
		discoverButtonRt = new RotateTransition(Duration.seconds(2), discoverButton);
		discoverButtonRt.setCycleCount(Animation.INDEFINITE);
		discoverButtonRt.setInterpolator(Interpolator.LINEAR);
		discoverButtonRt.setFromAngle(360);
		discoverButtonRt.setToAngle(0);
		discoverButtonRt.setRate(-1.0);
		// Stays disabled from the click until discovery ends, because clickedByUserProperty covers
		// the gap before discoveryInProgress becomes true.
		discoverButton.disableProperty().bind(clickedByUserProperty.or(XStudioAddon.discoveryInProgressProperty()));
		// The spin is tied to the disabled state. Enabling pauses it and jumps to "start" so the
		// icon returns to its resting angle instead of freezing mid-turn.
		discoverButton.disabledProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue) {
				discoverButtonRt.play();
			} else {
				discoverButtonRt.pause();
				discoverButtonRt.jumpTo("start");
			}
		});
		discoverButton.setOnAction(event -> {
			// The topic depends on the active source at click time: cloud mode posts
			// DISCOVER_CLOUD_DEVICES and local mode posts DISCOVER_LOCAL_DEVICES.
			eventBroker.post(XStudioAddon.isCloudSelectorActiveProperty().get() ? "DISCOVER_CLOUD_DEVICES" : "DISCOVER_LOCAL_DEVICES", null);
			clickedByUserProperty.set(true);
			if (XStudioAddon.isCloudSelectorActive()) {
				enableCloudAutoDiscoveryShown = true;
			} else {
				enableLocalAutoDiscoveryShown = true;
			}
		});
		// When discovery starts the click flag is cleared and discoveryInProgress keeps the button
		// disabled. When discovery ends both are false, so the button is enabled again. Each
		// change also refreshes the placeholder.
		XStudioAddon.discoveryInProgressProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue)
				clickedByUserProperty.set(false);
			updateLoadingBox();
		});
		
		// Initialize the 'enable auto-discovery' checkbox and its listeners.
		autoDiscoverCheckbox.selectedProperty().set(XStudioAddon.isCloudSelectorActiveProperty().get() ? GeneralPreferencesManager.isAutoDiscoveryCloudEnabled() : GeneralPreferencesManager.isAutoDiscoveryEnabled());
		// Stores the choice only under the active source's preference. The posted array holds the
		// new value and then true for local mode or false for cloud mode.
		autoDiscoverCheckbox.setOnAction(event -> {
			boolean selected = autoDiscoverCheckbox.isSelected();
			if (XStudioAddon.isCloudSelectorActiveProperty().get())
				GeneralPreferencesManager.enableAutoDiscoveryCloud(selected);
			else
				GeneralPreferencesManager.enableAutoDiscovery(selected);
			autoDiscoverCheckbox.selectedProperty().set(selected);
			configureLoadingBox();
			eventBroker.post("AUTO_DISCOVERY_CHANGED", new boolean[] {selected, !XStudioAddon.isCloudSelectorActiveProperty().get()});
		});
		
		// Disable menu items depending on the state of the app.
		stopDiscoveryItem.disableProperty().bind(XStudioAddon.discoveryInProgressProperty().not());
		// In cloud mode the options are unavailable until configureLoadingBox has seen at least
		// one cloud account.
		discoveryOptionsItem.disableProperty().bind(XStudioAddon.isCloudSelectorActiveProperty().and(cloudAccountsProperty.not()));
		addDeviceButton.disableProperty().bind(XStudioAddon.isCloudSelectorActiveProperty());
		// Disabled during discovery or when the active source's list is empty. The source property
		// and both size bindings are listed as dependencies, so switching source also recomputes
		// it.
		clearDevicesItem.disableProperty().bind(XStudioAddon.discoveryInProgressProperty().or(Bindings.createBooleanBinding(() -> {
			if (XStudioAddon.isCloudSelectorActive())
				return XStudioAddon.getCloudDevicesSizeBinding().get() == 0;
			return XStudioAddon.getLocalDevicesSizeBinding().get() == 0;
			}, XStudioAddon.getLocalDevicesSizeBinding(), XStudioAddon.getCloudDevicesSizeBinding(), XStudioAddon.isCloudSelectorActiveProperty())));
		
		// Set initialization values.
		if (GeneralPreferencesManager.getDeviceSelectorMode() == DeviceSelectorMode.GRAPH)
			graphicButton.selectedProperty().set(true);
		else if (GeneralPreferencesManager.getDeviceSelectorMode() == DeviceSelectorMode.TABLE)
			tableButton.selectedProperty().set(true);
		else if (GeneralPreferencesManager.getDeviceSelectorMode() == DeviceSelectorMode.MAP) {
			if (XStudioAddon.isCloudSelectorActive() && !XStudioAddon.isMacos())
				mapButton.selectedProperty().set(true);
			else if (localDevicesMaxExceededBinding.get())
				tableButton.selectedProperty().set(true);
			else
				graphicButton.selectedProperty().set(true);
		}
		
		// Set visibilities of the circles that indicates that filters should be applied for the current view.
		filters1Circle.visibleProperty().bind(filtersApplyLabel.visibleProperty());
		filters1Circle.managedProperty().bind(filters1Circle.visibleProperty());
		filters2Circle.visibleProperty().bind(filtersApplyLabel.visibleProperty());
		filters2Circle.managedProperty().bind(filters2Circle.visibleProperty());
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "LOCAL_DEVICE_ADDED":
			updateLoadingBox();
			break;
		case "CLOUD_DEVICE_ADDED":
			updateLoadingBox();
			break;
		case "LOCAL_DEVICE_REMOVED":
			updateLoadingBox();
			break;
		case "CLOUD_DEVICE_REMOVED":
			updateLoadingBox();
			break;
		case "CLOUD_ACCOUNT_ADDED":
			updateLoadingBox();
			break;
		case "CLOUD_ACCOUNT_REMOVED":
			updateLoadingBox();
			// The account comes from the broker's standard data key, which holds the object passed
			// to post or send.
			removeSearchGroups((CloudAccount)event.getProperty("org.eclipse.e4.data"));
			break;
		case "TOGGLE_DISCOVER_BUTTONS":
			topButtonsVisible = (boolean)event.getProperty("DISCOVER_BUTTONS");
			// Fades the whole pane to fully opaque or fully transparent over 200 ms.
			FadeTransition ftDiscover = new FadeTransition(Duration.millis(200), rootPane);
			ftDiscover.setToValue(topButtonsVisible ? 1 : 0);
			ftDiscover.play();
			break;
		case "TOGGLE_LOCAL_CLOUD_VIEW":
			// Listen to whenever the 'source' is changed and invert the state.
			if (XStudioAddon.isCloudSelectorActiveProperty().get())
				localButton.selectedProperty().set(true);
			else
				cloudButton.selectedProperty().set(true);
			break;
		}
	}
	
	/**
	 * Initializes the two device selector list of toggle buttons: one for 'local' and 'cloud' and another for 'table' and 'graph'.
	 */
	private void initSelectors() {
		// Create layout for toggle selectors
		toggleSelectors = new HBox();
		toggleSelectors.setSpacing(20);
		// Create toggle for 'local' - 'cloud'.
		localButton = new ToggleButton();
		localButton.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/computer.png")));
		cloudButton = new ToggleButton();
		cloudButton.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/cloud.png")));
		// After this binding, the global cloud flag is true exactly when cloudButton is selected,
		// and every branch in this controller reads it. A bound property cannot be set directly,
		// so other code must change the source through the buttons.
		XStudioAddon.isCloudSelectorActiveProperty().bind(cloudButton.selectedProperty());
		// Create toggle layout.
		FXMLLoader loaderToggle = new FXMLLoader(getClass().getResource(FXML_TOGGLE));
		loaderToggle.setResources(XStudioAddon.getBundle());
		try {
			// The toggle layout's FXML gets a controller built in code from a localized title and
			// the two buttons.
			loaderToggle.setController(new DigiToggleButtonController(XStudioAddon.getBundle().getString("device_browser.connection_modes"), Arrays.asList(localButton, cloudButton), 30));
			modesToggle = loaderToggle.load();
			toggleSelectors.getChildren().add(modesToggle);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		// Bind a listener to make it show the appropriate view in the display area.
		localButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
			// Runs only on the change from unselected to selected, so deselecting local (switching
			// to cloud) does nothing here.
			if (!oldValue && newValue) {
				// These buttons are still null when this listener first fires from the default
				// selection below. The check also keeps the map-to-table/graph fallback from
				// running at startup.
				if (graphicButton != null && tableButton != null && mapButton != null) {
					// The map is disabled in local mode, so switching to local while the map is
					// shown moves to the table if more than 10 local devices exist, and to the
					// graph otherwise.
					if (mapButton.isSelected()) {
						if (localDevicesMaxExceededBinding.get())
							tableButton.selectedProperty().set(true);
						else
							graphicButton.selectedProperty().set(true);
					}
				}
				updateLoadingBox();
				boolean autoDiscoveryEnabled = GeneralPreferencesManager.isAutoDiscoveryEnabled();
				autoDiscoverCheckbox.setSelected(autoDiscoveryEnabled);
				// The filter marker for local mode is shown when any serial port is excluded from
				// discovery.
				filtersApplyLabel.setVisible(!DiscoverModulesPreferencesManager.getExcludedSerialPorts().isEmpty());
				eventBroker.post("DISCOVER_LOCAL_DEVICES_LAYOUT", null);
				// Discovery starts automatically only when local auto-discovery is enabled and no
				// local devices are known, so returning to a populated list does not rescan.
				if (XStudioAddon.getLocalDevices().isEmpty() && autoDiscoveryEnabled)
					eventBroker.post("DISCOVER_LOCAL_DEVICES", null);
			}
		});
		cloudButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if (!oldValue && newValue) {
				// The cloud manager's discovery list is initialized before the placeholder refresh
				// and before the optional automatic discovery below.
				XStudioAddon.getCloudManager().initializeDiscoveryList();
				updateLoadingBox();
				boolean autoDiscoveryEnabled = GeneralPreferencesManager.isAutoDiscoveryCloudEnabled();
				autoDiscoverCheckbox.setSelected(autoDiscoveryEnabled);
				// In cloud mode the filter marker means that at least one search group is stored.
				filtersApplyLabel.setVisible(!CloudPreferencesManager.getSearchGroups().isEmpty());
				eventBroker.post("DISCOVER_CLOUD_DEVICES_LAYOUT", null);
				if (XStudioAddon.getCloudDevices().isEmpty() && autoDiscoveryEnabled)
					eventBroker.post("DISCOVER_CLOUD_DEVICES", null);
			}
		});
		// Set 'Local' as the default option.
		localButton.selectedProperty().set(true);
		
		// Create toggle for 'graphic' - 'table'.
		graphicButton = new ToggleButton();
		graphicButton.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/view_graphic.png")));
		tableButton = new ToggleButton();
		tableButton.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/view_table.png")));
		mapButton = new ToggleButton();
		mapButton.setGraphic(new ImageView(ImagesBundle.getImage("resources/graphics/obj16/view_map.png")));
		// Create toggle layout.
		FXMLLoader loaderToggles = new FXMLLoader(getClass().getResource(FXML_TOGGLE));
		loaderToggles.setResources(XStudioAddon.getBundle());
		try {
			// macOS gets only the graph and table buttons; the map toggle is left out entirely.
			List<ToggleButton> buttons = XStudioAddon.isMacos() ? Arrays.asList(graphicButton, tableButton) : Arrays.asList(graphicButton, tableButton, mapButton);
			loaderToggles.setController(new DigiToggleButtonController(XStudioAddon.getBundle().getString("device_browser.layouts"), buttons, 30));
			layoutsToggle = loaderToggles.load();
			toggleSelectors.getChildren().add(layoutsToggle);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		// Bind a listener to make the 'graphic view' appear in the display area.
		graphicButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
			// Animates when the graph is newly selected with its pane loaded, or when it is
			// deselected. The saved mode and z-order change only when the 200 ms fade finishes.
			if ((graphPane != null && !oldValue && newValue) || (oldValue && !newValue)) {
				FadeTransition ftGraph = new FadeTransition(Duration.millis(200), graphPane);
				ftGraph.setToValue(newValue ? 1 : 0);
				ftGraph.play();
				ftGraph.setOnFinished(event -> {
					if (newValue) {
						GeneralPreferencesManager.setDeviceSelectorMode(DeviceSelectorMode.GRAPH);
						graphPane.toFront();
					} else
						graphPane.toBack();
		    	});
			}
		});
		// Bind a listener to make the 'table view' appear in the display area.
		tableButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
			// Same pattern as the graph. When the table is shown, onTableShown is called only
			// after the table has been brought to the front.
			if ((tableNode != null && !oldValue && newValue) || (oldValue && !newValue)) {
				FadeTransition ftTable = new FadeTransition(Duration.millis(200), tableNode);
				ftTable.setToValue(newValue ? 1 : 0);
				ftTable.play();
				ftTable.setOnFinished(event -> {
					if (newValue) {
						GeneralPreferencesManager.setDeviceSelectorMode(DeviceSelectorMode.TABLE);
						tableNode.toFront();
						tableViewerController.onTableShown();
					} else
						tableNode.toBack();
		    	});
			}
		});
		// Bind a listener to make the 'map view' appear in the display area.
		if (!XStudioAddon.isMacos()) {
			mapButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
				// The map view is loaded on the first change of this toggle. If loading fails
				// mapPane stays null, so a later change tries again.
				if (mapPane == null)
					initializeMap();
				if ((mapPane != null && !oldValue && newValue) || (oldValue && !newValue)) {
					// The map's device list is shown only when at least one cloud account exists.
					mapViewController.setDeviceListVisible(XStudioAddon.getCloudManager().numAccountsProperty().get() > 0, false);
					FadeTransition ftMap = new FadeTransition(Duration.millis(200), mapPane);
					ftMap.setToValue(newValue ? 1 : 0);
					ftMap.play();
					ftMap.setOnFinished(event -> {
						if (newValue) {
							GeneralPreferencesManager.setDeviceSelectorMode(DeviceSelectorMode.MAP);
							// While the map has not finished loading, a refresh lets the
							// placeholder show the loading-map label.
							if (!mapViewController.isMapLoaded())
								updateLoadingBox();
							mapPane.toFront();
						} else
							mapPane.toBack();
			    	});
				}
			});
		}	
		// Set 'device viewer' as the default option.
		graphicButton.selectedProperty().set(true);
		// Add toggling structure to main layout.
		rootPane.getChildren().add(toggleSelectors);
		AnchorPane.setTopAnchor(toggleSelectors, 6.0);
		AnchorPane.setLeftAnchor(toggleSelectors, 10.0);
	}
	
	/**
	 * Sets the selectable device type.
	 * 
	 * @param capability The type of the selectable device.
	 * @param onDeviceSelected Callback to be executed when a device is selected.
	 */
	public void setSelectionType(AppCapability capability, Consumer<DigiDevice> onDeviceSelected) {
		// Only views already loaded receive the selection type. A map loaded later is not updated
		// by this call.
		if (graphViewController != null)
			graphViewController.setSelectionType(capability, onDeviceSelected);
		if (tableViewerController != null)
			tableViewerController.setSelectionType(capability == null ? null : new CapabilitiesConditionalExecutor<DigiDevice>(
					Arrays.asList(capability), d -> d.isAppCapable(capability), onDeviceSelected));
		if (mapViewController != null)
			mapViewController.setSelectionType(capability, onDeviceSelected);
	}
	
	/**
	 * Warns that the firmware of the given device is excluded and an update is required, and
	 * opens the firmware update page of the device if the user accepts.
	 * 
	 * @param device The device.
	 */
	public static void showExcludedFirmwareWarning(DigiDevice device) {
		// The device's firmware version fills the localized message. The firmware update tab opens
		// only when the question returns true.
		if (XStudioAddon.openQuestion(XStudioAddon.getBundle().getString("devices.excluded_fw.title"),
				MessageFormat.format(XStudioAddon.getBundle().getString("devices.excluded_fw.message"), device.fwProperty().get())))
			WorkspaceManager.openDeviceTab(device, AppCapability.FIRMWARE_UPDATE);
	}
	
	/**
	 * Sets the selectable devices: those the given executor allows, which run its action when
	 * selected. The graph and the map filter by the first capability of the executor.
	 * 
	 * @param selectionType The executor of the selection.
	 */
	public void setSelectionType(CapabilitiesConditionalExecutor<DigiDevice> selectionType) {
		// An executor with no capabilities sends null to the graph and map, while the table still
		// gets the whole executor.
		AppCapability capability = selectionType.getCapabilities().isEmpty() ? null : selectionType.getCapabilities().get(0);
		if (graphViewController != null)
			graphViewController.setSelectionType(capability, selectionType::executeIfAllowed);
		if (tableViewerController != null)
			tableViewerController.setSelectionType(selectionType);
		if (mapViewController != null)
			mapViewController.setSelectionType(capability, selectionType::executeIfAllowed);
	}
	
	/**
	 * Fade transition to show or dim the discovery tools buttons.
	 * 
	 * @param fop Flag to fade in or out.
	 */
	private void fadeDiscoveryTools(boolean fop) {
		FadeTransition ftDiscovery = new FadeTransition(Duration.millis(200), discoveryMenuBox);
		// Fades back to 0.8, the resting opacity set in initialize, rather than hiding the tools.
		ftDiscovery.setToValue(fop ? 1 : 0.8);
		ftDiscovery.play();
	}
	
	@FXML
	private void handleStopDiscovery() {
		// The stop request uses the same topic in both source modes.
		eventBroker.post("STOP_LOCAL_DISCOVERY", null);
	}
	
	@FXML
	private void handleDiscoverOptions() {
		if (XStudioAddon.isCloudSelectorActive())
			openDiscoveryOptionsCloud();
		else
			openDiscoveryOptionsLocal();
	}
	
	@FXML
	private void handleClearDevices() {
		// send delivers synchronously, unlike post, so the handlers have cleared the lists before
		// the loading box refresh below reads them.
		eventBroker.send("CLEAR_DEVICES", null);
		updateLoadingBox();
	}

	@FXML
	private void handleAddDevice() {
		// The dialog is built once and reused. A load failure returns before the stage exists, and
		// because the controller stays null the next click tries again.
		if (addDeviceController == null) {
			// Load add device layout.
			try {
				FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ADD_DEVICE));
				loader.setResources(XStudioAddon.getBundle());
				addDeviceNode = loader.load();
				addDeviceController = loader.getController();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
				return;
			}
			
			// Create the stage.
			addDeviceStage = new Stage();
			addDeviceStage.setTitle(XStudioAddon.getBundle().getString("add_device.title"));
			addDeviceStage.initModality(Modality.WINDOW_MODAL);
			addDeviceStage.initOwner(XStudioAddon.getMainStage());
			addDeviceStage.setResizable(false);
			addDeviceStage.getIcons().add(ImagesBundle.getImage("resources/graphics/icon/application.png"));
			
			// Create elements of the layout.
			VBox box = new VBox();
			box.setPadding(new Insets(10));
			
			ButtonBar bar = new ButtonBar();
			bar.setButtonMinWidth(80);
			bar.setPadding(new Insets(10));
			Button itemAdd = new Button(XStudioAddon.getBundle().getString("add_device.add"));
			itemAdd.setOnAction(event -> {
				// Starts discovery of the entered device, then closes the dialog on a later FX
				// pulse.
				addDeviceController.discoverLocalDevice(false);
				Platform.runLater(() -> addDeviceStage.close());
			});
			// Add is enabled only while the fields are valid (the ports are validated from a task too).
			addDeviceController.setValidationListener(valid -> Platform.runLater(() -> itemAdd.setDisable(!valid)));
			Button itemCancel = new Button(XStudioAddon.getBundle().getString("general.cancel"));
			itemCancel.setOnAction(event -> Platform.runLater(() -> addDeviceStage.close()));
			ButtonBar.setButtonData(itemAdd, ButtonData.OK_DONE);
			ButtonBar.setButtonData(itemCancel, ButtonData.CANCEL_CLOSE);
			bar.getButtons().addAll(itemAdd, itemCancel);
			
			box.getChildren().addAll(addDeviceNode, bar);
			
			// Set the scene to the stage and display it.
			Scene scene = new Scene(box);
			addDeviceStage.setScene(scene);
			addDeviceStage.getScene().getStylesheets().add("css/default.css");
		}
		
		// Configure layout.
		addDeviceController.initializeValues();
		
		// Display stage.
		addDeviceStage.show();
	}
	
	/**
	 * configureLoadingBox changes the scene graph, so a call from a broker thread is queued with
	 * runLater instead of running in place.
	 */
	private void updateLoadingBox() {
		if (Platform.isFxApplicationThread())
			configureLoadingBox();
		else
			Platform.runLater(() -> configureLoadingBox());
	}
	
	/**
	 * Configures the loading box layout.
	 */
	private void configureLoadingBox() {
		// Check for null values.
		if (loadingBox == null || 
				loadingLabel == null ||
				connectDevicesLabel == null ||
				noDevicesFoundLabel == null ||
				noAutoDiscoveryLabelPre == null ||
				noAutoDiscoveryLabelPost == null || 
				noCloudAccountsText == null)
			return;
		// Ends up true exactly when a placeholder is shown. It controls the visibility and mouse
		// transparency of the box and its parent below.
		boolean value = false;
		boolean isCloudActive = XStudioAddon.isCloudSelectorActive();
		// Clear loading box.
		loadingBox.getChildren().clear();
		// Local tab is selected.
		if (!isCloudActive && XStudioAddon.getLocalDevices().isEmpty()) {
			value = true;
			loadingBox.getChildren().clear();
			if (XStudioAddon.isDiscoveryInProgress())
				loadingBox.getChildren().add(loadingLabel);
			else {
				if (!GeneralPreferencesManager.isAutoDiscoveryEnabled() && !enableLocalAutoDiscoveryShown) {
					loadingBox.getChildren().add(new HBox(noAutoDiscoveryLabelPre, noAutoDiscoveryLabelPost));
				} else {
					loadingBox.getChildren().addAll(noDevicesFoundLabel, connectDevicesLabel);
				}
			}
		} else if (isCloudActive) {
			// Check for 'normal' cloud accounts.
			cloudAccountsProperty.set(!CloudPreferencesManager.getCloudAccounts(true).isEmpty());
			if (!cloudAccountsProperty.get()) {
				value = true;
				loadingBox.getChildren().clear();
				loadingBox.getChildren().add(noCloudAccountsText);
			} else if (XStudioAddon.getCloudDevices().isEmpty()) {
				value = true;
				loadingBox.getChildren().clear();
				if (XStudioAddon.isDiscoveryInProgress())
					loadingBox.getChildren().add(loadingLabel);
				else {
					if (!GeneralPreferencesManager.isAutoDiscoveryCloudEnabled() && !enableCloudAutoDiscoveryShown) {
						loadingBox.getChildren().add(noAutoDiscoveryLabelPre);
					} else {
						loadingBox.getChildren().add(noDevicesFoundLabel);
					}
				}
			} else if (mapButton != null && mapButton.isSelected() && !mapViewController.mapInitializedProperty().get() && !XStudioAddon.isMacos()) {
				value = true;
				loadingBox.getChildren().clear();
				loadingBox.getChildren().add(loadingMapLabel);
			} 
		}
		// The parent is hidden and made mouse-transparent too, so the views underneath receive
		// clicks when there is no message.
		loadingBox.setVisible(value);
		loadingBox.setMouseTransparent(!value);
		loadingBox.getParent().setVisible(value);
		loadingBox.getParent().setMouseTransparent(!value);
		
		// Check if the graph mode should be disabled.
		if (localDevicesMaxExceededBinding.get() || cloudDevicesMaxExceededBinding.get() ) {
			if (graphicButton.isSelected())
				tableButton.selectedProperty().set(true);
		}
	}
	
	/**
	 * Initializes the map view.
	 */
	private void initializeMap() {
		// Also guarded here because the map toggle listener is only registered off macOS.
		if (XStudioAddon.isMacos())
			return;
		
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_MAP_VIEW));
		loader.setResources(XStudioAddon.getBundle());
		try {
			mapPane = (AnchorPane) loader.load();
			mapViewController = (MapViewController) loader.getController();
			// The added macOS binding has no dependencies, so off macOS visibility simply follows
			// the map toggle.
			mapPane.visibleProperty().bind(mapButton.selectedProperty().and(Bindings.createBooleanBinding(() -> !XStudioAddon.isMacos())));
			// The map's device list label is disabled while a placeholder covers the views or no
			// cloud account exists.
			mapViewController.getDeviceListLabel().disableProperty().bind(loadingBox.visibleProperty().or(XStudioAddon.getCloudManager().numAccountsProperty().isEqualTo(0)));
			
			// Add map viewer to stack pane.
			rootStackPane.getChildren().add(mapPane);
			AnchorPane.setTopAnchor(mapPane, 0.0);
			AnchorPane.setRightAnchor(mapPane, 0.0);
			AnchorPane.setBottomAnchor(mapPane, 0.0);
			AnchorPane.setLeftAnchor(mapPane, 0.0);			
			mapPane.maxHeightProperty().bind(rootStackPane.heightProperty());
			mapPane.prefHeightProperty().bind(rootStackPane.heightProperty());
			mapPane.maxWidthProperty().bind(rootStackPane.widthProperty());
			mapViewController.toggleDynamicMap();
			// Same offset as the graph toolbar: the discovery tools' right edge + 20 - 10.
			mapViewController.getMapToolbarBox().translateXProperty().bind(discoveryToolsVBox.layoutXProperty().add(discoveryToolsVBox.translateXProperty()).add(discoveryToolsVBox.widthProperty()).add(TOOLBAR_SPACING).subtract(TOOLBAR_LEFT_MARGIN));
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		
		// When the map finishes initializing, a refresh replaces the loading-map placeholder.
		mapViewController.mapInitializedProperty().addListener((event, oldObs, newObs) -> updateLoadingBox());
	}
	
	/**
	 * Opens the discovery options stage for local devices.
	 */
	private void openDiscoveryOptionsLocal() {
		// Built on first use. Later openings only reload the stored values into the existing
		// controller.
		if (discoveryOptionsController == null) {
			// Load discovery options layout.
			try {
				FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_DISCOVERY_OPTIONS));
				loader.setResources(XStudioAddon.getBundle());
				discoverOptionsNode = loader.load();
				discoveryOptionsController = loader.getController();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
				return;
			}
			
			// Create the stage.
			discoverOptionsStage = new Stage();
			discoverOptionsStage.setTitle(XStudioAddon.getBundle().getString("discovery.options.title"));
			discoverOptionsStage.initModality(Modality.WINDOW_MODAL);
			discoverOptionsStage.initOwner(XStudioAddon.getMainStage());
			discoverOptionsStage.setResizable(false);
			discoverOptionsStage.getIcons().add(ImagesBundle.getImage("resources/graphics/icon/application.png"));
			
			// Create elements of the layout.
			VBox box = new VBox();
			
			ButtonBar bar = new ButtonBar();
			bar.setButtonMinWidth(80);
			bar.setPadding(new Insets(10));
			Button itemOk = new Button(XStudioAddon.getBundle().getString("general.ok"));
			// OK starts disabled and is enabled by the validation listener, which reports null for
			// a valid state and a non-null value for an invalid one.
			itemOk.setDisable(true);
			itemOk.setOnAction(event -> {
				DiscoverModulesPreferencesManager.setExcludedSerialPorts(discoveryOptionsController.getExcludedSerialPorts());
				DiscoverModulesPreferencesManager.setExcludedNetIfaces(discoveryOptionsController.getExcludedNetIfaces());
				DiscoverModulesPreferencesManager.setBaudRates(discoveryOptionsController.getSelectedBaudRates());
				DiscoverModulesPreferencesManager.setDataBits(discoveryOptionsController.getSelectedDataBits());
				DiscoverModulesPreferencesManager.setParities(discoveryOptionsController.getSelectedParities());
				DiscoverModulesPreferencesManager.setStopBits(discoveryOptionsController.getSelectedStopBits());
				DiscoverModulesPreferencesManager.setFlowControl(discoveryOptionsController.getSelectedFlowControl());
				// The filter marker shows whenever the chosen values differ from a selection that
				// includes the default configuration.
				filtersApplyLabel.setVisible(!discoveryOptionsController.selectedValuesIncludeDefaultConfig());
				// Rediscovery after saving happens only with local auto-discovery on, and is sent
				// synchronously before the dialog close is queued.
				if (GeneralPreferencesManager.isAutoDiscoveryEnabled())
					eventBroker.send("DISCOVER_LOCAL_DEVICES", null);
				Platform.runLater(() -> discoverOptionsStage.close());
			});
			Button itemCancel = new Button(XStudioAddon.getBundle().getString("general.cancel"));
			itemCancel.setOnAction(event -> Platform.runLater(() -> discoverOptionsStage.close()));
			ButtonBar.setButtonData(itemOk, ButtonData.OK_DONE);
			ButtonBar.setButtonData(itemCancel, ButtonData.CANCEL_CLOSE);
			bar.getButtons().addAll(itemOk, itemCancel);
			
			discoveryOptionsController.addValidationListener(new IControlValidationListener() {
				@Override
				public void controlValidated(String value) {
					// Enable 'Ok' button if value is valid, 'disable' otherwise.
					itemOk.setDisable(value != null);
				}
			});
			
			box.getChildren().addAll(discoverOptionsNode, bar);
			
			// Set the scene to the stage and display it.
			Scene scene = new Scene(box);
			discoverOptionsStage.setScene(scene);
			discoverOptionsStage.getScene().getStylesheets().add("css/default.css");
		} else 
			discoveryOptionsController.loadStoredValues();
		
		// Display stage.
		discoverOptionsStage.show();
	}
	
	/**
	 * Opens the discovery options stage for cloud devices.
	 */
	private void openDiscoveryOptionsCloud() {
		// Built on first use. Later openings call initializeValues on the existing control instead
		// of rebuilding it.
		if (cloudDiscoveryOptionsControl == null) {
			// Create the stage.
			discoverOptionsCloudStage = new Stage();
			discoverOptionsCloudStage.setTitle(XStudioAddon.getBundle().getString("discovery.options.title"));
			discoverOptionsCloudStage.initModality(Modality.WINDOW_MODAL);
			discoverOptionsCloudStage.initOwner(XStudioAddon.getMainStage());
			discoverOptionsCloudStage.setResizable(false);
			discoverOptionsCloudStage.getIcons().add(ImagesBundle.getImage("resources/graphics/icon/application.png"));
			
			// Create elements of the layout.
			VBox box = new VBox();
			cloudDiscoveryOptionsControl = new CloudDiscoveryOptionsControl();
			
			ButtonBar bar = new ButtonBar();
			bar.setButtonMinWidth(80);
			bar.setPadding(new Insets(10));
			Button itemOk = new Button(XStudioAddon.getBundle().getString("general.ok"));
			itemOk.setDisable(true);
			itemOk.setOnAction(event -> {
				Map<String, List<String>> groups = cloudDiscoveryOptionsControl.getSearchGroups();
				CloudPreferencesManager.setSearchGroups(groups);
				filtersApplyLabel.setVisible(!groups.isEmpty());
				// Clears the device lists before rediscovery so that devices outside the new
				// search groups disappear.
				handleClearDevices();
				if (GeneralPreferencesManager.isAutoDiscoveryCloudEnabled()) {
					eventBroker.send("DISCOVER_CLOUD_DEVICES", null);
				}
				Platform.runLater(() -> discoverOptionsCloudStage.close());
			});
			Button itemCancel = new Button(XStudioAddon.getBundle().getString("general.cancel"));
			itemCancel.setOnAction(event -> Platform.runLater(() -> discoverOptionsCloudStage.close()));
			ButtonBar.setButtonData(itemOk, ButtonData.OK_DONE);
			ButtonBar.setButtonData(itemCancel, ButtonData.CANCEL_CLOSE);
			bar.getButtons().addAll(itemOk, itemCancel);
			
			// As with the local dialog, a null validation result means valid and enables OK.
			cloudDiscoveryOptionsControl.setValidationListener(ls -> itemOk.setDisable(ls != null));
			
			box.getChildren().addAll(cloudDiscoveryOptionsControl, bar);
			
			// Set the scene to the stage and display it.
			Scene scene = new Scene(box);
			discoverOptionsCloudStage.setScene(scene);
			discoverOptionsCloudStage.getScene().getStylesheets().add("css/default.css");
		} else 
			cloudDiscoveryOptionsControl.initializeValues();
		
		// Display stage.
		discoverOptionsCloudStage.show();
	}
	
	/**
	 * Removes the given account from the {@code CloudPreferencesManager} search groups map.
	 * 
	 * @param account The cloud account to be removed.
	 */
	private void removeSearchGroups(CloudAccount account) {
		// Search groups are keyed by the account's client username.
		String key = account.getClient().getUsername();
		Map<String, List<String>> groups = CloudPreferencesManager.getSearchGroups();
		// The updated map is written back to the preferences only when that key was present.
		if (groups.containsKey(key)) {
			groups.remove(key);
			CloudPreferencesManager.setSearchGroups(groups);
		}
		// The filter marker reflects search groups only in cloud mode. In local mode it tracks
		// excluded serial ports, so it is left alone.
		if (XStudioAddon.isCloudSelectorActive()) {
			filtersApplyLabel.setVisible(!groups.isEmpty());
		}
	}
	
}
