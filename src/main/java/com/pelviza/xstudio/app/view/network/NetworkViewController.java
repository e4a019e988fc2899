package com.pelviza.xstudio.app.view.network;

import com.selrario.smartgraph.graph.DigraphEdgeList;
import com.selrario.smartgraph.graph.Edge;
import com.selrario.smartgraph.graph.Graph;
import com.selrario.smartgraph.graph.Vertex;
import com.selrario.smartgraph.graphview.SmartCircularSortedPlacementStrategy;
import com.selrario.smartgraph.graphview.SmartGraphPanel;
import com.selrario.smartgraph.graphview.SmartGraphProperties;
import com.selrario.smartgraph.graphview.SmartGraphVertexNode;
import com.selrario.smartgraph.graphview.SmartPlacementStrategy;
import com.selrario.smartgraph.graphview.SmartStylableNode;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.ConnectionQuality;
import com.pelviza.xstudio.app.models.DeviceRole;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.NetworkDevice;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.ZoomableScrollPane;
import com.pelviza.xstudio.app.models.action.ScanNetworkAction;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.preferences.GraphPreferencesManager;
import com.pelviza.xstudio.app.utils.TimeUtils;
import com.pelviza.xstudio.app.view.AbstractNavigationPageController;
import com.pelviza.xstudio.app.view.devices.DeviceNodeController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;

/**
 * Graphical representation of an XBee network.
 */
public class NetworkViewController extends AbstractNavigationPageController {

	// Constants.
	private static final String FILE_SMART_GRAPH_PROPERTIES = "/resources/smartgraph.properties";
	private static final String FILE_SMART_STYLESHEET = "/css/smartgraph.css";

	// Layout.
	private static final String FXML_NODE_LAYOUT = "/com/pelviza/xstudio/app/view/devices/DeviceNode.fxml";

	// Time constants.
	private static final int REFRESH_CONNECTIONS_PERIOD = 5000; // ms

	// Colors constants.
	public static final String STYLE_CLASS_WEAK = "quality-weak"; //$NON-NLS-1$
	public static final String STYLE_CLASS_MODERATE = "quality-moderate"; //$NON-NLS-1$
	public static final String STYLE_CLASS_STRONG = "quality-strong"; //$NON-NLS-1$
	public static final String STYLE_CLASS_VERY_STRONG = "quality-very-strong"; //$NON-NLS-1$
	public static final String STYLE_CLASS_DEFAULT = "quality-default"; //$NON-NLS-1$
	
	public static final String STYLE_CLASS_VISIBLE = "visible"; //$NON-NLS-1$
	public static final String STYLE_CLASS_HIDDEN = "hidden"; //$NON-NLS-1$
	public static final String STYLE_CLASS_READY = "edge-ready"; //$NON-NLS-1$
	public static final String STYLE_CLASS_NOT_READY = "edge-not-ready"; //$NON-NLS-1$
	public static final String STYLE_CLASS_LOCAL = "local"; //$NON-NLS-1$
	public static final String STYLE_CLASS_REMOTE = "remote"; //$NON-NLS-1$
	
	// Style IDs.
	public static final String ID_SCAN = "scan";
	public static final String ID_STOP_SCAN = "stop-scan";
	public static final String ID_APPLY_FORCES = "apply-forces";
	public static final String ID_STOP_FORCES = "stop-forces";

	public static final Color CONNECTION_COLOR_WEAK = Color.web("#CC0000"); //$NON-NLS-1$
	public static final Color CONNECTION_COLOR_MODERATE = Color.web("#F59300"); //$NON-NLS-1$
	public static final Color CONNECTION_COLOR_STRONG = Color.web("#0099CC"); //$NON-NLS-1$
	public static final Color CONNECTION_COLOR_VERY_STRONG = Color.web("#008300"); //$NON-NLS-1$
	public static final Color CONNECTION_COLOR_DEFAULT = Color.web("#646466"); //$NON-NLS-1$
	
	// FXML 
	@FXML
	private AnchorPane graphContainerPane;
	@FXML
	private ImageView scanImageView;
	@FXML
	private ImageView toggleForcesImageView;
	@FXML
	private Label devicesInfoLabel;
	@FXML
	private Label nwkInfoLabel;

	// Variables.
	private XBeeDevice xbeeDevice;

	private Graph<NetworkDevice, Connection> networkGraph = new DigraphEdgeList<>();
	private SmartGraphPanel<NetworkDevice, Connection> networkGraphView;
	private IEventBroker eventBroker;

	private ScanNetworkAction scanNetworkAction;
	private Timeline refreshConnectionsTimer = null;
	private SmartPlacementStrategy placementStrategy;
	private SmartGraphProperties smartGraphProperties;

	private Timer timer;
	private long taskTime = 0;
	
	private int numDevices = 0;
	private int numCoordinators = 0;
	private int numRouters = 0;
	private int numEndDevices = 0;

	private SimpleBooleanProperty forcesEnabledProperty;

	private String discoveryStatus;
	private String discoveryTime;

	/**
	 * Initializes the controller class.
	 * 
	 * It is automatically called after the FXML file has been loaded.
	 */
	@FXML
	private void initialize() {
		
		forcesEnabledProperty = new SimpleBooleanProperty(false);
		
		// The panel below is built on this instance; every later vertex and edge change must go
		// through the same networkGraph.
		networkGraph = new DigraphEdgeList<>();

		smartGraphProperties = new SmartGraphProperties(getClass().getResourceAsStream(FILE_SMART_GRAPH_PROPERTIES));

		placementStrategy = new SmartCircularSortedPlacementStrategy();
		networkGraphView = new SmartGraphPanel<>(networkGraph, smartGraphProperties, placementStrategy);
		// Automatic layout is bound to this property, so forces are toggled through
		// forcesEnabledProperty; setting the panel's property directly fails while it is bound.
		// Forces start off.
		networkGraphView.automaticLayoutProperty().bind(forcesEnabledProperty);

		networkGraphView.getStylesheets().add(getClass().getResource(FILE_SMART_STYLESHEET).toExternalForm());

		ZoomableScrollPane scrollPane = new ZoomableScrollPane(networkGraphView, Pos.TOP_LEFT);
		graphContainerPane.getChildren().add(scrollPane);

		AnchorPane.setBottomAnchor(scrollPane, 0.0);
		AnchorPane.setTopAnchor(scrollPane, 0.0);
		AnchorPane.setLeftAnchor(scrollPane, 0.0);
		AnchorPane.setRightAnchor(scrollPane, 0.0);

		// Binding the minimum size keeps the panel at least as large as the visible area of the
		// scroll pane.
		networkGraphView.minWidthProperty().bind(scrollPane.widthProperty());
		networkGraphView.minHeightProperty().bind(scrollPane.heightProperty());

		// The timeline is only built here; starting or resuming discovery plays it and stopping
		// halts it, so refreshGraph runs on the JavaFX thread every 5 s only while scanning.
		refreshConnectionsTimer = new Timeline(
				new KeyFrame(Duration.millis(REFRESH_CONNECTIONS_PERIOD), event -> refreshGraph()));
		refreshConnectionsTimer.setCycleCount(Timeline.INDEFINITE);
		
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		
		configureServices();
	}

	@FXML
	public void handleToggleScan() {
		// Starting from the button resumes, keeping devices already found.
		if (!XStudioAddon.isRemoteDiscoveryInProgress(xbeeDevice)) {
			if (!canStartProcess(device))
				return;
			scanImageView.setId(ID_STOP_SCAN);
			resumeNetworkDiscovery();
		} else {
			scanImageView.setId(ID_SCAN);
			stopNetworkDiscovery();
		}
	}
	
	@FXML
	public void handleToggleAutomaticForces() {

		forcesEnabledProperty.set(!forcesEnabledProperty.get());
		// The icon id follows the new state: stop-forces while forces run.
		toggleForcesImageView.idProperty().set(forcesEnabledProperty.get() ? ID_STOP_FORCES : ID_APPLY_FORCES);
	}

	/**
	 * Starts scanning the XBee network.
	 * 
	 * @param clearDevices
	 * <code>true</code> to discard previously scanned devices, <code>false</code>instead.
	 */
	private void startNetworkDiscovery(boolean clearDevices) {
		// Once the panel is initialized this method does nothing, so init(), device clearing and
		// the scan action creation happen on the first start only.
		if (networkGraphView.isInitialized())
			return;
		
		networkGraphView.init();

		if (networkGraph == null)
			return;

		// Created once and reused; resumeNetworkDiscovery and stopNetworkDiscovery rely on it
		// having been created here.
		if (scanNetworkAction == null)
			scanNetworkAction = new ScanNetworkAction(xbeeDevice, tabController);

		startTimer();

		// Called before the in-progress flag is set, so it picks the scanning message with count
		// 1.
		updateScanStatusMessage();

		// Previously found devices are cleared before the action starts scanning.
		if (clearDevices)
			XStudioAddon.clearNetworkDevices(xbeeDevice);
		
		scanNetworkAction.startAction();
		XStudioAddon.setRemoteDiscoveryInProgress(xbeeDevice, true);

		refreshConnectionsTimer.play();

		setPortBusy(getSerialPortFromDevice(device), true);
	}

	/**
	 * Resumes scanning the XBee network keeping the previously scanned devices.
	 * 
	 * @see #startNetworkDiscovery(boolean)
	 */
	private void resumeNetworkDiscovery() {

		if (scanNetworkAction == null) {
			startNetworkDiscovery(false);
			return;
		}

		resumeTimer();

		updateScanStatusMessage();

		
		// Previously scanned devices are kept, and the stopwatch continues from its current count.
		scanNetworkAction.resumeAction();
		XStudioAddon.setRemoteDiscoveryInProgress(xbeeDevice, true);

		refreshConnectionsTimer.play();

		setPortBusy(getSerialPortFromDevice(device), true);
	}

	/**
	 * Stops network scanning.
	 * 
	 */
	private void stopNetworkDiscovery() {
		updateScanStatusMessage();

		XStudioAddon.setRemoteDiscoveryInProgress(xbeeDevice, false);

		scanNetworkAction.pauseAction();

		refreshConnectionsTimer.stop();

		setPortBusy(getSerialPortFromDevice(device), false);
	}

	/**
	 * Updates some elements like the stopwatch when a scan process finishes.
	 * 
	 */
	private void networkDiscoveryFinished() {
		stopTimer();

		// Only the stopwatch stops here; the refresh timeline and the in-progress flag are left as
		// they are.
		discoveryStatus = XStudioAddon.getBundle().getString("status.scan.paused");
	}

	/**
	 * Updates the network with the new or removed device received as parameter.
	 * 
	 * @param networkDevice The network device which has been added or removed.
	 * @param added <code>true</code> if the given network device was added, <code>false</code> if it was removed.
	 * 
	 */
	private void refreshNetworkDeviceList(NetworkDevice networkDevice, boolean added) {
		
		updateDevicesCounters(networkDevice, added);

		// Removal matches vertices with equals(), while the insertion check below matches by MAC
		// address through getVertex.
		if (!added) {
			Vertex vertex = null;
			for (Vertex v : networkGraph.vertices()) {
				if (((NetworkDevice) v.element()).equals(networkDevice)) {
					vertex = v;
					break;
				}
			}

			if (vertex != null) {

				networkGraph.removeVertex(vertex);
				networkGraphView.update();
			}

			return;
		}

		// A device whose MAC address already has a vertex gets no second one.
		if (getVertex(networkDevice) == null) {
			Task<Void> task = new Task<Void>() {

				@Override
				protected Void call() throws Exception {

					// Insertion waits for any placement run to finish, polling every 20 ms on this
					// background thread.
					while (placementStrategy != null && placementStrategy.isPlacingInProgress())
						Thread.sleep(20);

					// updateAndWait makes the panel draw the new vertex before its stylable node
					// is looked up below.
					Vertex vertex = networkGraph.insertVertex(networkDevice);
					networkGraphView.updateAndWait();

					SmartGraphVertexNode stylableVertex = (SmartGraphVertexNode) networkGraphView.getStylableVertex(networkDevice);
					if (stylableVertex != null) {
						AppLogger.logDebug(String.format("Load node layout for %s.", ((NetworkDevice)vertex.element()).getMacAddress()), getClass());
						// The loader is built here, but load() runs inside runLater because the
						// resulting node joins the live scene graph.
						FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NODE_LAYOUT));
						loader.setResources(XStudioAddon.getBundle());
						Platform.runLater(() -> {
							StackPane stackPane = null;
							try {
								stackPane = loader.load();
								DeviceNodeController controller = (DeviceNodeController) loader.getController();
								controller.setNetworkDevice((NetworkDevice)vertex.element());
								controller.setSize(smartGraphProperties.getVertexWidth(), smartGraphProperties.getVertexHeight());
							} catch (IOException e) {
								AppLogger.logError(e.getMessage(), e, getClass());
							}
			
							stylableVertex.setNode(stackPane);
							// The style class is the role's class plus "-local" or "-remote"; a
							// role class "x" on the local device gives "x-local".
							stylableVertex.setStyleClass(DeviceRole.get(networkDevice.getDeviceType()).getStyleClass() + "-" + (networkDevice.isLocalDevice() ? STYLE_CLASS_LOCAL : STYLE_CLASS_REMOTE));
						});
					}
					
					// Waiting again lets placement triggered by this insertion end before
					// onSucceeded adds the device's connections.
					while (placementStrategy != null && placementStrategy.isPlacingInProgress())
						Thread.sleep(20);
					
					return null;
				}
			};

			// onSucceeded runs on the JavaFX thread after call() returns, so connections are added
			// only once the vertex is in the graph.
			task.setOnSucceeded((event) -> {
				addConnections(networkDevice);
			});
			new Thread(task).start();
		}
	}
	
	/**
	 * Updates the devices counters of this view.
	 * <p>Increases or decreases the counter depending on the device role and the
	 * {@code added} argument.</p>
	 * 
	 * @param device The recently added or removed device.
	 * @param added {@code true} if the device was added, {@code false} 
	 * otherwise.
	 */
	private void updateDevicesCounters(NetworkDevice device, boolean added) {

		// The total comes from the device store, while the per-role counters move by one; roles
		// other than the three below change only the total.
		numDevices = XStudioAddon.getNetworkDevices(xbeeDevice).size();

		if (device.getRole() == DeviceRole.COORDINATOR) {
			if (added)
				numCoordinators++;
			else 
				numCoordinators--;
		} else if (device.getRole() == DeviceRole.ROUTER) {
			if (added)
				numRouters++;
			else 
				numRouters--;			
		} else if (device.getRole() == DeviceRole.END_DEVICE) {
			if (added)
				numEndDevices++;
			else 
				numEndDevices--;			
		}

		updateNetworkInfo();
	}

	/**
	 * Updates the label at the top showing the number of devices info.
	 */
	private void updateNetworkInfo() {

		List<NetworkDevice> devices = XStudioAddon.getNetworkDevices(xbeeDevice);

		if (devices.size() == 0) {

			// Labels are set inside runLater, so they are only touched on the JavaFX thread
			// whatever thread calls this.
			Platform.runLater(() -> {
				devicesInfoLabel.setText(XStudioAddon.getBundle().getString("discovery.devices_info.empty"));
				nwkInfoLabel.setText(XStudioAddon.getBundle().getString("discovery.network_info.empty"));
			});
		} else {

			Network network = XStudioAddon.getNetwork(xbeeDevice);

			XBeeProtocol protocol = network.getProtocol();
			String protocolDescription = MessageFormat.format(
					XStudioAddon.getBundle().getString("discovery.devices_info"),
					protocol != null ? protocol.getDescription() : XStudioAddon.getBundle().getString("general.xbee"),
					numDevices);

			Platform.runLater(() -> {

				// Zero counts are left out and the rest joined by single spaces; 1 coordinator, 0
				// routers and 2 end devices give the coordinator text, a space and the end-device
				// text.
				String description = "";
				if (numCoordinators > 0) {
					description += MessageFormat.format(XStudioAddon.getBundle().getString("discovery.description.n_coordinators"), numCoordinators);
				}
				if (numRouters > 0) {
					description += description.equals("") ? "" : " ";
					description += MessageFormat.format(XStudioAddon.getBundle().getString("discovery.description.n_routers"), numRouters);
				}
				if (numEndDevices > 0) {
					description += description.equals("") ? "" : " ";
					description += MessageFormat.format(XStudioAddon.getBundle().getString("discovery.description.n_end_devices"), numEndDevices);
				}

				devicesInfoLabel.setText(MessageFormat
						.format(XStudioAddon.getBundle().getString("discovery.devices_info_full"), protocolDescription, description));

				nwkInfoLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("discovery.network_info"),
						network.getPanId(), network.getChannel()));
				
				updateTabInfo();
			});
		}
	}
	
	/**
	 * Updates the tab information based on the current network.
	 */
	public void updateTabInfo() {

		Network network = XStudioAddon.getNetwork(xbeeDevice);

		tabController.getParentTab().titleProperty().set(
				MessageFormat.format(XStudioAddon.getBundle().getString("discovery.network_info_title"), 
						network.getProtocol().getDescription()));

		tabController.getParentTab().subtitleProperty().set(
				MessageFormat.format(XStudioAddon.getBundle().getString("discovery.network_info_compact"), 
						network.getPanId(), network.getChannel()));
	}

	/**
	 * Adds (if not added yet) to the current XBee network graph the connections
	 * of the given network device that include remote devices on it.
	 * 
	 * @param device The network device to which its connections should be added to the graph.
	 */
	public void addConnections(NetworkDevice device) {
		// A null connection list leaves the graph unchanged.
		List<Connection> connections = XStudioAddon.getConnections(xbeeDevice);
		if (connections == null)
			return;

		for (Connection connection : connections) {

			NetworkDevice sourceDevice = getSourceDevice(connection);
			NetworkDevice destDevice = getDestDevice(connection);

			// Only connections with both ends already drawn as vertices are added; the others are
			// picked up by a later refresh once the missing device is in the graph.
			if (sourceDevice != null && destDevice != null) {
				Connection currentConnection = null;
				
				for (Edge edge : networkGraph.edges()) {
					Connection currentGraphConnection = (Connection) edge.element();
					
					// Direction is ignored: an A-to-B connection and a B-to-A connection count as
					// the same graph edge.
					if ((connection.getSourceAddress().equals(currentGraphConnection.getSourceAddress()) &&
							connection.getDestinationAddress().equals(currentGraphConnection.getDestinationAddress()))
							||
							(connection.getSourceAddress().equals(currentGraphConnection.getDestinationAddress()) &&
									connection.getDestinationAddress().equals(currentGraphConnection.getSourceAddress()))) {
						currentConnection = currentGraphConnection;
						break;
					}
				}
				
				if (currentConnection != null) {
					// Identity comparison: a different Connection object for an existing link
					// replaces the edge element, so the line is styled from the newest LQI values.
					if (currentConnection != connection) {
						replaceConnection(currentConnection, connection);
						currentConnection = connection;
					}
					updateLineProperties(currentConnection, sourceDevice, destDevice);
					continue;
				}
				
				addConnection(sourceDevice, destDevice, connection);
				updateLineProperties(connection, sourceDevice, destDevice);
			}
		}
	}

	/**
	 * Refreshes the complete graph.
	 * 
	 * <p>This basically removes the dead connections from the nodes and add the connections.</p>
	 * 
	 */
	private void refreshGraph() {
		// Dead edges are dropped first; then every vertex's connections are added again or
		// restyled.
		removeDeadConnections();
		for (Vertex vertex : networkGraph.vertices()) {
			addConnections((NetworkDevice) vertex.element());
		}
	}

	/**
	 * Returns the graph {@link Vertex} that corresponds to the given network device.
	 *  
	 * @param device The network device to get the vertex for.
	 * 
	 * @return The corresponding {@code Vertex} or {@code null} if the device is not 
	 * in the graph.
	 */
	@SuppressWarnings("rawtypes")
	private Vertex<NetworkDevice> getVertex(NetworkDevice device) {
		if (device == null)
			return null;

		for (Vertex v : networkGraph.vertices()) {
			if (device.getMacAddress().equals(((NetworkDevice) v.element()).getMacAddress()))
				return v;
		}
		return null;
	}
	
	/**
	 * Returns the graph {@link Edge} that corresponds to the given connection.
	 * 
	 * @param connection The connection to get the edge for.
	 * 
	 * @return The corresponding {@code Edge} or {@code null} if the connection 
	 * is not in the graph.
	 */
	@SuppressWarnings("rawtypes")
	private Edge<Connection, NetworkDevice> getEdge(Connection connection) {
		if (connection == null)
			return null;
		
		for (Edge e : networkGraph.edges()) {
			if (connection.equals(e.element()))
				return e;
		}
		
		return null;
	}

	private NetworkDevice getSourceDevice(Connection connection) {
		NetworkDevice device = null;
		for (Vertex v : networkGraph.vertices()) {
			device = (NetworkDevice) v.element();
			if (device.getMacAddress().equalsIgnoreCase(connection.getSourceAddress()))
				return device;
		}
		return null;
	}
	
	private NetworkDevice getDestDevice(Connection connection) {
		NetworkDevice device = null;
		for (Vertex v : networkGraph.vertices()) {
			device = (NetworkDevice) v.element();
			if (device.getMacAddress().equalsIgnoreCase(connection.getDestinationAddress()))
				return device;
		}
		return null;
	}
	
	private void replaceConnection(Connection mapConnection, Connection actualConnection) {
		Thread edgeReplaceProcess = new Thread() {
			
			@Override
			public void run() {
				// Runs off the JavaFX thread; only the first edge whose element equals
				// mapConnection is replaced.
				for (Edge edge : networkGraph.edges()) {
					if (((Connection)edge.element()).equals(mapConnection)) {
						networkGraph.replace(edge, actualConnection);
						networkGraphView.updateAndWait();
						break;
					}
				}
			}
		};
		edgeReplaceProcess.start();
	}

	/**
	 * Updates the graph line properties of the given connection based on the {@code source} and {@code dest} devices.
	 * 
	 * <p>Basically this updates the line color and readiness style based on the connection information.</p>
	 * 
	 * @param connection The connection to update.
	 * @param sourceDevice The connections source device.
	 * @param destDevice The connections destination device.
	 */
	private void updateLineProperties(Connection connection, NetworkDevice sourceDevice, NetworkDevice destDevice) {
		
		if (sourceDevice == null || destDevice == null)
			return;
		
		SmartStylableNode stylableEdge = networkGraphView.getStylableEdge(connection);
		if (stylableEdge != null) {

			String colorClass = determineConnectionColor(connection);

			updateNodeColorQuality(stylableEdge, colorClass);

			// An edge is styled ready only when both of its devices are prepared.
			if (sourceDevice.isPrepared() && destDevice.isPrepared()) {
				stylableEdge.removeStyleClass(STYLE_CLASS_NOT_READY);
				stylableEdge.addStyleClass(STYLE_CLASS_READY);
			} else {
				stylableEdge.removeStyleClass(STYLE_CLASS_READY);
				stylableEdge.addStyleClass(STYLE_CLASS_NOT_READY);
			}

			updateConnectionArrows(connection, colorClass);
		}
	}
	
	/**
	 * Updates the source and destination arrows of the given connection.
	 * 
	 * <p>This consists to change line color depending on the connection quality and showing 
	 * or hiding the source and destination arrows depending on the corresponding LQI values of 
	 * the connection.</p>
	 * 
	 * @param connection The connection to update.
	 * @param colorClass The style class of color of the arrows based on the connection quality.
	 */
	private void updateConnectionArrows(Connection connection, String colorClass) {
		
		// Each arrow is shown only when its direction has an LQI; -9999 means none.
		updateArrow(networkGraphView.getStylableSourceArrow(connection), connection.getLQISourceDestinationValue() != -9999, colorClass, connection);
		updateArrow(networkGraphView.getStylableDestinationArrow(connection), connection.getLQIDestinationSourceValue() != -9999, colorClass, connection);
	}
	
	/**
	 * Updates the arrow received as argument.
	 * 
	 * <p>This consists to change line color depending on the connection quality and showing 
	 * or hiding the arrow with respect to its corresponding LQI value.</p>
	 * 
	 * @param arrow The connection arrow to update.
	 * @param lqiValueAvailable {@code true} it the corresponding LQI of the given arrow is available,
	 * {@code false} otherwise.
	 * @param colorClass The style class of color of the connection quality for the arrow.
	 * @param connection The connection delivering the arrow.
	 */
	private void updateArrow(SmartStylableNode arrow, boolean lqiValueAvailable, String colorClass, Connection connection) {
		
		if (arrow != null) {
			if (lqiValueAvailable) {
				arrow.removeStyleClass(STYLE_CLASS_HIDDEN);
				arrow.addStyleClass(STYLE_CLASS_VISIBLE);
			} else if (!lqiValueAvailable) {
				arrow.removeStyleClass(STYLE_CLASS_VISIBLE);
				arrow.addStyleClass(STYLE_CLASS_HIDDEN);
			}
			updateNodeColorQuality(arrow, colorClass);
		}
	}
	
	/**
	 * Updates the given stylable node color depending on the given {@code colorClass}.
	 * 
	 * @param stylableEdge The edge node to update.
	 * @param colorClass The style class to change the edge color.
	 */
	private void updateNodeColorQuality(SmartStylableNode stylableEdge, String colorClass) {
		
		// The target class is left in place and every other quality class removed, so after the
		// add exactly one quality class remains.
		if (!colorClass.equals(STYLE_CLASS_DEFAULT))
			stylableEdge.removeStyleClass(STYLE_CLASS_DEFAULT);
		if (!colorClass.equals(STYLE_CLASS_WEAK))
			stylableEdge.removeStyleClass(STYLE_CLASS_WEAK);
		if (!colorClass.equals(STYLE_CLASS_MODERATE))
			stylableEdge.removeStyleClass(STYLE_CLASS_MODERATE);
		if (!colorClass.equals(STYLE_CLASS_STRONG))
			stylableEdge.removeStyleClass(STYLE_CLASS_STRONG);
		if (!colorClass.equals(STYLE_CLASS_VERY_STRONG))
			stylableEdge.removeStyleClass(STYLE_CLASS_VERY_STRONG);
		stylableEdge.addStyleClass(colorClass);
	}

	/**
	 * Adds a new edge to the graph with the given parameters.
	 * 
	 * <p>Note that before adding the edge this method checks if source and destination
	 * vertices exist and if the edge is not already in the graph.</p>
	 * 
	 * <p>This invokes a new thread in order to avoid locking the application for a long
	 * time if the graph is too heavy.</p>
	 * 
	 * @param source The source of the edge.
	 * @param destination The destination of the edge.
	 * @param connection The connection to insert.
	 */
	private void addConnection(NetworkDevice source, NetworkDevice destination, Connection connection) {
		
		Thread insertEdgeThread = new Thread() {
			
			@Override
			public void run() {
				Vertex<NetworkDevice> dest = getVertex(source);
				Vertex<NetworkDevice> sink = getVertex(destination);

				// Both vertices and the absence of the edge are checked again on this thread,
				// because the graph may change between the caller's check and this run.
				if (dest != null && sink != null && getEdge(connection) == null) {
					networkGraph.insertEdge(dest, sink, connection);
					networkGraphView.updateAndWait();
				}
			}
		};
		insertEdgeThread.start();
	}

	public String determineConnectionColor(Connection connection) {

		String color = STYLE_CLASS_DEFAULT;
		// -9999 marks an LQI that is not available for that direction. With neither direction
		// known the line keeps the default color.
		if (connection.getLQIDestinationSourceValue() == -9999 && connection.getLQISourceDestinationValue() == -9999) {
			return color;
		}

		color = STYLE_CLASS_WEAK;
		int lqi = 0;
		// With both directions known, the weaker one decides the color: 120 one way and 80 the
		// other give 80.
		if (connection.getLQIDestinationSourceValue() != -9999 && connection.getLQISourceDestinationValue() != -9999) {
			lqi = Math.min(connection.getLQIDestinationSourceValue(), connection.getLQISourceDestinationValue());
		} else if (connection.getLQIDestinationSourceValue() != -9999) {
			lqi = connection.getLQIDestinationSourceValue();
		} else {
			lqi = connection.getLQISourceDestinationValue();
		}

		color = determineConnectionColor(connection.getProtocol(), lqi);
		return color;
	}

	public String determineConnectionColor(XBeeProtocol protocol, int lqi) {

		int weakRangeMax = -999;
		int moderateRangeMax = -999;
		int strongRangeMax = -999;
		
		String connectionColor = STYLE_CLASS_DEFAULT;

		// Only ZIGBEE and ZNET use the Zigbee ranges; every other protocol falls through to the
		// DigiMesh ranges. A null protocol throws NullPointerException at this switch.
		switch (protocol) {
		case ZIGBEE:
		case ZNET:
			List<ConnectionQuality> connectionQualities = GraphPreferencesManager.getConnectionQualitiesZB();
			for (ConnectionQuality connectionQuality : connectionQualities) {
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getName())) {
					weakRangeMax = connectionQuality.getMaximum();
					continue;
				}
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE.getName())) {
					moderateRangeMax = connectionQuality.getMaximum();
					continue;
				}
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE.getName())) {
					strongRangeMax = connectionQuality.getMaximum();
					continue;
				}
			}
			break;

		default:
			connectionQualities = GraphPreferencesManager.getConnectionQualitiesDM();
			for (ConnectionQuality connectionQuality : connectionQualities) {
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE.getName())) {
					weakRangeMax = connectionQuality.getMaximum();
					continue;
				}
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE.getName())) {
					moderateRangeMax = connectionQuality.getMaximum();
					continue;
				}
				if (connectionQuality.getName().equals(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE.getName())) {
					strongRangeMax = connectionQuality.getMaximum();
					continue;
				}
			}
			break;
		}

		// Bands are applied in sequence, each later test overriding the earlier one, so the maxima
		// must ascend. With weak 30, moderate 60 and strong 90, an lqi of 30 stays weak, 45 is
		// moderate, 90 is strong and 95 is very strong. A range missing from the preferences keeps
		// its -999 maximum, so any lqi above -999 passes that test.
		if (lqi != -9999)
			connectionColor = STYLE_CLASS_WEAK;
		if (lqi > weakRangeMax)
			connectionColor = STYLE_CLASS_MODERATE;
		if (lqi > moderateRangeMax)
			connectionColor = STYLE_CLASS_STRONG;
		if (lqi > strongRangeMax)
			connectionColor = STYLE_CLASS_VERY_STRONG;

		return connectionColor;
	}

	/**
	 * Removes all the dead (non-existent) connections in the graph by comparing it with the network connections list.
	 * 
	 * <p>Note that this method updates the network graph, therefore you need to call 
	 * {@link SmartGraphPanel#update()} or {@link SmartGraphPanel#updateAndWait()} to apply graph 
	 * changes.</p>
	 * 
	 */
	@SuppressWarnings({ "rawtypes" })
	private void removeDeadConnections() {
		// Dead edges are collected first and removed after the scan, so the edge collection is not
		// changed while it is being iterated.
		List<Edge> nonExistentEdges = new ArrayList<>();
		for (Edge edge : networkGraph.edges()) {
			boolean toDelete = true;

			Connection connection = (Connection) edge.element();
			for (Connection connectionNetwork : XStudioAddon.getConnections(xbeeDevice)) {
				// An edge survives if the current list holds its link in either orientation, the
				// same rule addConnections uses.
				if ((connectionNetwork.getSourceAddress().equals(connection.getSourceAddress())
						&& connectionNetwork.getDestinationAddress().equals(connection.getDestinationAddress()))
						|| (connectionNetwork.getSourceAddress().equals(connection.getDestinationAddress())
								&& connectionNetwork.getDestinationAddress().equals(connection.getSourceAddress()))) {
					toDelete = false;
					break;
				}
			}

			if (toDelete)
				nonExistentEdges.add(edge);
		}

		for (Edge edge : nonExistentEdges)
			networkGraph.removeEdge(edge);
	}

	private void updateScanStatusMessage() {

		if (XStudioAddon.isRemoteDiscoveryInProgress(xbeeDevice)) {
			discoveryStatus = XStudioAddon.getBundle().getString("status.scan.pausing");
		} else {
			updateScanningMessage(1);
		}
	}

	private void updateScanningMessage(int count) {

		discoveryStatus = MessageFormat.format(XStudioAddon.getBundle().getString("status.scan.scanning"),
				count);
	}

	private void startTimer() {

		// Only a fresh start resets the stopwatch; resumeTimer keeps the count.
		taskTime = 0;
		resumeTimer();
	}

	private void resumeTimer() {

		stopTimer();

		// A daemon timer, so it cannot keep the JVM running. A cancelled Timer cannot be scheduled
		// again, so each resume cancels the old one and makes a new one.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Ticks once per second starting at once; taskTime counts elapsed seconds and is
				// formatted before the increment, so the first tick shows zero.
				discoveryTime = TimeUtils.formatTime(taskTime, true);
				taskTime++;
			}

		}, 0, 1 * 1000);
	}

	private void stopTimer() {

		if (timer != null)
			timer.cancel();
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "START_DISCOVERY":
			// Starting or resuming is refused when canStartProcess rejects the device; stopping is
			// always allowed.
			if (!canStartProcess(device))
				return;
			startNetworkDiscovery(true);
			break;
		case "STOP_DISCOVERY":
			stopNetworkDiscovery();
			break;
		case "RESUME_DISCOVERY":
			if (!canStartProcess(device))
				return;
			resumeNetworkDiscovery();
			break;
		case "DISCOVERY_FINISHED":
			networkDiscoveryFinished();
			break;
		case "SCAN_COUNTER_UPDATED":
			int scanCounter = (Integer) event.getProperty("SCAN_COUNTER");
			updateScanningMessage(scanCounter);
			break;
		case "NETWORK_DEVICE_ADDED":
			NetworkDevice networkDevice = (NetworkDevice) event.getProperty("NETWORK_DEVICE");
			// Devices that belong to another local XBee device are ignored, since every subscribed
			// view receives these topics.
			if (!networkDevice.getLocalDevice().equals(xbeeDevice))
				return;
			refreshNetworkDeviceList(networkDevice, true);
			break;
		case "NETWORK_DEVICE_REMOVED":
			networkDevice = (NetworkDevice) event.getProperty("NETWORK_DEVICE");
			if (!networkDevice.getLocalDevice().equals(xbeeDevice))
				return;
			refreshNetworkDeviceList(networkDevice, false);
			break;
		case "NETWORK_INFO_UPDATED":
			updateNetworkInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * @see org.eclipse.e4.core.services.events.IEventBroker#subscribe(String, EventHandler)
	 */
	private void configureServices() {
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Each topic subscribed here needs a matching case in handleEvent.
		eventBroker.subscribe("START_DISCOVERY", this);
		eventBroker.subscribe("STOP_DISCOVERY", this);
		eventBroker.subscribe("RESUME_DISCOVERY", this);
		eventBroker.subscribe("DISCOVERY_FINISHED", this);
		eventBroker.subscribe("NETWORK_DEVICE_ADDED", this);
		eventBroker.subscribe("NETWORK_DEVICE_REMOVED", this);
		eventBroker.subscribe("SCAN_COUNTER_UPDATED", this);
		eventBroker.subscribe("NETWORK_INFO_UPDATED", this);
	}

	@Override
	protected boolean verifyDevice(DigiDevice device) {
		return device instanceof XBeeModule;
	}
	
	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#executePostInitActions()
	 */
	@Override
	protected void executePostInitActions() {

		// xbeeDevice is only known here, after FXML initialize, and must be set before discovery
		// starts because the scan action and the addon calls are keyed by it.
		xbeeDevice = ((XBeeModule) device).getXBeeDevice();

		if (!canStartProcess(device))
			return;

		startNetworkDiscovery(true);
	}

	@Override
	public boolean canClose() {
		// The tab closes freely only while no discovery runs; otherwise showCloseMessage asks and
		// stops discovery on YES.
		return !XStudioAddon.isRemoteDiscoveryInProgress(xbeeDevice);
	}

	@Override
	public boolean showCloseMessage() {

		// Ask the user for confirmation.
		TabPopupButtonType result = TabPopup.openQuestion(XStudioAddon.getBundle().getString("close_tab.title"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("close_tab.description.network"), tabController); //$NON-NLS-1$

		if (result.equals(TabPopupButtonType.YES)) {

			stopNetworkDiscovery();

			return true;
		}

		return false;
	}

	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#canShareDeviceConnection()
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return true;
	}

	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#canCloseDeviceConnection()
	 */
	@Override
	public boolean canCloseDeviceConnection() {
		return true;
	}

	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#stopDeviceProcess(java.lang.String)
	 */
	@Override
	public boolean stopDeviceProcess(String connectionID) {

		// handleToggleScan stops discovery when one is in progress, so scanning is stopped when
		// this returns.
		if (XStudioAddon.isRemoteDiscoveryInProgress(xbeeDevice))
			handleToggleScan();

		return true;
	}

	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#getAppCapability()
	 */
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.NETWORK_VISUALIZE;
	}

	/**
	 * @see com.pelviza.xstudio.app.view.AbstractNavigationPageController#deviceUpdated()
	 */
	@Override
	protected void deviceUpdated() {
		
		// A device that is not an XBeeModule leaves the previous xbeeDevice unchanged.
		if (device instanceof XBeeModule)
			xbeeDevice = ((XBeeModule) device).getXBeeDevice();
	}
	
}
