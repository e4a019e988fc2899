package com.pelviza.xstudio.app.view.network;

import com.selrario.smartgraph.graph.DigraphEdgeList;
import com.selrario.smartgraph.graph.Edge;
import com.selrario.smartgraph.graph.Graph;
import com.selrario.smartgraph.graph.Vertex;
import com.selrario.smartgraph.graphview.IPanelScaleListener;
import com.selrario.smartgraph.graphview.SmartGraphEdgeLine;
import com.selrario.smartgraph.graphview.SmartGraphPanel;
import com.selrario.smartgraph.graphview.SmartGraphProperties;
import com.selrario.smartgraph.graphview.SmartGraphVertexNode;
import com.selrario.smartgraph.graphview.SmartLabel;
import com.selrario.smartgraph.graphview.SmartParentPlacementStrategy;
import com.selrario.smartgraph.graphview.SmartPlacementStrategy;
import com.selrario.smartgraph.graphview.SmartStylableNode;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.ConnectionQuality;
import com.pelviza.xstudio.app.models.DeviceRole;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.ZoomableScrollPane;
import com.pelviza.xstudio.app.models.action.ScanNetworkAction;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.preferences.GraphPreferencesManager;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.utils.ColorUtils;
import com.pelviza.xstudio.app.utils.ConnectionUtils;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.NetworkUtils;
import com.pelviza.xstudio.app.utils.TimeUtils;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.devices.NetworkNodeController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

/**
 * Controller class for the Network Topology view.
 */
public class NetworkTopologyController extends AbstractNavigationPageController implements EventHandler {
	
	private static final String FILE_SMART_GRAPH_PROPERTIES = "/resources/smartgraph-topology.properties";
	private static final String FILE_BASIC_STYLESHEET = "/css/smartgraph.css";

	private static final String FXML_NODE_LAYOUT = "/com/pelviza/xstudio/app/view/devices/NetworkNode.fxml";
	private static final String FXML_NETWORK_TABLE = "/com/pelviza/xstudio/app/view/network/NetworkTable.fxml";
	private static final String FXML_FORCES_SETUP = "/com/pelviza/xstudio/app/view/network/ForcesSetupLayout.fxml";
	
	/** Delay for refreshing the network topology. */
	private static final int REFRESH_CONNECTIONS_PERIOD = 15000;
	
	private static final String STYLE_STROKE = "-fx-stroke: %s";
	private static final String STYLE_TEXT_COLOR = "-fx-text-fill: %s";
	private static final String COLOR_QUALITY_DEFAULT = "digi-medium-gray";
	
	public static final String STYLE_CLASS_VISIBLE = "visible";
	public static final String STYLE_CLASS_HIDDEN = "hidden";
	public static final String STYLE_CLASS_READY = "edge-ready";
	public static final String STYLE_CLASS_NOT_READY = "edge-not-ready";
	public static final String STYLE_CLASS_LOCAL = "local";
	public static final String STYLE_CLASS_REMOTE = "remote";
	public static final String STYLE_CLASS_NETWORK_BOX = "network-topology-box";
	
	public static final String STYLE_CLASS_SHOW_CONNECTION = "network-connection-show";
	public static final String STYLE_CLASS_HIDE_CONNECTION = "network-connection-hide";
	
	/** Size of the nodes (width & height). */
	private static final int NODE_WIDTH_STANDARD = 60;

	/** The command identifier for the preferences. */
	private static final String PREFERENCES_COMMAND = "com.pelviza.xstudio.app.commands.preferences"; 
	private static final String PREFERENCES_PARAM = "com.pelviza.efx.preferences.commandParameters.selectedPageName";
	
	private static final String CONNECTION_LABEL = "%s/%s";
	
	/** The maximum number of manually device initializations that can be done at the same time. */
	private static final int MAX_THREADS_MANUAL_INITIALIZATION = 5;
	
	/**
	 * Static, so the five-thread limit is shared by every instance of this controller.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS_MANUAL_INITIALIZATION);
	
	// FXML Items
	
	@FXML
	private StackPane rootStackPane;
	
	@FXML
	private AnchorPane graphContainerPane;
	
	@FXML
	private ToggleButton toggleScanButton;
	
	@FXML
	private ToggleButton autoLayoutButton;
	
	@FXML
	private ToggleButton graphicButton;
	
	@FXML
	private ToggleButton tableButton;
	
	@FXML
	private Tooltip scanTooltip;
	
	@FXML
	private Tooltip layoutTooltip;
	
	@FXML
	private HBox networkInfoBox;
	
	@FXML
	private ImageView networkImageView;
	
	@FXML
	private Label devicesInfoLabel;
	
	@FXML
	private Label nwkInfoLabel;
	
	
	@FXML
	private Label statusLabel;
	
	@FXML
	private Label infoLabel;
	
	@FXML
	private Label statusIdleLabel;
	
	@FXML
	private Label zoomLabel;
	
	@FXML
	private Slider zoomSlider;
	
	@FXML
	private ProgressIndicator statusIndicator;
	
	@FXML
	private GridPane zoomControlPane;

	@FXML
	private Button zoomInButton;

	@FXML
	private Button zoomOutButton;

	@FXML
	private Button zoomResetButton;
	
	@FXML
	private Button zoomAllButton;
	
	@FXML
	private Button clearSearchButton;
	
	@FXML
	private TextField searchTextField;
	
	@FXML
	private MenuButton forcesMenuButton;
	
	// Preferences variables
	
	private ECommandService commandService;
	private EHandlerService handlerService;
	
	// Observable lists/variables
	
	private BooleanProperty forcesEnabledProperty;
	
	private BooleanProperty devicesInGraphProperty;
	
	private StringProperty statusProperty;
	
	private StringProperty timeProperty;
	
	private IntegerProperty scanCountProperty;
	
	// Graph specific variables
	
	private SmartPlacementStrategy placementStrategy;
	
	/** The graph's content */
	private Graph<NetworkNode, Connection> networkGraph = new DigraphEdgeList<>();
	
	private SmartGraphPanel<NetworkNode, Connection> networkGraphView;
	
	private SmartGraphProperties smartGraphProperties;
	
	/** The event broker for receiving notification and posting messages. */
	private IEventBroker eventBroker;
	
	/** 
	 * This object will incorporate the network algorithm, that polls the nodes,
	 * and incorporates the latest found nodes and connections into Graph.
	 */
	private ScanNetworkAction scanNetworkAction;
	
	/** Stores whether the network topology auto-layout is enabled or not. */
	private boolean autoLayout = false;
	
	/** Boolean that indicates if the root node has been already added. */
	private boolean rootNodeAdded = false;
	
	/** Indicates whether the controller is initializing elements. */
	private boolean initializing = false;
	
	/** Stores whether the zoom value is being updated or not. */
	private boolean updatingZoom = false;
	
	/** The nodes information stored in the network topology map. */
	private Map<Vertex<NetworkNode>, NetworkNodeController> nodesMap = new ConcurrentHashMap<>();
	
	/** The list of network nodes representing the local network. */
	private ObservableList<NetworkNode> nodes;
	
	/** The connections refresh timer. */
	private Timeline refreshConnectionsTimer = null;
	
	/** The time checking timer. */
	private java.util.Timer timer;
	
	private long taskTime = 0;
	
	// Elements of the network/node.
	
	/** The number of the nodes in the network. */
	private int numDevices = 0;
	
	/** The number of coordinators in the network. */
	private int numCoordinators = 0;
	
	/** The number of routers in the network. */
	private int numRouters = 0;
	
	/** The number of end devices in the network. */
	private int numEndDevices = 0;
	
	private Object addLock = new Object();
	
	private ZoomableScrollPane zoomPane;
	
	private AnchorPane tableNode;
	
	private NetworkTableController networkTableController;
	
	// Network labels/connection popover
	
	private PopOver lastOpenPopover;

	// Incoming connection needed.
	
	private Map<NetworkNode, Edge<Connection, NetworkNode>> nodesWithoutConnection = new HashMap<>();
	
	/**
	 * Creates a new instance of this class.
	 */
	public NetworkTopologyController() {
		commandService = (ECommandService) XStudioAddon.getEclipseContext().get(ECommandService.class);
		handlerService = (EHandlerService) XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}
	
	/**
	 * Initializes the controller class.
	 */
	@FXML
	private void initialize() {
		
		initializing = true;
		
		// Create the observable list with extractors
		nodes = FXCollections.observableArrayList(node -> new Observable[] {node.matchesSearchFilterProperty()});

		forcesEnabledProperty = new SimpleBooleanProperty(false);
		devicesInGraphProperty = new SimpleBooleanProperty(false);
		statusProperty = new SimpleStringProperty("-");
		timeProperty = new SimpleStringProperty("-");
		scanCountProperty = new SimpleIntegerProperty(1);
		
		// Bindings
		autoLayoutButton.disableProperty().bind(devicesInGraphProperty.not().or(tableButton.selectedProperty()));
		// Layout and forces controls are disabled while the graph has no devices or while the
		// table view is shown.
		forcesMenuButton.disableProperty().bind(devicesInGraphProperty.not().or(tableButton.selectedProperty()));

		statusLabel.textProperty().bind(statusProperty);
		infoLabel.textProperty().bind(Bindings.createStringBinding(() -> MessageFormat.format(XStudioAddon.getBundle().getString("status.scan.info"),
				scanCountProperty.get(), timeProperty.get()), scanCountProperty, timeProperty));
		
		// Listeners
		statusProperty.addListener((o, oldVal, newVal) -> {
			// The spinner is hidden only when the status text contains the paused message. The
			// idle label shows whenever the spinner doesn't.
			statusIndicator.setVisible(!newVal.contains(XStudioAddon.getBundle().getString("status.scan.paused")));
			statusIdleLabel.setVisible(!statusIndicator.isVisible());
		});
		
		// Set the default ticker text
		networkInfoBox.setVisible(false);
		// Not managed while hidden, so it takes no space in the layout.
		networkInfoBox.setManaged(false);
		
		// ---------------------------------------------------------------------------
		// Create the network graph elements.
		networkGraph = new DigraphEdgeList<>(); // We need a directed graph!
		
		// --For the visual presentation of the graph.
		smartGraphProperties = new SmartGraphProperties(getClass().getResourceAsStream(FILE_SMART_GRAPH_PROPERTIES));
		placementStrategy = new SmartParentPlacementStrategy();
		URI stylesheet = null;
		// If the URI can't be built, stylesheet stays null and is passed on as null.
		try { stylesheet = new URI(getClass().getResource(FILE_BASIC_STYLESHEET).toExternalForm()); }
		catch (URISyntaxException ignored) { }
		networkGraphView = new SmartGraphPanel<NetworkNode, Connection>(networkGraph, smartGraphProperties, placementStrategy, stylesheet);
		networkGraphView.setAllowNodesDrag(true);
		networkGraphView.setNodesCanExceedLimits(true);
		// Provide the current zoom scale to the graph panel.
		networkGraphView.setPanelScaleListener(new IPanelScaleListener() {
			@Override
			public double getScale() {
				return zoomPane.getScale();
			}
		});
		networkGraphView.automaticLayoutProperty().bind(forcesEnabledProperty);
		
		zoomPane = new ZoomableScrollPane(networkGraphView, Pos.TOP_LEFT);
		zoomPane.setZoomDelta(1);
		zoomPane.zoomProperty().addListener((o, oldVal, newVal) -> {
			// updatingZoom breaks the loop between the pane's zoom and the slider. Each listener
			// ignores the change the other one caused.
			if (updatingZoom)
				return;
			
			updatingZoom = true;
			zoomSlider.setValue(newVal.doubleValue());
			updatingZoom = false;
		});
		graphContainerPane.getChildren().add(zoomPane);
		AnchorPane.setBottomAnchor(zoomPane, 0d);
		AnchorPane.setTopAnchor(zoomPane, 0d);
		AnchorPane.setLeftAnchor(zoomPane, 0d);
		AnchorPane.setRightAnchor(zoomPane, 0d);
		// The graph panel is always at least as large as the scroll viewport.
		networkGraphView.minWidthProperty().bind(zoomPane.widthProperty());
		networkGraphView.minHeightProperty().bind(zoomPane.heightProperty());

		
		// ---------------------------------------------------------------------------

		// Create a timer that will periodically check the connection qualities and refresh the viewer
		refreshConnectionsTimer = new Timeline(new KeyFrame(Duration.millis(REFRESH_CONNECTIONS_PERIOD), e -> refreshGraph()));
		refreshConnectionsTimer.setCycleCount(Animation.INDEFINITE);

		// Configure the topology services (messaging) for events notification.
		eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		configureServices();
		
		// Set auto-layout by default.
		autoLayout = true;
		// Auto layout starts on. toggleAutoLayout flips the autoLayout field instead of reading
		// the button, so the field and the button must start in agreement.
		forcesEnabledProperty.set(true);
		autoLayoutButton.setSelected(true);
		layoutTooltip.setText(XStudioAddon.getBundle().getString("tooltip.disable_auto_layout"));
		
		// Add zoom control pane listeners and modify the opacity according to whether the mouse is over the panel or not.
		zoomControlPane.toFront();
		zoomControlPane.setOnMouseEntered(event -> zoomControlPane.setOpacity(1d));
		zoomControlPane.setOnMouseExited(event -> zoomControlPane.setOpacity(0.5d));
		
		zoomLabel.textProperty().bind(zoomPane.zoomProperty().asString("%s%%"));
		zoomInButton.setOnAction(event -> zoomPane.zoomIn());
		zoomOutButton.setOnAction(event -> zoomPane.zoomOut());
		zoomResetButton.setOnAction(event -> zoomPane.setZoomLevel(100));
		zoomAllButton.setOnAction(event -> centerNetwork(false));
		
		// The slider covers 5 to 300 percent and starts at 100, the level the reset button also
		// uses.
		zoomSlider.setMax(300);
		zoomSlider.setMin(5);
		zoomSlider.setValue(100);
		zoomSlider.valueProperty().addListener((o, oldVal, newVal) -> {
			// Same guard as the zoom listener above, so moving the slider does not echo back into
			// it.
			if (updatingZoom)
				return;
			
			updatingZoom = true;
			zoomPane.setZoomLevel(newVal.intValue());
			updatingZoom = false;
		});
		// The zoom controls stay hidden until startNetworkDiscovery shows them.
		zoomControlPane.setVisible(false);
		
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NETWORK_TABLE));
		loader.setResources(XStudioAddon.getBundle());
		try {
			tableNode =  (AnchorPane)loader.load();
			networkTableController = (NetworkTableController)loader.getController();
			// For auto resize, set the layout manager in which the AnchorPane will fit itself to the root stack pane.
			rootStackPane.getChildren().add(tableNode);
			AnchorPane.setTopAnchor(tableNode, 0d);
			AnchorPane.setRightAnchor(tableNode, 0d);
			AnchorPane.setBottomAnchor(tableNode, 0d);
			AnchorPane.setLeftAnchor(tableNode, 0d);
			tableNode.maxWidthProperty().bind(rootStackPane.widthProperty());
			
		} catch (IOException exc) { 
			AppLogger.logError(exc.getMessage(), exc, this.getClass());
		}
		
		// Graphic/Table switch buttons.
		graphicButton.setOnAction(g -> {
			if (graphicButton.isSelected()) {
				switchView(true);
				tableButton.setSelected(false);
			} else { graphicButton.setSelected(true); }
		});
		tableButton.setOnAction(t -> {
			if (tableButton.isSelected()) {
				switchView(false);
				graphicButton.setSelected(false);
			} else { tableButton.setSelected(true); }
		});
		// Select the graphic view and hide the table by default. 
		graphicButton.setSelected(true);
		switchView(true);
		
		// Changes that differ only in letter case are ignored, because matching is
		// case-insensitive. Null or empty text clears the filter and shows all connections again.
		searchTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && !newValue.isEmpty()) {
				// If text does not actually change.
				if (oldValue.equalsIgnoreCase(newValue)) {
					return;
				}
				applySearchFilter(newValue);
			} else {
				clearSearchFilter();
			}
		});
		
		// Search field keyboard shortcuts.
		searchTextField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				// Clearing the text triggers the listener above, which removes the filter.
				searchTextField.setText("");
				graphContainerPane.requestFocus();
			}
		});
		
		// Clear button actions.
		clearSearchButton.setDisable(true);
		// The clear button is enabled only while there is search text.
		clearSearchButton.disableProperty().bind(searchTextField.textProperty().isEmpty());
		clearSearchButton.setOnAction(c -> searchTextField.clear());
		
		// Forces menu button layout.
		BorderPane layoutPane = new BorderPane();
		FXMLLoader forcesLayoutLoader = new FXMLLoader(getClass().getResource(FXML_FORCES_SETUP));
		forcesLayoutLoader.setResources(XStudioAddon.getBundle());
		try {
			Node forcesLayoutNode =  (Node)forcesLayoutLoader.load();
			layoutPane.setCenter(forcesLayoutNode);
			BorderPane.setAlignment(forcesLayoutNode, Pos.TOP_LEFT);
			ForcesSetupController forcesController = (ForcesSetupController)forcesLayoutLoader.getController();
			forcesController.setGraphPanel(networkGraphView);
		} catch (IOException exc) { 
			AppLogger.logError(exc.getMessage(), exc, this.getClass());
		}
		CustomMenuItem item = new CustomMenuItem(layoutPane);
		item.setHideOnClick(false);
		// On each press the forces panel is re-added as the only item. hideOnClick false keeps the
		// menu open while the panel is in use, and the click handler below opens and closes it
		// manually.
		forcesMenuButton.setOnMousePressed(pressed -> {
			forcesMenuButton.requestFocus();
			forcesMenuButton.getItems().clear();
			forcesMenuButton.getItems().add(item);
		});
		forcesMenuButton.setOnMouseClicked(click -> {
			if (forcesMenuButton.isShowing())
				forcesMenuButton.hide();
			else forcesMenuButton.show();
		});
		
		initializing = false;
	}
	
	/**
	 * Switches between hiding/displaying the table and graphic views.
	 * 
	 * @param graphic {@code true} to display the graphic view, {@code false} to display the table view.
	 */
	private void switchView(boolean graphic) {
		// Fade in the table and fade out the graph to switch it.
		ParallelTransition transition = new ParallelTransition();
		FadeTransition table = new FadeTransition(Duration.millis(200), tableNode);
		FadeTransition graph = new FadeTransition(Duration.millis(200), networkGraphView);
		FadeTransition zoomControls = new FadeTransition(Duration.millis(200), zoomControlPane);
		table.setToValue(graphic ? 0 : 1);
		graph.setToValue(graphic ? 1 : 0);
		// 0.5 matches the opacity the zoom controls use when the mouse is not over them.
		zoomControls.setToValue(graphic ? 0.5d : 0d);
		transition.getChildren().add(table);
		transition.getChildren().add(graph);
		transition.getChildren().add(zoomControls);
			
		// When the animation finishes, modify the children, synchronize values and put the correspondent element on top.
		transition.setOnFinished(f -> {
			// The stacking order changes only after the 200 ms fade, so the outgoing view stays on
			// top while it fades.
			if (graphic) {
				graphContainerPane.toFront();
				tableNode.toBack();
			} else {
				tableNode.toFront();
				graphContainerPane.toBack();
				// Table view initialization (lazy loading).
				if (!networkTableController.hasItems()) {
					// The table receives the node list on first display only. Because nodes is
					// observable, later additions reach it without repeating this.
					networkTableController.setTabController(tabController);
					networkTableController.setItems(nodes);
				}
			}
		});
		transition.play();
	}
	
	@Override
	public void handleEvent(org.osgi.service.event.Event event) {
		switch (event.getTopic()) {
		case "START_DISCOVERY": 
			// Start and stop toggle only when discovery is in the opposite state, so toggleScan
			// always performs the requested action.
			if (!XStudioAddon.isRemoteDiscoveryInProgress(device))
				toggleScan();
			break;
		case "STOP_DISCOVERY":
			if (XStudioAddon.isRemoteDiscoveryInProgress(device))
				toggleScan();
			break;
		case "DISCOVERY_FINISHED":
			networkDiscoveryFinished();
			break;
		case "NETWORK_DEVICE_ADDED":
			// We've discovered the node. Create its vertex in the graph.
			NetworkNode nodeAdded = (NetworkNode)event.getProperty("NETWORK_DEVICE");
			// Topics are broadcast for all devices. Only nodes whose local device is this page's
			// device are handled.
			if (nodeAdded.getLocalDevice().equals(device))
				addNode(nodeAdded);
			break;
		
		case "NETWORK_DEVICE_REMOVED":
			NetworkNode nodeRemoved = (NetworkNode)event.getProperty("NETWORK_DEVICE");
			if (nodeRemoved.getLocalDevice().equals(device))
				removeNode(nodeRemoved);
			break;
			
		case "SCAN_COUNTER_UPDATED":
			// The number of scans has changed, update the message.
			updateScanningMessage((Integer) event.getProperty("SCAN_COUNTER"));
			break;
			
		case "NETWORK_INFO_UPDATED":
			// We've just received the network information. Display it.
			updateNetworkInfo();
			break;
			
		case "REFRESH_GRAPH": 
			// Refresh the graph.
			refreshGraph();
			break;
			
		case "KEY_SEARCH":
			// Set the focus to the search bar.
			searchTextField.requestFocus();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void setDevice(DigiDevice device) {
		super.setDevice(device);
		
		// The icon follows the device's encryption flag. The casts assume an XBeeModule, the only
		// type verifyDevice accepts.
		networkImageView.imageProperty().bind(Bindings.createObjectBinding(
				() -> ImagesBundle.getImage(((XBeeModule)device).encryptionEnabledProperty().get() ?
				"resources/graphics/obj32/network_encrypted.png" : "resources/graphics/obj32/network.png"),
				((XBeeModule)device).encryptionEnabledProperty()));
	}
	
	/**
	 * Configures the services that can be used by the manager.
	 */
	private void configureServices() {
		
		// Get the event broker for sending asynchronous messages.
		eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Start receiving messages of interest.
		eventBroker.subscribe("START_DISCOVERY", this);
		eventBroker.subscribe("STOP_DISCOVERY", this);
		eventBroker.subscribe("DISCOVERY_FINISHED", this);
		eventBroker.subscribe("NETWORK_DEVICE_ADDED", this);
		eventBroker.subscribe("NETWORK_DEVICE_REMOVED", this);
		eventBroker.subscribe("SCAN_COUNTER_UPDATED", this);
		eventBroker.subscribe("NETWORK_INFO_UPDATED", this);
		eventBroker.subscribe("REFRESH_GRAPH", this);
		eventBroker.subscribe("KEY_SEARCH", this);
	}

	/**
	 * Creates the task object (will contain the algorithm for executing the polling) and 
	 * starts a thread for executing the object. 
	 * Also sets up a timer to run and refresh the connection information.
	 */
	private void startNetworkDiscovery() {
		
		// Only the first start initializes the view; any later call returns here. The loop then
		// polls every 10 ms until the panel reports itself initialized.
		if (networkGraphView.isInitialized()) return;
		
		networkGraphView.init();
		
		// Wait until the graph is initialized.
		while(!networkGraphView.isInitialized()) {
			try { Thread.sleep(10); }
			catch (InterruptedException ignore) { }
			networkGraphView.setBackground(
					new Background(new BackgroundFill(Color.GREEN, new CornerRadii(0), new Insets(0))));
		}
		
		if (networkGraph == null)
			return;
		
		zoomControlPane.setVisible(true);

		// Now let's start the worker that will populate the Graph data structure.
		if (scanNetworkAction == null) {
			scanNetworkAction = new ScanNetworkAction(device, tabController, false);
		}

		startTimer();

		// Update the scan status message.
		updateScanStatusMessage();
		
		// To improve the speed of adding nodes - in case pause/resume is used - 
		// add all previously known nodes to the graph, before resuming the polling operation.
		if (!XStudioAddon.getNetworkDevices(device).isEmpty()) {
			// Nodes already known for this device are added before the action starts, so they
			// appear without waiting for a new poll.
			for (final NetworkNode node : XStudioAddon.getNetworkDevices(device)) {
				addNode(node);
			}
		}
		
		scanNetworkAction.startAction();
		
		// The discovery is now in progress, store it in the device.
		XStudioAddon.setRemoteDiscoveryInProgress(device, true);
		
		refreshConnectionsTimer.play();
		
		// The serial port stays marked busy for the whole discovery and is released in
		// stopNetworkDiscovery.
		setPortBusy(getSerialPortFromDevice(device), true);
		
		// Show the network scanning dialog about Forces layout.
		showNetworkScanningDialog();
	}

	/**
	 * Resumes network discovery.
	 */
	private void resumeNetworkDiscovery() {
		// Resume the timer.
		resumeTimer();
		// Update the scan status message.
		updateScanStatusMessage();
		// Resume the polling task.
		scanNetworkAction.resumeAction();
		// The discovery is now in progress, store it in the device.
		XStudioAddon.setRemoteDiscoveryInProgress(device, true);
		
		refreshConnectionsTimer.play();
		
		setPortBusy(getSerialPortFromDevice(device), true);
		
		// Show the network scanning dialog about Forces layout.
		showNetworkScanningDialog();
		
		
	}

	/**
	 * Stops the network discovery process.
	 */
	private void stopNetworkDiscovery() {
		
		toggleScanButton.setDisable(true);
		
		// Stop the polling task.
		XStudioAddon.setRemoteDiscoveryInProgress(device, false);
		// Keep this before pauseAction, because the pausing status is shown only while the action
		// still runs. The scan button stays disabled until DISCOVERY_FINISHED enables it again.
		updateScanStatusMessage();
		scanNetworkAction.pauseAction();
		// Stop the connection timer.
		refreshConnectionsTimer.stop();
		// Clear the serial port make it available in the Home Screen (when the tab is closed).
		setPortBusy(getSerialPortFromDevice(device), false);
	}
	
	
	/**
	 * Performs the required actions for finishing the network discovery.
	 */
	private void networkDiscoveryFinished() {
		
		stopTimer();
		statusProperty.set(XStudioAddon.getBundle().getString("status.scan.paused"));
		
		toggleScanButton.setDisable(false);
	}
	
	/**
	 * Adds a new {@code NetworkNode} to the network graph using the given node.
	 * 
	 * @param nodeToAdd The node to add to the network graph.
	 * 
	 * @see NetworkNode
	 */
	private void addNode(final NetworkNode nodeToAdd) {
		
		// A node already in the graph, matched by MAC address, is ignored. Repeated
		// NETWORK_DEVICE_ADDED events and the replay in startNetworkDiscovery therefore don't
		// duplicate it.
		if (getVertex(nodeToAdd) != null)
			return;

		Task<Void> addNodeBackgroundTask = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				
				// Add the node to the graph. Wait until the placement strategy has finished.
				while (placementStrategy != null && placementStrategy.isPlacingInProgress()
						|| (!rootNodeAdded && !nodeToAdd.isLocalDevice())) {
					// Polls every 20 ms. Every node waits while the placement strategy is busy.
					// Remote nodes also wait until the local node's task has finished, so the root
					// vertex exists before them.
					Thread.sleep(20);
				}
				
				// Serializes vertex insertion, parent lookup and the placement wait across
				// concurrent add tasks, each of which runs on its own thread.
				synchronized(addLock) {
					
					// Another task may have inserted the same node in the meantime.
					if (getVertex(nodeToAdd) != null) {
						cancel();
						return null;
					}
					
					final Vertex<NetworkNode> nodeVertex = networkGraph.insertVertex(nodeToAdd);
					
					// Parent vertex set.
					String parentAddress = nodeToAdd.getDigiDevice() instanceof XBeeModule && ((XBeeModule)nodeToAdd.getDigiDevice()).getNode() != null && ((XBeeModule)nodeToAdd.getDigiDevice()).getNode().getParentDevice() != null ? ((XBeeModule)nodeToAdd.getDigiDevice()).getNode().getParentDevice().getAddressString() : null;
					// parentAddress is null for a node without a known parent, and
					// equalsIgnoreCase(null) is false, so no parent is set. Only vertices already
					// in nodesMap are searched. They enter the map in the runLater below, so a
					// parent counts only after its view has been built.
					for (Vertex<NetworkNode> vertex: nodesMap.keySet()) {
						if (vertex.element().getDigiDevice() instanceof XBeeModule && ((XBeeModule)vertex.element().getDigiDevice()).getNode() != null && ((XBeeModule)vertex.element().getDigiDevice()).getNode().getAddress().equalsIgnoreCase(parentAddress)) {
							nodeVertex.setParentVertex(vertex);
							break;
						}
					}
					
					// Makes the view create the vertex's node, so that getStylableVertex can
					// return it.
					networkGraphView.updateAndWait();
					
					SmartGraphVertexNode<NetworkNode> vertexNode = (SmartGraphVertexNode<NetworkNode>) networkGraphView.getStylableVertex(nodeToAdd);
					if (vertexNode != null) {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NODE_LAYOUT));
						loader.setResources(XStudioAddon.getBundle());
						
						// FXML loading and scene changes run on the FX thread. The background task
						// moves on to the placement wait without waiting for this block.
						Platform.runLater(() -> {
							
							StackPane nodeStack = null;
							try {
								nodeStack = (StackPane)loader.load();
								nodeStack.setUserData(nodeToAdd);
								NetworkNodeController controller = ((NetworkNodeController)loader.getController());
								
								controller.setNetworkNode(nodeVertex.element());
								controller.setPopupController(tabController);
								
								// Size setting.
								configureNodeSize(vertexNode, controller);
								
								// Add the controller to the map.
								nodesMap.put(nodeVertex, controller);
								
								// Add the node to the observable list.
								nodes.add(nodeToAdd);
								
								devicesInGraphProperty.set(true);
								
								// A node that arrives during an active search gets its match flag
								// from the current search text.
								if (!searchTextField.getText().isEmpty())
									applySearchFilter(nodeToAdd, searchTextField.getText());
								
								configureDestLink(nodeToAdd, nodeStack);
								
							} catch (IOException e) { AppLogger.logError(e.getMessage(), e, getClass()); }
							
							// Insert the node to the graph.
							vertexNode.setNode(nodeStack);
							
							// Workaround to ensure that the node is immediately added and with a baseline zoom.
							zoomPane.updateScale();
							
							// Include specific styling to the node.
							vertexNode.setStyleClass(new StringBuilder(String.valueOf(DeviceRole.get(nodeToAdd.getDeviceType()).getStyleClass()))
									.append("-").append(nodeToAdd.isLocalDevice() ? STYLE_CLASS_LOCAL : STYLE_CLASS_REMOTE).toString());
						});
					}
					
					// Recalculate positions.
					while (placementStrategy != null && placementStrategy.isPlacingInProgress()) {
						Thread.sleep(20);
					}
				}
				
				return null;
			}

		};
		
		addNodeBackgroundTask.setOnSucceeded(s -> {
			
			if (nodeToAdd.isLocalDevice())
				rootNodeAdded = true;
			
			// Connections are added only after the vertex exists, because source and destination
			// lookups go through the graph's vertices.
			addConnections(nodeToAdd);
			
			updateDevicesCounters(nodeToAdd, true);
		});
		
		addNodeBackgroundTask.setOnFailed(f -> {
			// This flag is set on failure as well, because the remote-node tasks poll it and would
			// otherwise wait forever.
			if (nodeToAdd.isLocalDevice())
				rootNodeAdded = true;
			
			addNodeBackgroundTask.getException().printStackTrace();
		});
		
		// Start the background task.
		new Thread(addNodeBackgroundTask).start();
	}
	
	/**
	 * Removes the given node from the network topology. If there are connections
	 * related to this node, they will be removed as well.
	 * 
	 * @param nodeToRemove The node that will be removed.
	 */
	private void removeNode(NetworkNode nodeToRemove) {
		
		// Remove the connections and node from the graph.
		List<Vertex<NetworkNode>> nodesToRemove = new ArrayList<>();
		// Every vertex equal to the node is removed, together with its controller entry. The
		// devices flag drops once no controllers remain.
		for (Vertex<NetworkNode> vertex : networkGraph.vertices()) {
			if (vertex.element().equals(nodeToRemove))
				nodesToRemove.add(vertex);
		}
		for (Vertex<NetworkNode> vertex : nodesToRemove) {
			networkGraph.removeVertex(vertex);
			nodesMap.remove(vertex);
			
			if (nodesMap.size() == 0)
				devicesInGraphProperty.set(false);
		}
		nodes.remove(nodeToRemove);
		if (!nodesToRemove.isEmpty())
			updateDevicesCounters(nodeToRemove, false);
		
		// The view is synced before the remaining nodes are placed again.
		networkGraphView.updateAndWait();
		networkGraphView.placeNodes();
	}
	
	/**
	 * Updates the counters of the discovered devices related with their roles.
	 * 
	 * @param node The {@code NetworkNode} added to/removed from the graph that will 
	 * 		  modify the values of the counters. 
	 * @param add {@code true} if the node was added, {@code false} if it was removed. 
	 */
	private void updateDevicesCounters(NetworkNode node, boolean add) {
		
		// The total comes from the device's node list, while each role counter changes by one per
		// call.
		numDevices = XStudioAddon.getNetworkDevices(device).size();
		
		if (node.getRole() == DeviceRole.COORDINATOR) {
			if (add) {
				numCoordinators++;
			} else { numCoordinators--; }
		} else if (node.getRole() == DeviceRole.ROUTER) {
			if (add) {
				numRouters++;
			} else { numRouters--; }
		} else if (node.getRole() == DeviceRole.END_DEVICE) {
			if (add) {
				numEndDevices++;
			} else { numEndDevices--; }
		}
		
		// Update the network status with the new values.
		updateNetworkInfo();
	}
	
	/**
	 * Updates the network information label with the discovered devices, their 
	 * elements and the PAN (Network) Id.
	 */
	private void updateNetworkInfo() {

		// Nothing is shown until the device has at least one network node, so the info box stays
		// hidden until then.
		if (XStudioAddon.getNetworkDevices(device).size() == 0)
			return;

		Network network = XStudioAddon.getNetwork(device);
		
		XBeeProtocol protocol = network.getProtocol();
		final String protocolType = protocol != null ? protocol.getDescription() : XStudioAddon.getBundle().getString("general.xbee");
		
		// A count of 1 selects the singular key. Role parts are left out when zero and joined by
		// spaces. For example, 1 coordinator and 3 routers give a singular coordinator part and a
		// plural router part.
		final String numDevicesText = MessageFormat.format(XStudioAddon.getBundle().getString(numDevices == 1 ? "discovery.number_device" : "discovery.number_devices"), numDevices);

		// Labels change on the FX thread. The counters are read when this block runs, not when it
		// is posted.
		Platform.runLater(() -> {
			String desc = "";
			if (numCoordinators > 0) desc += MessageFormat.format(XStudioAddon.getBundle().getString(numCoordinators == 1 ? "discovery.description.n_coordinator" : "discovery.description.n_coordinators"), numCoordinators);
			if (numRouters > 0) {
				if (!desc.equals("")) desc += " ";
				desc += MessageFormat.format(XStudioAddon.getBundle().getString(numRouters == 1 ? "discovery.description.n_router" : "discovery.description.n_routers"), numRouters);
			}
			if (numEndDevices > 0) { 
				if (!desc.equals("")) desc += " ";
				desc += MessageFormat.format(XStudioAddon.getBundle().getString(numEndDevices == 1 ? "discovery.description.n_end_device" : "discovery.description.n_end_devices"), numEndDevices);
			}

			devicesInfoLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("discovery.devices_info_full"), numDevicesText, desc));
			nwkInfoLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("discovery.network_info"), protocolType, network.getPanId(), network.getChannel()));

			// If this is the first time the information is displayed make it visible.
			if (!networkInfoBox.isVisible()) {
				// The box is also made managed again; while hidden it took no layout space.
				networkInfoBox.setVisible(true);
				networkInfoBox.setManaged(true);
			}
		});
	}

	/**
	 * Adds or updates the connections related to the given node.
	 * 
	 * @param node The {@code NetworkNode} to add the connections for.
	 */
	public void addConnections(NetworkNode node) {

		// A non-local node with no connections is linked to its parent by one invisible dummy
		// edge, so it is not left unattached. The local node never gets one.
		List<com.pelviza.xctung.network.core.model.Connection> connections = node.getConnections();
		// If it has a parent, connections found, or was a dummy connection established, proceed. If not, add the dummy connection.
		if (connections.isEmpty() && !nodesWithoutConnection.containsKey(node) && !node.isLocalDevice()) {
			// The entry is stored as null first, and the inserting thread fills it with the edge
			// later. The key alone stops a later call from adding a second dummy.
			nodesWithoutConnection.put(node, null);
			addInvisibleConnection(node);
			return;
		}
		// Remove the dummy connection if there is a connection found.
		if (!connections.isEmpty() && nodesWithoutConnection.containsKey(node)) {
			// Once real connections exist, the dummy edge is dropped.
			Edge<Connection, NetworkNode> invisibleEdge = nodesWithoutConnection.remove(node);
			if (invisibleEdge != null)
				networkGraph.removeEdge(invisibleEdge);
		}
		
		node.connectionsProperty().set(connections);

		// Create the new connections.
		for (com.pelviza.xctung.network.core.model.Connection connection : connections) {

			// Get the origin/destination devices.
			final NetworkNode source = getSourceDevice(connection);
			final NetworkNode destination = getDestDevice(connection);

			if (source == null || destination == null)
				continue;

			// Link the devices with a connection (edge).
			com.pelviza.xctung.network.core.model.Connection existingConnection = null;
			// Edges are matched by exact source and destination address, so the same pair in the
			// opposite direction is not found here. getEdge handles that case.
			for (Edge<Connection, NetworkNode> edge : networkGraph.edges()) {
				com.pelviza.xctung.network.core.model.Connection conn = edge.element();
				// See if the connection is already added with the same source and destination.
				if (connection.getSourceAddress().equals(conn.getSourceAddress()) &&  connection.getDestinationAddress().equals(conn.getDestinationAddress())) {
					// The connection is found
					existingConnection = conn;
					break;
				}
			}

			if (existingConnection != null) {
				// The edge may still hold an older Connection object for the same pair. Swapping
				// in the node's current object keeps lookups by this object, such as
				// getStylableEdge(connection), tied to the fresh LQI values.
				if (existingConnection != connection) {
					// Existing connection is not referencing the connection in the devices, replace it with the new one.
					replaceConnection(existingConnection, connection);
					existingConnection = connection;
				}
				updateLineProperties(existingConnection, source, destination);
			} else {
				addConnection(source, destination, connection);
			}
		}
	}
	
	/**
	 * Calls all connections related to the nodes present in the graph and updates 
	 * the connections information and the color of them (based on the LQI information quality).
	 */
	private void refreshGraph() {
		// Remove all non existing connections.
		removeDeadConnections();
		// Read all the nodes and call addConnection to ensure their connections are added to the Graph.
		for (Vertex<NetworkNode> vertex : networkGraph.vertices()) {
			// Runs every 15 s from the timer and on REFRESH_GRAPH. Dead edges are removed before
			// connections are re-added and restyled.
			addConnections(vertex.element());
		}
	}

	/**
	 * Returns the {@code NetworkNode} vertex with the same MAC address as the specified node.
	 *
	 * @param node The {@code NetworkNode} used to obtain the vertex.
	 *
	 * @return The {@code NetworkNode} vertex with the specified MAC address, 
	 * 		   {@code null} if there is no vertex with specified MAC.
	 */
	private Vertex<NetworkNode> getVertex(NetworkNode node) {
		if (node == null) return null;
		for (Vertex<NetworkNode> vertex : networkGraph.vertices()) {
			// Case-sensitive match on the MAC address.
			if (node.getMacAddress().equals(vertex.element().getMacAddress()))
				return vertex;
		}
		return null;
	}
	
	/**
	 * Returns the {@code Edge} that holds the given connection or its inverted one.
	 *
	 * @param connection The connection of the edge to obtain.
	 *
	 * @return The edge of the given connection, {@code null} if there is no such edge.
	 */
	private Edge<Connection, NetworkNode> getEdge(Connection connection) {
		if (connection == null) return null;
		for (Edge<Connection, NetworkNode> edge : networkGraph.edges()) {
			// Inverted connections count as the same edge. A-to-B and B-to-A are therefore drawn
			// as one line, and addConnection never inserts the second direction.
			if (connection.equals(edge.element()) ||
					ConnectionUtils.areInvertedConnections(connection, edge.element())) {
				return edge;
			}
		}
		return null;
	}
	
	/**
	 * Returns the {@code NetworkNode} that represents the source device of the given connection.
	 * 
	 * @param connection The {@code Connection} from which the source node will be obtained.
	 *
	 * @return The {@code NetworkNode} of the given connection, or {@code null} if it wasn't found.
	 */
	private NetworkNode getSourceDevice(com.pelviza.xctung.network.core.model.Connection connection) {

		NetworkNode vertexAux = null;
		
		// Look for the source device.
		for (final Vertex<NetworkNode> vertex : networkGraph.vertices()) {
			vertexAux = vertex.element();
			// Case-insensitive match on the MAC address. Returns null when the node is not in the
			// graph yet, and addConnections then skips the connection.
			if (vertexAux.getMacAddress().equalsIgnoreCase(connection.getSourceAddress())) {
				return vertexAux;
			}
		}
		return null;
	}
	
	/**
	 * Returns the {@code NetworkNode} that represents the destination device of the given connection.
	 * 
	 * @param connection The {@code Connection} from which the destination node will be obtained.
	 *
	 * @return The {@code NetworkNode} of the given connection, or {@code null} if it wasn't found.
	 */
	private NetworkNode getDestDevice(com.pelviza.xctung.network.core.model.Connection connection) {

		NetworkNode vertexAux = null;
		
		// Look for the destination device.
		for (final Vertex<NetworkNode> vertex : networkGraph.vertices()) {
			vertexAux = vertex.element();
			if (vertexAux.getMacAddress().equalsIgnoreCase(connection.getDestinationAddress())) {
				return vertexAux;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the actual connection in the map {@code mapConnection} with a new connection {@code actualConnection}.
	 * <p>This will allow connections referencing the same map connection to be updated.</p>
	 * <p>The map connection passed as argument will be replaced if found.</p>
	 * 
	 * @param mapConnection Connection object in the map that will be removed.
	 * @param actualConnection The new connection object to replace the map connection.
	 */
	private void replaceConnection(Connection mapConnection, Connection actualConnection) {
		// The swap runs on a separate thread, so the caller returns before the view reflects the
		// replaced element.
		Thread modifyThread = new Thread() {
	        public void run() {
	        	for (Edge<Connection, NetworkNode> edge : networkGraph.edges()) {
	    			if (edge.element().equals(mapConnection)) {
	    				networkGraph.replace(edge, actualConnection);
	    				networkGraphView.updateAndWait();
	    				break;
	    			}
	    		}
	        }
	    };
	    modifyThread.start();
	}
	
	/**
	 * Updates the line that represents the given {@code Connection}, if any.
	 * <p>Also adds some extra properties such as source/destination LQI information in the label and its color 
	 * depending on the quality parameters.</p>
	 * 
	 * @param connection The connection for which the properties will be updated.
	 * @param source The source node of the connection.
	 * @param destination The destination node of the connection.
	 */
	private void updateLineProperties(Connection connection, NetworkNode source, NetworkNode destination) {

		if (source == null || destination == null)
			return;

		SmartStylableNode stylable = networkGraphView.getStylableEdge(connection);
		if (!(stylable instanceof SmartGraphEdgeLine))
			return;
		SmartGraphEdgeLine line = (SmartGraphEdgeLine)stylable;
		
		if (line != null) {
			String connectionColor = determineConnectionColor(connection);
			// Update the connection color depending on the quality parameters.
			String style = String.format(STYLE_STROKE, connectionColor);
			// Update styles
			updateNodeColorQuality(line, style);
			
			// If the devices are configuration-ready, add a specific style class.
			if (source.initializedProperty().get() && destination.initializedProperty().get()) {
				// The line counts as ready only when both endpoints are initialized.
				line.removeStyleClass(STYLE_CLASS_NOT_READY);
				line.addStyleClass(STYLE_CLASS_READY);
			} else {
				line.removeStyleClass(STYLE_CLASS_READY);
				line.addStyleClass(STYLE_CLASS_NOT_READY);
			}
			
			// Make the arrows visible only if the connection has information, else they won't be displayed.
			updateConnectionArrows(connection, style);

			// Label work is deferred to the FX thread because this method is also called from
			// background threads.
			Platform.runLater(() -> {		
				SmartLabel label = line.getAttachedLabel();
				String labelText = String.format(CONNECTION_LABEL, connection.getLQISourceDestination(), connection.getLQIDestinationSource());
				if (NetworkPreferencesManager.getShowConnectionLabels()) {
					// The label is created once per line and attached to it. Later refreshes only
					// update its text, color and visibility. The text is the two LQIs as
					// source-to-destination/destination-to-source, for example "120/80".
					if (label == null) {
						label = new SmartLabel(labelText);
						label.addStyleClass("connection-label");
						label.setStyle(String.format(STYLE_TEXT_COLOR, connectionColor));
						// After the popover opens, the label text is refreshed from the
						// connection.
						label.setOnMouseClicked((l) -> {
							// Show the connection details pop-over.
							showConnectionPopover(line, connection, l);
							// Update the label.
							((SmartLabel)l.getSource()).setText(String.format(CONNECTION_LABEL, connection.getLQISourceDestination(), connection.getLQIDestinationSource()));
						});
						networkGraphView.getChildren().add(label);
						label.toBack();
						line.attachLabel(label);
						line.toBack();
					} else {
						label.setText(labelText);
						label.setStyle(String.format(STYLE_TEXT_COLOR, connectionColor));
						label.setVisible(true);
					}
				} else if (label != null) {
					label.setVisible(false);
				}
				
				// A refresh during an active search hides the connection again, so search results
				// stay without lines.
				if (!searchTextField.getText().isEmpty())
					setConnectionVisible(connection, false);
			});
			// Bind click action to the line to display the connections information.
			// Set on every refresh, so the handler uses the current connection object.
			line.setOnMouseClicked(click -> {
				// Show the connection details pop-over.
				showConnectionPopover((Node)click.getSource(), connection, click);
			});
		}
	}
	
	/**
	 * Updates the connection arrows.
	 * 
	 * @param connection The related connection.
	 * @param style The style to apply.
	 */
	private void updateConnectionArrows(Connection connection, String style) {
		
		// Each arrow follows the reading of the opposite direction. The source arrow shows only
		// when the destination-to-source LQI is known, and the destination arrow only when the
		// source-to-destination LQI is known. Both also need the arrows preference turned on.
		boolean showConnectionArrows = NetworkPreferencesManager.getShowConnectionArrows();
		
		// Arrows
		updateArrow(networkGraphView.getStylableSourceArrow(connection),
				connection.getLQIDestinationSourceValue() != -9999 && showConnectionArrows, style, connection);
		updateArrow(networkGraphView.getStylableDestinationArrow(connection),
				connection.getLQISourceDestinationValue() != -9999 && showConnectionArrows, style, connection);
	}
	
	/**
	 * Updates the given {@code SmartStylableNode} to display or hide the arrows depending on the value
	 * of {@code makeVisible} and on the connection state.
	 * 
	 * @param arrow The arrow space to be updated.
	 * @param makeVisible {@code true} to show the arrow, {@code false} to hide.
	 * @param style The desired style for the arrow.
	 * @param connection The {@code Connection} related to the arrow.
	 */
	private void updateArrow(SmartStylableNode arrow, boolean makeVisible, String style, Connection connection) {
		if (arrow == null)
			return;
		
		// The hidden and visible classes are swapped, so only one is present at a time.
		if (makeVisible) {
			arrow.removeStyleClass(STYLE_CLASS_HIDDEN);
			arrow.addStyleClass(STYLE_CLASS_VISIBLE);
		} else if (!makeVisible) {
			arrow.removeStyleClass(STYLE_CLASS_VISIBLE);
			arrow.addStyleClass(STYLE_CLASS_HIDDEN);
		}
		updateNodeColorQuality(arrow, style);
	}
	
	/**
	 * Updates the color and style of the given {@code SmartStylableNode}.
	 * 
	 * @param node The node to be updated.
	 * @param style The new style of the node expressed as a string.
	 */
	private void updateNodeColorQuality(SmartStylableNode node, String style) {
		node.setStyle(style);
	}
	
	/**
	 * Adds the given connection to the Graph.
	 * 
	 * @param source The origin of the connection.
	 * @param destination The destination of the connection.
	 * @param connection The connection information.
	 */
	private void addConnection(NetworkNode source, NetworkNode destination, Connection connection) {
		// This runs off the FX thread, so updateLineProperties defers its label work to
		// Platform.runLater.
		Thread connectionThread = new Thread() {
	        public void run() {
	        	Vertex<NetworkNode> sourceVertex = getVertex(source);
				Vertex<NetworkNode> destinationVertex = getVertex(destination);

				// Insertion is skipped when either endpoint has no vertex yet, or when an edge for
				// this connection or its reverse already exists. The line is styled in every case.
				if (sourceVertex != null && destinationVertex != null && getEdge(connection) == null) {
					networkGraph.insertEdge(sourceVertex, destinationVertex, connection);
					networkGraphView.updateAndWait();
				} 
				updateLineProperties(connection, source, destination);
	        }
	    };
	    connectionThread.start();
	}
	
	/**
	 * Adds the dummy invisible connection to the given node, linking it with its parent.
	 * 
	 * @param source The origin of the connection.
	 */
	private void addInvisibleConnection(NetworkNode source) {
		// The dummy edge needs the source vertex's parent vertex, which addNode sets; without it
		// nothing is added and a later refresh tries again. The dummy
		// connection uses -9999 for both LQIs, which gives it the default color and hidden arrows.
		// Its line is hidden once the view has created it.
		new Thread(() -> {
			Vertex<NetworkNode> sourceVertex = getVertex(source);
			Vertex<NetworkNode> destinationVertex = sourceVertex != null ? sourceVertex.getParentVertex() : null;
			if (destinationVertex == null) {
				// Parent not known yet, let a later refresh try again.
				nodesWithoutConnection.remove(source);
				return;
			}
			Connection dummyConnection = new Connection(source.getMacAddress(), destinationVertex.element().getMacAddress(),
					-9999, -9999, Route.RouteStatus.UNKNOWN, Route.RouteStatus.UNKNOWN);
			Edge<Connection, NetworkNode> invisibleEdge = networkGraph.insertEdge(sourceVertex, destinationVertex, dummyConnection);
			nodesWithoutConnection.put(source, invisibleEdge);
			networkGraphView.updateAndWait();
			// Get the newly added line and update its style to render it invisible.
			SmartGraphEdgeLine line = (SmartGraphEdgeLine) networkGraphView.getStylableEdge(dummyConnection);
			if (line != null)
				line.setVisible(false);
		}).start();
	}
	
	/**
	 * Determines the color of the given connection according to the destination and source LQI values 
	 * and user preferences.
	 * 
	 * @param connection The connection for which the color will be determined.
	 * 
	 * @return The hex expression of the color that represents the given connection.
	 */
	public String determineConnectionColor(Connection connection) {
		
		// && binds tighter than ||. The default color is used when colored connections are turned
		// off, or when both directions are unknown (-9999). If only one direction is unknown, the
		// line still gets a color.
		if (!NetworkPreferencesManager.getShowColoredConnections() || connection.getLQIDestinationSourceValue() == -9999 && connection.getLQISourceDestinationValue() == -9999)
			return COLOR_QUALITY_DEFAULT;
		
		// Choose the minimum value of both LQIs to be more strict for the color.
		int chosenLQI;
		// Only one LQI value could be unknown. In that case only take the other value. If both are known, take the lowest value.
		if (connection.getLQIDestinationSourceValue() != -9999 && connection.getLQISourceDestinationValue() != -9999) {
			// The weaker direction decides the color: LQIs of 120 and 80 color the line for 80.
			chosenLQI = Math.min(Integer.parseInt(connection.getLQIDestinationSource()), Integer.parseInt(connection.getLQISourceDestination()));
		} else if (connection.getLQIDestinationSourceValue() != -9999) {
			chosenLQI = Integer.parseInt(connection.getLQIDestinationSource());
		} else {
			chosenLQI = Integer.parseInt(connection.getLQISourceDestination());
		}
		
		return determineConnectionColor(connection.getProtocol(), chosenLQI);
	}
	
	/**
	 * Determines the color of the given connection according the LQI values and user preferences.
	 * 
	 * @param protocol The protocol of the connection.
	 * @param lqiValue The LQI value used to determine the color.
	 * 
	 * @return The hex expression of the color that represents the given connection.
	 */
	public String determineConnectionColor(XBeeProtocol protocol, int lqiValue) {

		List<ConnectionQuality> connectionQualities;

		// An unknown value (-9999) keeps this default: it fails the first test below, and since it
		// is under the -999 starting maxima it passes no later test unless a preference maximum is
		// lower still.
		String newColor = COLOR_QUALITY_DEFAULT;
		int weakMaximum = -999;
		int moderateMaximum = -999;
		int strongMaximum = -999;
		Color veryStrong = null, strong = null, moderate = null, weak = null;
		
		// ZigBee and ZNet share the "zigbee" ranges, and every other protocol uses the "digimesh"
		// ranges. An entry that matches none of the three named ranges supplies the very-strong
		// color.
		switch (protocol) {
		case ZIGBEE:
		case ZNET:
			connectionQualities = GraphPreferencesManager.getConnectionQualities("zigbee");
			for (ConnectionQuality cq : connectionQualities) {
				if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getName())) {
					weakMaximum = cq.getMaximum();
					weak = cq.getColor();
				} else if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE.getName())) {
					moderateMaximum = cq.getMaximum();
					moderate = cq.getColor();
				} else if (cq.getName().equals(NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE.getName())) {
					strongMaximum = cq.getMaximum();
					strong = cq.getColor();
				} else {
					veryStrong = cq.getColor();
				}
			}
			break;
		case DIGI_MESH:
		default:
			connectionQualities = GraphPreferencesManager.getConnectionQualities("digimesh");
			// DigiMesh RX signal strength is represented with negative values 
			// (big negative values are weak and small negative numbers strong) so negate the LQI value.
			if (lqiValue != -9999 && lqiValue > 0)
				lqiValue = -lqiValue;
			// After negation, a reading of 70 is compared as -70 against the DigiMesh maxima.
			for (ConnectionQuality cq : connectionQualities) {
				if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE.getName())) {
					weakMaximum = cq.getMaximum();
					weak = cq.getColor();
				}
				else if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE.getName())) {
					moderateMaximum = cq.getMaximum();
					moderate = cq.getColor();
				}
				else if (cq.getName().equals(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE.getName())) {
					strongMaximum = cq.getMaximum();
					strong = cq.getColor();
				}
				else {
					veryStrong = cq.getColor();
				}
			}
			break;
		}
		// Determine the color.
		if (lqiValue != -9999)
			newColor = ColorUtils.toHex(weak);
		// The thresholds apply cumulatively, so each later test overrides the color set before it.
		// With maxima weak 100, moderate 150 and strong 200, an LQI of 160 passes the first two
		// tests and gets the strong color. A band missing from the preferences keeps its -999
		// maximum, so any known value passes that test.
		if (lqiValue > weakMaximum)
			newColor = ColorUtils.toHex(moderate);
		if (lqiValue > moderateMaximum)
			newColor = ColorUtils.toHex(strong);
		if (lqiValue > strongMaximum)
			newColor = ColorUtils.toHex(veryStrong);
		
		return newColor;
	}
	
	/**
	 * Removes all connections that are no longer present in the current connections list in {@code XStudioAddon.getConnections()}. 
	 */
	private void removeDeadConnections() {
		List<Edge<Connection, NetworkNode>> connectionsToRemove = new ArrayList<>();
		List<Connection> activeConnections = XStudioAddon.getConnections(device);
		// Iterate through all graph's edges and identify those that need to be removed.
		for (Edge<Connection, NetworkNode> edge : networkGraph.edges()) {
			Connection connection = edge.element();
			// Edges whose connection has no source or destination object are kept. Other edges
			// stay only while their address pair is in the device's current connection list.
			// Removals are collected first, so the edge list isn't modified while it is being
			// iterated.
			if (connection.getSource() != null && connection.getDestination() != null 
					&& !ConnectionUtils.isConnectionContained(connection.getSourceAddress(), connection.getDestinationAddress(), activeConnections))
				connectionsToRemove.add(edge);
		}
		// Remove every connection so the edges are updated.
		for (Edge<Connection, NetworkNode> connection : connectionsToRemove) {
			networkGraph.removeEdge(connection);
		}
	}
	
	/**
	 * Updates the scan status message in order to reflect
	 * the current scanning operation ("Scanning" / "Pausing scan").
	 */
	private void updateScanStatusMessage() {
		
		// Check if the polling task is paused or not and update the status and 
		// label depending on it.
		if (scanNetworkAction.isRunning()) {
			// Callers depend on the call order. stopNetworkDiscovery calls this before
			// pauseAction, so the action is still running and the status reads as pausing. Start
			// and resume call it before starting the action, so the scan counter resets to 1.
			statusProperty.set(XStudioAddon.getBundle().getString("status.scan.pausing"));
		} else {
			updateScanningMessage(1); // Initial scan counter.
		}
	}
	
	/**
	 * Updates the scanning message with the current scanning number.
	 *
	 * @param scanCounter The current scan number.
	 */
	private void updateScanningMessage(int scanCounter) {
		statusProperty.set(XStudioAddon.getBundle().getString("status.scan.scanning"));
		scanCountProperty.set(scanCounter);
	}
	
	/**
	 * Starts the scan timer, zeroing the task time value and launching the {@link #resumeTimer()} method.
	 */
	private void startTimer() {
		this.taskTime = 0;
		resumeTimer();
	}
	
	/**
	 * Resumes the scan timer.
	 */
	private void resumeTimer() {
		
		// Any previous timer is cancelled so only one is counting. The new timer is a daemon
		// thread, so it doesn't keep the JVM alive. It ticks every second after a 1 s delay and
		// posts the display update to the FX thread.
		stopTimer();
		
		// The elapsed time restarts at zero on every resume, not only on start.
		taskTime = 0;
		timeProperty.set(TimeUtils.formatTime(taskTime, true));
		
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Platform.runLater(() -> {
					timeProperty.set(TimeUtils.formatTime(taskTime, true));
				});
				taskTime++;
			}
		}, 1000, 1000);
	}
	
	/**
	 * Stops the scan timer.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	protected boolean verifyDevice(DigiDevice d) {
		return d instanceof XBeeModule;
	}
	
	@Override
	protected void executePostInitActions() {
		// Discovery starts automatically once the page has been initialized.
		toggleScan();
	}
	
	@Override
	public boolean canClose() {
		// Verify if any action related to the network discovery is in progress.
		return !XStudioAddon.isRemoteDiscoveryInProgress(device);
	}
	
	@Override
	public boolean showCloseMessage() {
		if (TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"), 
				XStudioAddon.getBundle().getString("close_tab.description.network"), tabController).equals(TabPopupButtonType.YES)) {
			// Answering YES stops discovery and frees the port before the tab closes.
			stopNetworkDiscovery();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}
	
	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}
	
	@Override
	public boolean stopDeviceProcess(String processTitle) {
		if (XStudioAddon.isRemoteDiscoveryInProgress(device)) {
			// Selected marks the paused state of the scan button.
			toggleScanButton.setSelected(true);
			stopNetworkDiscovery();
		}
		return true;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.NETWORK_TOPOLOGY;
	}

	@Override
	protected void deviceUpdated() {
	}
	
	// FXML ACTIONS
	
	@FXML
	public void toggleScan() {
		boolean startDiscovery = !XStudioAddon.isRemoteDiscoveryInProgress(device);
		
		// The toggle button is selected while discovery is paused and deselected while it runs.
		// Every branch below that bails out restores this rule.
		if (startDiscovery) {
			// Immediately unclick the button.
			toggleScanButton.setSelected(false);
			// Verify the device status.
			if (!canStartProcess(device)) {
				toggleScanButton.setSelected(true);
				return;
			}
			
			// Check the device is in API mode.
			if (!((XBeeModule)device).getXBeeDevice().getMode().isApi()) {
				// Ask whether to change the device to API mode.
				TabPopupButtonType answer = TabPopup.openQuestion(XStudioAddon.getBundle().getString("network.question.api_required.title"),
						XStudioAddon.getBundle().getString("network.question.api_required.description"), tabController);
				// On YES the mode is changed in the background, and toggleScan runs again when
				// that succeeds.
				if (answer == TabPopupButtonType.YES) {
					changeToApiAndStartDiscovery();
				} else { toggleScanButton.setSelected(true); }
				
				return;
			}
			
			// If the scan action has not been created, start discovery, else resume it.
			if (scanNetworkAction == null) {
				// scanNetworkAction is created only by startNetworkDiscovery, so only the first
				// scan goes through it. Later scans resume the existing action.
				startNetworkDiscovery();
			} else { resumeNetworkDiscovery(); }
		} else {
			// Immediately click the button.
			toggleScanButton.setSelected(true);
			stopNetworkDiscovery();
		}
		
		scanTooltip.setText(XStudioAddon.getBundle().getString(startDiscovery ? "network.tooltip.pause" : "network.tooltip.start"));
	}
	
	@FXML
	private void toggleAutoLayout() {
		
		// Ignored while initialize() runs.
		if (initializing)
			return;
		
		autoLayout = !autoLayout;
		
		forcesEnabledProperty.set(autoLayout);
		
		layoutTooltip.setText(XStudioAddon.getBundle().getString(autoLayoutButton.isSelected() ? "tooltip.disable_auto_layout" : "tooltip.enable_auto_layout"));
	}
	
	// UTILITY METHODS
	
	/**
	 * Configures the click action of the given node: opens the device page or reports why it can't be opened.
	 * 
	 * @param nodeToConnect The related network node.
	 * @param node The graphic node that receives the click.
	 */
	private void configureDestLink(final NetworkNode nodeToConnect, final Node node) {
		node.addEventFilter(MouseEvent.MOUSE_RELEASED, t -> {
			// Ignored cases: releases on a Circle target, releases after the pointer moved,
			// non-primary buttons, and releases while the node's controller reports a drag.
			if (t.getTarget() instanceof Circle || !t.isStillSincePress()) return;
			final Vertex<NetworkNode> vertex = getVertex(nodeToConnect);
			if (!(t.getButton() == MouseButton.PRIMARY && (vertex == null || nodesMap.get(vertex) == null || !nodesMap.get(vertex).isDragging()))) return;
			
			// Process event.
			if (!nodeToConnect.isEnabled()) {
				
				// A disabled node never opens its page. If it is not initialized, an error is
				// shown while initialization is running; otherwise manual initialization starts.
				// An unsupported device or firmware shows an error with the hardware value
				// ("unknown" when empty) or the firmware value. A disabled node without a device
				// does nothing.
				if (nodeToConnect.getDigiDevice() != null) {
					boolean initialized = nodeToConnect.initializedProperty().get();
					boolean deviceSupported = nodeToConnect.deviceSupportedProperty().get();
					boolean fwSupported = nodeToConnect.fwSupportedProperty().get();
					
					if (!initialized) {
						if (nodeToConnect.initializingProperty().get()) {
							TabPopup.openError(XStudioAddon.getBundle().getString("discovery.device_not_initialized"),
									MessageFormat.format(XStudioAddon.getBundle().getString("discovery.device_not_initialized.details"),
											nodeToConnect.getMacAddress()), tabController);
						} else {
							// Launch the not initialized node task.
							initializeNodeManually(nodeToConnect, tabController);
						}
					} else if (!deviceSupported || !fwSupported) {
						TabPopup.openError(XStudioAddon.getBundle().getString(!deviceSupported ? "discovery.device_unsupported" : "discovery.device_fw_unsupported"),
								MessageFormat.format(XStudioAddon.getBundle().getString(!deviceSupported ? "discovery.device_unsupported.details" : "discovery.device_fw_unsupported.details"),
										!deviceSupported ? nodeToConnect.getDigiDevice().hwProperty().get().isEmpty() ? XStudioAddon.getBundle().getString("general.unknown") : nodeToConnect.getDigiDevice().hwProperty().get() : nodeToConnect.getDigiDevice().fwProperty().get()), tabController);
					}
				}
				return;
			}

			// Open the device's dashboard.
			NetworkUtils.openDevicePage(nodeToConnect, AppCapability.DASHBOARD, tabController);
		});
	}
	
	/**
	 * Configures the size of the given node.
	 * 
	 * @param vertexNode The related node vertex.
	 * @param controller The node controller.
	 */
	private void configureNodeSize(SmartGraphVertexNode<NetworkNode> vertexNode, NetworkNodeController controller) {
		// The controller and the vertex use the same 60 x 60 size.
		controller.setSize(NODE_WIDTH_STANDARD, NODE_WIDTH_STANDARD);
		vertexNode.setSize(NODE_WIDTH_STANDARD, NODE_WIDTH_STANDARD);
	}
	
	/**
	 * Shows the network scanning dialog, informing users about the Forces auto layout.
	 */
	private void showNetworkScanningDialog() {
		// Show the preference only if the "do not show again" option has not been marked yet.
		if (NetworkPreferencesManager.shouldShowNetworkScanningDialog()) {
			Boolean dontShowAgain = TabPopup.openDoNotShowAgain(XStudioAddon.getBundle().getString("network.scan.scanning_dialog.title"),
					XStudioAddon.getBundle().getString("network.scan.scanning_dialog.description"), false, TabPopupType.INFORMATION, tabController);
			// A null answer counts as not ticked.
			if (dontShowAgain != null && dontShowAgain)
				NetworkPreferencesManager.showNetworkScanningDialog(false);
		}
	}
	
	/**
	 * Centers and zooms the network graph in order to fully display all nodes depending on the bounds of the network.
	 * 
	 * @param searchOnly {@code true} to center only for the results of a search, {@code false} to center for the entire network.
	 */
	private void centerNetwork(boolean searchOnly) {
		Bounds bounds = null;
		for (Node node : networkGraphView.getChildren()) {
			if (node instanceof SmartGraphVertexNode) {
				// In search mode only matching nodes add to the bounds. Edges and labels never do.
				if (searchOnly) {
					NetworkNode nNode = ((SmartGraphVertexNode<NetworkNode>)node).getUnderlyingVertex().element();
					if (nNode == null || !nNode.matchesSearchFilterProperty().get())
						continue;
				}
				Bounds currentBounds = node.getBoundsInParent();
				if (bounds == null) {
					bounds = currentBounds;
				} else {
					double minX = Math.min(bounds.getMinX(), currentBounds.getMinX());
					double minY = Math.min(bounds.getMinY(), currentBounds.getMinY());
					double maxX = Math.max(bounds.getMaxX(), currentBounds.getMaxX());
					double maxY = Math.max(bounds.getMaxY(), currentBounds.getMaxY());
					bounds = new BoundingBox(minX, minY, maxX - minX, maxY - minY);
				}
			}
		}
		// With nothing to fit (no vertices, or no search matches), zoom and scroll stay as they
		// are.
		if (bounds == null)
			return;
		
		// Fits the union of the vertex bounds into the pane. With a 1000x600 pane and 500x400
		// bounds, both are landscape. Fitting the width gives 200, but 400 x 200 / 100 = 800
		// exceeds 600, so fitting the height gives 150. The view is then scrolled to the center of
		// the bounds.
		boolean isPaneLandscape = zoomPane.getWidth() > zoomPane.getHeight();
		boolean isBoundLandscape = bounds.getWidth() > bounds.getHeight();

		int zoomValue = 100;
		if (isPaneLandscape && isBoundLandscape) {
			// If area is landscape and max bounds as well -> fit height if needed.
			zoomValue = (int) (zoomPane.getWidth() / bounds.getWidth() * 100);
			if (bounds.getHeight() * zoomValue / 100 > zoomPane.getHeight()) {
				zoomValue = (int) (zoomPane.getHeight() / bounds.getHeight() * 100);
			}
		} else if (isPaneLandscape && !isBoundLandscape) {
			// If area is landscape and max bounds aren't -> fit height
			zoomValue = (int) (zoomPane.getHeight() / bounds.getHeight() * 100);
		} else if (!isPaneLandscape && !isBoundLandscape) {
			// If area isn't landscape and max bounds aren't -> fit width
			zoomValue = (int) (zoomPane.getWidth() / bounds.getWidth() * 100);
		} else {
			// If area isn't landscape and max bounds are -> fit width if needed.
			zoomValue = (int) (zoomPane.getHeight() / bounds.getHeight() * 100);
			if (bounds.getWidth() * zoomValue / 100 > zoomPane.getWidth()) {
				zoomValue = (int) (zoomPane.getWidth() / bounds.getWidth() * 100);
			}
		}
		// Capped at 150, so a small network or a single match is not enlarged beyond 150%.
		if (zoomValue > 150)
			zoomValue = 150;
		
		zoomPane.setZoomLevel(zoomValue);
		zoomPane.scrollToPoint(new Point2D(bounds.getMinX() + bounds.getWidth() / 2, bounds.getMinY() + bounds.getHeight() / 2));
	}
	
	/**
	 * Applies a filter to the network nodes to highlight only the items that match the given text. <br>
	 * The filter verifies the name, MAC address, role and networking address.
	 * 
	 * @param searchText The text to filter network items.
	 */
	private void applySearchFilter(String searchText) {
		// Apply the filter.
		for (NetworkNode node: nodes) {
			applySearchFilter(node, searchText);
		}
		// All connections are hidden during a search, and the view is then fitted to the matches.
		setConnectionsVisible(false);
		centerNetwork(true);
	}
	
	/**
	 * Verify if the node matches the given text and set its filter value accordingly.
	 * 
	 * @param node The network node.
	 * @param searchText The text to filter network items.
	 */
	private void applySearchFilter(NetworkNode node, String searchText) {

		// The flag is reset first. It is set again if the text occurs, ignoring case, in the name,
		// MAC, role name or network address. Null fields are skipped.
		node.matchesSearchFilterProperty().set(false);
		// Apply filters
		if ((node.getName() != null && node.getName().toLowerCase().contains(searchText.toLowerCase())) ||
				(node.getMacAddress() != null && node.getMacAddress().toLowerCase().contains(searchText.toLowerCase())) ||
				(node.getRole() != null && node.getRole().getName().toLowerCase().contains(searchText.toLowerCase())) ||
				(node.getNwkAddress() != null && node.getNwkAddress().toLowerCase().contains(searchText.toLowerCase()))) {
			node.matchesSearchFilterProperty().set(true);
		}
	}
	
	/**
	 * Clears the search filter.
	 */
	private void clearSearchFilter() {
		for (NetworkNode node: nodes) {
			node.matchesSearchFilterProperty().set(true);
		}
		setConnectionsVisible(true);
	}
	
	/**
	 * Sets the visibility of all connections.
	 * 
	 * @param visible {@code true} to make all connections visible, {@code false} to hide them.
	 */
	private void setConnectionsVisible(boolean visible) {
		// Visibility is applied to the device's current connection list. Edges whose connection is
		// not in that list keep their classes.
		List<Connection> list = XStudioAddon.getConnections(device);
		for (Connection connection : list) {
			setConnectionVisible(connection, visible);
		}
	}
	
	/**
	 * Sets the visibility of the line representing the given connection and its arrows.
	 * 
	 * @param connection The related connection
	 * @param visible {@code true} to show the connection and arrows, {@code false} to hide them.
	 */
	private void setConnectionVisible(Connection connection, boolean visible) {
		// The line, both arrows and the label get the same show or hide class. Parts that don't
		// exist are skipped.
		SmartGraphEdgeLine edge = (SmartGraphEdgeLine) networkGraphView.getStylableEdge(connection);
		if (edge != null) {
			if (visible) {
				edge.removeStyleClass(STYLE_CLASS_HIDE_CONNECTION);
				edge.addStyleClass(STYLE_CLASS_SHOW_CONNECTION);
			} else {
				edge.removeStyleClass(STYLE_CLASS_SHOW_CONNECTION);
				edge.addStyleClass(STYLE_CLASS_HIDE_CONNECTION);
			}
			
			SmartStylableNode sourceSS = networkGraphView.getStylableSourceArrow(connection);
			if (sourceSS != null) {
				if (visible) {
					sourceSS.removeStyleClass(STYLE_CLASS_HIDE_CONNECTION);
					sourceSS.addStyleClass(STYLE_CLASS_SHOW_CONNECTION);
				} else {
					sourceSS.removeStyleClass(STYLE_CLASS_SHOW_CONNECTION);
					sourceSS.addStyleClass(STYLE_CLASS_HIDE_CONNECTION);
				}
			}
			SmartStylableNode destSS = networkGraphView.getStylableDestinationArrow(connection);
			if (destSS != null) {
				if (visible) {
					destSS.removeStyleClass(STYLE_CLASS_HIDE_CONNECTION);
					destSS.addStyleClass(STYLE_CLASS_SHOW_CONNECTION);
				} else {
					destSS.removeStyleClass(STYLE_CLASS_SHOW_CONNECTION);
					destSS.addStyleClass(STYLE_CLASS_HIDE_CONNECTION);
				}
			}
			
			SmartLabel label = edge.getAttachedLabel();
			if (label != null) {
				if (visible) {
					label.removeStyleClass(STYLE_CLASS_HIDE_CONNECTION);
					label.addStyleClass(STYLE_CLASS_SHOW_CONNECTION);
				} else {
					label.removeStyleClass(STYLE_CLASS_SHOW_CONNECTION);
					label.addStyleClass(STYLE_CLASS_HIDE_CONNECTION);
				}
			}
		}
	}
	
	/**
	 * Handles the open settings button press.
	 */
	@FXML
	private void handleOpenSettings() {
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		// Open the network preferences page.
		parameters.put(PREFERENCES_PARAM, XStudioAddon.getBundle().getString("preferences.network"));
		// Opens the preferences on the page whose localized name is passed as the parameter.
		ParameterizedCommand command = commandService.createCommand(PREFERENCES_COMMAND, parameters);
		handlerService.executeHandler(command);
	}
	
	/**
	 * Shows the popover with the connection details for the connection between the two given nodes.
	 * 
	 * @param node The node that has been clicked to display the popover.
	 * @param connection The connection for which the details will be displayed.
	 * @param mouseEvent The mouse event used to localize the popover.
	 */
	private void showConnectionPopover(Node node, Connection connection, MouseEvent mouseEvent) {
		
		// Only one connection popover is shown at a time.
		if (lastOpenPopover != null && lastOpenPopover.isShowing())
			lastOpenPopover.hide();
		
		// Each direction is colored from its raw value, so an unknown direction (-9999) gets the
		// default color.
		String sourceDestColor = determineConnectionColor(connection.getProtocol(), connection.getLQISourceDestinationValue());
		String destSourceColor = determineConnectionColor(connection.getProtocol(), connection.getLQIDestinationSourceValue());
		
		// Each clicked line or label keeps its popover in its user data and reuses it with
		// refreshed values.
		PopOver popover = (PopOver) node.getUserData();
		if (popover == null) {
			ConnectionTooltipControl connInfo = new ConnectionTooltipControl(connection, sourceDestColor, destSourceColor);
			popover = new PopOver(connInfo);
			popover.setDetachable(false);
			popover.setAnimated(false);
			popover.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER);
			popover.setCornerRadius(10);
			popover.setHeaderAlwaysVisible(false);
			popover.setConsumeAutoHidingEvents(false);
			popover.setAutoHide(true);
			// Keep the popover in order to re-use it the next time
			node.setUserData(popover);
		} else {
			((ConnectionTooltipControl)popover.getContentNode()).updateValues(connection, sourceDestColor, destSourceColor);
		}
		lastOpenPopover = popover;
		// Shown 20 pixels above the pointer.
		popover.show(node, mouseEvent.getScreenX(), mouseEvent.getScreenY() - 20);
	}
	
	/**
	 * Changes the local device operating mode to API and starts the discovery. 
	 */
	private void changeToApiAndStartDiscovery() {
		ProgressPopup progressPopup = new ProgressPopup(tabController, true);
		progressPopup.show();
		progressPopup.getProgressListener().beginTask(XStudioAddon.getBundle().getString("network.task.api_required"), -1);
		
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Runs off the FX thread. Sets the "AP" setting to the API mode ID, writes it,
				// then resynchronizes the module. A write error is thrown so that onFailed shows
				// it.
				LocalXBeeModule module = (LocalXBeeModule) device;
				// Get the API mode setting.
				AbstractXBeeSetting configProtocolSetting = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(module).getAtSetting("AP");
				// Set the new mode.
				configProtocolSetting.setCurrentValue(String.valueOf(XBeeMode.API.getID()));
				// Write the parameter to the device.
				String error = XBeeConfiguration.writeSetting(((LocalXBeeModule)device).getXBeeDevice(), configProtocolSetting, null);
				// Check if the parameter was written correctly.
				if (error == null) {
					// Synchronize the module information.
					XStudioAddon.getXBeesManager().synchronizeModuleInformation(module, tabController, progressPopup);
				} else throw new Exception(error);
				
				return null;
			}
		};
		
		// toggleScan repeats the API-mode check before starting.
		task.setOnSucceeded(s -> {
			// Start the discovery.
			toggleScan();
		});
		task.setOnFailed(f -> {
			// The discovery did not start: the button shows it paused again.
			progressPopup.close();
			toggleScanButton.setSelected(true);
			TabPopup.openError(XStudioAddon.getBundle().getString("network.error.api_required.title"), task.getException().getMessage(), tabController);
		});
		
		new Thread(task).start();
	}
	
	/**
	 * Starts a new thread to initialize the given node.
	 * @param node Node to initialize.
	 * @param tabController Tab controller for device tab error popups.
	 */
	public static void initializeNodeManually(final NetworkNode node, final TabController tabController) {
		// The node's device must be a RemoteXBeeModule.
		final RemoteXBeeModule module = (RemoteXBeeModule) node.getDigiDevice();
		// Verify the number of running threads.
		if (((ThreadPoolExecutor)executorService).getActiveCount() == MAX_THREADS_MANUAL_INITIALIZATION) {
			// When all five threads are busy, the request is refused with an error instead of
			// being queued.
			TabPopup.openErrorAsync(XStudioAddon.getBundle().getString("discovery.device_not_initialized"),
					XStudioAddon.getBundle().getString("discovery.error.wait_others_initialize"), tabController);
		} else
			executorService.execute(() -> {
				module.initializeDevice(true);
				// initializeDevice(true) runs on the pool thread. An error popup follows only if
				// the node is still not initialized afterwards, and it is shown on the FX thread.
				if (!node.initializedProperty().get()) {
					Platform.runLater(() -> {
						TabPopup.openError(XStudioAddon.getBundle().getString("discovery.device_not_initialized"),
								MessageFormat.format(XStudioAddon.getBundle().getString("discovery.error.initialize"), node.getMacAddress(), module.getInitializationError()), tabController);
					});
				}
			});
	}
}
