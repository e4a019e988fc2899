package com.pelviza.xstudio.app.view.devices;

import com.selrario.smartgraph.graph.DigraphEdgeList;
import com.selrario.smartgraph.graph.Edge;
import com.selrario.smartgraph.graph.Graph;
import com.selrario.smartgraph.graph.InvalidEdgeException;
import com.selrario.smartgraph.graph.Vertex;
import com.selrario.smartgraph.graphview.SmartGraphEdgeLine;
import com.selrario.smartgraph.graphview.SmartGraphPanel;
import com.selrario.smartgraph.graphview.SmartGraphProperties;
import com.selrario.smartgraph.graphview.SmartGraphVertexNode;
import com.selrario.smartgraph.graphview.SmartLabel;
import com.selrario.smartgraph.graphview.SmartRadialPlacementStrategy;
import com.selrario.smartgraph.graphview.SmartStylableNode;
import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NavigationConnection;
import com.pelviza.xstudio.app.models.NavigationNode;
import com.pelviza.xstudio.app.models.NavigationNodeType;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.view.WorkspaceController;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The Class DeviceViewGraphController.
 */
public class DeviceViewGraphController implements EventHandler {

	// Constants.
	private static final String FILE_SMART_GRAPH_PROPERTIES = "/resources/smartgraph-navigation.properties";
	private static final String FILE_SMART_STYLESHEET = "/css/smartgraph-navigation.css";
	private static final String FILE_BASIC_STYLESHEET = "/css/smartgraph.css";

	private static final String FXML_NODE_LAYOUT = "/com/pelviza/xstudio/app/view/devices/NavigationNode.fxml";

	// Global style classes.
	public static final String STYLE_CLASS_VISIBLE = "visible";
	public static final String STYLE_CLASS_HIDDEN = "hidden";

	// Link line style classes.
	public static final String STYLE_CLASS_DIRECT = "edge-direct";
	public static final String STYLE_CLASS_INDIRECT = "edge-indirect";

	// Arrow quality style classes.
	public static final String STYLE_CLASS_COLOR_DEFAULT = "color-default";
	public static final String STYLE_CLASS_COLOR_INDIRECT = "color-indirect";

	// Node sizes.
	private static final int NODE_WIDTH_LITTLE = 40;
	private static final int NODE_WIDTH_STANDARD = 60;
	/**
	 * Integer division gives 60 + 60 / 3 = 80.
	 */
	private static final int NODE_WIDTH_BIG = NODE_WIDTH_STANDARD + (NODE_WIDTH_STANDARD / 3);

	// Variables.
	@FXML
	private AnchorPane graphContainerPane;

	@FXML
	private HBox buttonBarBox;

	@FXML
	private VBox graphToolsVBox;

	@FXML
	private ToggleButton autoLayoutButton;

	@FXML
	private ToggleButton shapeLayoutButton;

	@FXML
	private ToggleButton dragButton;

	private BooleanProperty forcesEnabledProperty;

	private BooleanProperty devicesInGraphProperty;

	private SmartRadialPlacementStrategy placementStrategy;

	private Graph<NavigationNode, NavigationConnection> navigationGraph = new DigraphEdgeList<NavigationNode, NavigationConnection>();

	private SmartGraphPanel<NavigationNode, NavigationConnection> navigationGraphView;

	/** The SmartGraph properties. */
	private SmartGraphProperties smartGraphProperties;

	/** The root navigation node. It is the client computer or the cloud node. */
	private NavigationNode rootNode;

	/** The list that contains all the connections between nodes */
	private List<NavigationConnection> connections = new ArrayList<>();

	/** Reference to an {@link IEventBroker} instance. */
	private IEventBroker eventBroker;

	/** Automatic layout enabled */
	private boolean autoLayout = false;

	/** Indicates if the device layout shows cloud devices. */
	private boolean layoutCloud = false;

	/** Old state indicator for dragging. */
	private boolean oldDragState = false;

	/** Indicates if the root node was added to the graph. */
	private boolean rootNodeAdded = false;

	/** The graph shape indicator. */
	private int displayShape = 0;

	/** The {@link NavigationNodeController} map accessible by different properties. */
	private Map<Vertex<NavigationNode>, NavigationNodeController> verticesMap = new HashMap<>();

	/** The discovery device selection filter. */
	private AppCapability filter;

	/** The device selection consumer. */
	private Consumer<DigiDevice> consumer;

	/** Lock used when adding new nodes to the graph. */
	private Object addLock = new Object();

	private Tooltip tooltipEnableAuto;
	private Tooltip tooltipDisableAuto;
	private Tooltip tooltipSwitchCircular;
	private Tooltip tooltipSwitchArc;
	private Tooltip tooltipEnableManual;
	private Tooltip tooltipDisableManual;

	/**
	 * Initializes the controller.
	 */
	@FXML
	public void initialize() {
		// The shape button is disabled while forces run or no device is shown. The drag button is
		// disabled while auto layout is selected or no device is shown.
		forcesEnabledProperty = new SimpleBooleanProperty(false);
		devicesInGraphProperty = new SimpleBooleanProperty(false);

		shapeLayoutButton.disableProperty()
				.bind(forcesEnabledProperty.or(devicesInGraphProperty.not()));
		autoLayoutButton.disableProperty().bind(devicesInGraphProperty.not());
		dragButton.disableProperty()
				.bind(devicesInGraphProperty.not().or(autoLayoutButton.selectedProperty()));

		// Install tooltips in buttons.
		tooltipEnableAuto = new Tooltip(XStudioAddon.getBundle().getString("tooltip.enable_auto_layout"));
		tooltipDisableAuto = new Tooltip(XStudioAddon.getBundle().getString("tooltip.disable_auto_layout"));
		tooltipSwitchCircular = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_circular_layout"));
		tooltipSwitchArc = new Tooltip(XStudioAddon.getBundle().getString("tooltip.switch_arc_layout"));
		tooltipEnableManual = new Tooltip(XStudioAddon.getBundle().getString("tooltip.enable_manual_positioning"));
		tooltipDisableManual = new Tooltip(XStudioAddon.getBundle().getString("tooltip.disable_manual_positioning"));
		Tooltip.install(autoLayoutButton, tooltipEnableAuto);
		Tooltip.install(shapeLayoutButton, tooltipSwitchCircular);
		Tooltip.install(dragButton, tooltipEnableManual);

		navigationGraph = new DigraphEdgeList<>();

		// Use SmartGraph properties deployed with the application.
		smartGraphProperties = new SmartGraphProperties(
				getClass().getResourceAsStream(FILE_SMART_GRAPH_PROPERTIES));

		// Construct placement strategy
		placementStrategy = new SmartRadialPlacementStrategy();

		// Construct a SmartGraphPanel with the basic stylesheet.
		URI stylesheetUri = null;
		try {
			// The URI stays null if the resource URL cannot be parsed.
			stylesheetUri = new URI(getClass().getResource(FILE_BASIC_STYLESHEET).toExternalForm());
		} catch (URISyntaxException e) {}
		navigationGraphView = new SmartGraphPanel<NavigationNode, NavigationConnection>(navigationGraph,
				smartGraphProperties, placementStrategy, stylesheetUri);

		// Dragging stays off until toggleDrag runs at the end of initialize.
		navigationGraphView.setAllowNodesDrag(false);

		navigationGraphView.automaticLayoutProperty().bind(forcesEnabledProperty);
		// Turning forces off re-places the nodes, so the fixed layout replaces wherever the force
		// layout left them.
		forcesEnabledProperty.addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				navigationGraphView.placeNodes();
			}
		});

		// Use a CSS file that uses SmartGraph's stylable-* families.
		navigationGraphView.getStylesheets().add(getClass().getResource(FILE_SMART_STYLESHEET).toExternalForm());

		// Position the navigationGraph 90px away from the top and 30px away from the other sides.
		AnchorPane.setTopAnchor(navigationGraphView, 90.0d);
		AnchorPane.setRightAnchor(navigationGraphView, 30.0d);
		AnchorPane.setBottomAnchor(navigationGraphView, 30.0d);
		AnchorPane.setLeftAnchor(navigationGraphView, 30.0d);
		graphContainerPane.getChildren().add(navigationGraphView);

		// Re-place the nodes when the navigationGraph size changes.
		navigationGraphView.widthProperty()
				.addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
						navigationGraphView.placeNodes(newValue.doubleValue(),
								navigationGraphView.heightProperty().doubleValue(), false));
		navigationGraphView.heightProperty()
				.addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
						navigationGraphView.placeNodes(navigationGraphView.widthProperty().doubleValue(),
								newValue.doubleValue(), false));

		navigationGraphView.init();

		buttonBarBox.setOnMouseEntered(new javafx.event.EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				FadeTransition ft = new FadeTransition(Duration.millis(200), buttonBarBox);
				ft.setToValue(1.0);
				ft.play();
			}
		});

		buttonBarBox.setOnMouseExited(new javafx.event.EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				FadeTransition ft = new FadeTransition(Duration.millis(200), buttonBarBox);
				ft.setToValue(0.8);
				ft.play();
			}
		});

		// The initial graph follows the selector that is active at startup.
		if (XStudioAddon.isCloudSelectorActive())
			setCloudLayout();
		else
			setLocalLayout();

		// Get Eclipse context and event broker.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		// Subscribe to 'discover local' and 'discover cloud' device devices layout event.
		eventBroker.subscribe("DISCOVER_LOCAL_DEVICES_LAYOUT", this);
		eventBroker.subscribe("DISCOVER_CLOUD_DEVICES_LAYOUT", this);

		// Subscribe to the local device added event.
		eventBroker.subscribe("LOCAL_DEVICE_ADDED", this);
		// Subscribe to the local device removed event.
		eventBroker.subscribe("LOCAL_DEVICE_REMOVED", this);
		// Subscribe to the tab device updated event.
		eventBroker.subscribe("TAB_DEVICE_UPDATED", this);

		// Subscribe to the cloud device added event.
		eventBroker.subscribe("CLOUD_DEVICE_ADDED", this);
		// Subscribe to the cloud device removed event.
		eventBroker.subscribe("CLOUD_DEVICE_REMOVED", this);

		eventBroker.subscribe("DEVICE_ENABLED", this);

		// Subscribe to the 'clear devices' event.
		eventBroker.subscribe("CLEAR_DEVICES", this);

		// Default disable automatic layout and enable drag.
		forcesEnabledProperty.set(false);
		// Selecting the button first and then calling toggleDrag applies drag to the view and sets
		// the matching tooltip.
		dragButton.setSelected(true);
		toggleDrag();
		buttonBarBox.toFront();
	}

	/**
	 * Returns the graph toolbar box.
	 *
	 * @return The graph toolbar box.
	 */
	public VBox getGraphToolbarBox() {
		return graphToolsVBox;
	}

	/**
	 * <p>Returns the vertex associated with the given navigation node.</p>
	 *
	 * @param node The node to search.
	 *
	 * @return The vertex for the given node, {@code null} if it is not contained within the {@code navigationGraph}.
	 */
	private Vertex<NavigationNode> getVertex(NavigationNode node) {
		// Vertices are matched by node id, not by equals.
		if (node == null)
			return null;

		// For optimal performance, verticesMap could be used,
		// but it is simpler to search the graph data structure.
		for (Vertex<NavigationNode> vertex : navigationGraph.vertices()) {
			if (node.getId().equals(vertex.element().getId()))
				return vertex;
		}
		// Target not found.
		return null;
	}

	/**
	 * <p>Returns the edge associated with the given connection.</p>
	 *
	 * @param connection The connection to search.
	 *
	 * @return The edge for the given connection, {@code null} if it is not contained within the {@code navigationGraph}.
	 */
	private Edge<NavigationConnection, NavigationNode> getEdge(NavigationConnection connection) {
		if (connection == null)
			return null;

		// Search the graph data structure.
		for (Edge<NavigationConnection, NavigationNode> edge : navigationGraph.edges()) {
			if (connection.equals(edge.element()))
				return edge;
		}
		// Target not found.
		return null;
	}

	/**
	 * @see EventHandler#handleEvent(Event)
	 */
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "DISCOVER_LOCAL_DEVICES_LAYOUT":
			// Adjust layout with local devices.
			if (!layoutCloud)
				return;
			setLocalLayout();
			break;
		case "DISCOVER_CLOUD_DEVICES_LAYOUT":
			// Adjust layout with cloud devices.
			if (layoutCloud)
				return;
			setCloudLayout();
			break;
		case "LOCAL_DEVICE_ADDED":
			// Avoid adding local devices when the devices layout is showing the cloud ones.
			if (layoutCloud) break;
			// Avoid more than 10 devices in the local devices layout.
			if (XStudioAddon.getLocalDevices().size() > 10) return;
			// Get device to add.
			DigiDevice device = (DigiDevice) event.getProperty("DEVICE");
			// Add node to graph.
			addNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
			break;
		case "DEVICE_ENABLED":
			// Avoid changing enable connection status devices when the devices layout is showing the cloud ones.
			if (layoutCloud
					|| !(event.getProperty("DEVICE_ENABLED") instanceof NavigationNode))
				return;
			// Triggers network analysis to check if there is a network data device that requires to be added to the graph.
			checkNetworkNode((NavigationNode) event.getProperty("DEVICE_ENABLED"));
			break;
		case "CLOUD_DEVICE_ADDED":
			// Avoid adding cloud devices when the devices layout is showing the local ones.
			if (!layoutCloud) break;
			// Avoid more than 10 devices in the cloud devices layout.
			if (XStudioAddon.getCloudDevices().size() > 10) return;
			// Get device to add.
			device = (DigiDevice) event.getProperty("DEVICE");
			// Add node to graph.
			addNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
			break;
		case "LOCAL_DEVICE_REMOVED":
			// Avoid removing local devices when the devices layout is showing the cloud ones.
			if (layoutCloud) break;
			// Get device to remove.
			device = (DigiDevice) event.getProperty("DEVICE");
			// Remove node from graph.
			removeNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
			break;
		case "TAB_DEVICE_UPDATED":
			// Get device to update.
			device = (DigiDevice) event.getProperty("DEVICE");
			// Check if it is a cloud device.
			if ((layoutCloud && !(device instanceof CloudXBeeModule))
					|| (!layoutCloud && (device instanceof CloudXBeeModule)))
				return;
			// Update node in graph.
			updateNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
			break;
		case "CLOUD_DEVICE_REMOVED":
			// Avoid removing cloud devices when the devices layout is showing the local ones.
			if (!layoutCloud) break;
			// Get device to remove.
			device = (DigiDevice) event.getProperty("DEVICE");
			// Remove node from graph.
			removeNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
			break;
		case "CLEAR_DEVICES":
			clearDevices();
			break;
		default:
			break;
		}
	}

	/**
	 * Adjust the devices layout showing the local ones.
	 */
	private void setLocalLayout() {
		// The flag is set before the rebuild, because event handlers use it to decide which
		// devices belong in the graph.
		layoutCloud = false;
		// Clear all nodes and connections.
		clearNodes();

		// Add local computer node.
		rootNode = new NavigationNode(NavigationNodeType.ROOT_COMPUTER);
		// The root is assigned before any peripheral is built, because each peripheral records it
		// as parent. Peripheral tasks then wait for this root to be added.
		addNode(rootNode);

		// Add all local devices existing on the application to the graph.
		for (DigiDevice device: XStudioAddon.getLocalDevices())
			addNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
	}

	/**
	 * Adjust the device layout showing the cloud ones.
	 */
	private void setCloudLayout() {
		layoutCloud = true;
		// Clear all nodes and connections.
		clearNodes();

		// Add cloud node.
		rootNode = new NavigationNode(NavigationNodeType.ROOT_CLOUD);
		addNode(rootNode);

		// Add all cloud devices existing on the application to the graph.
		for (DigiDevice device: XStudioAddon.getCloudDevices())
			addNode(new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device));
	}

	/**
	 * Removes all nodes and connections.
	 */
	private void clearNodes() {
		// Clear connections list.
		connections.clear();
		// Clear vertices map.
		verticesMap.clear();
		// Reset the root node added indicator.
		rootNodeAdded = false;
		// Clear devices added node.
		devicesInGraphProperty.set(false);

		// Remove all vertices.
		for (Vertex<NavigationNode> vertex : navigationGraph.vertices()) {
			navigationGraph.removeVertex(vertex);
		}
		// Remove all edges.
		for (Edge<NavigationConnection, NavigationNode> edge: navigationGraph.edges()) {
			navigationGraph.removeEdge(edge);
		}
		// Force graph update and wait.
		navigationGraphView.updateAndWait();
	}

	/**
	 * Removes all devices from the workspace and closes all the associated tabs.
	 */
	private void clearDevices() {
		Iterator<DigiDevice> iter = null;
		if (XStudioAddon.isCloudSelectorActive())
			iter = XStudioAddon.getCloudDevices().iterator();
		else
			iter = XStudioAddon.getLocalDevices().iterator();

		DigiDevice device = null;
		boolean remove = true;
		List<String> notRemoved = new ArrayList<>();
		while (iter.hasNext()) {
			remove = true;
			device = iter.next();
			// A device stays only when one of its tabs refuses to close. Its other closable tabs
			// are still posted for removal.
			if (device.inTabProperty().get()) {
				// Get associated tabs.
				List<WorkspaceController.AppTab> tabs = XStudioAddon.getWorkspaceManager().getOpenedTabsForDevice(device);
				for (WorkspaceController.AppTab tab: tabs) {
					if (tab.getTabContent().canClose())
						eventBroker.post("REMOVE_TAB", tab);
					else
						remove = false;
				}
			}
			if (remove) {
				// Get main device node and remove it from graph.
				NavigationNode deviceNode = new NavigationNode(NavigationNodeType.PERIPHERAL, rootNode, device);
				removeNode(deviceNode);
				// The device is also removed from the application's own device list, not just from
				// the graph.
				iter.remove();
			} else
				notRemoved.add(device.addressProperty().get());
		}

		// The dialog lists the addresses of the kept devices joined by ", ", for example "A, B".
		if (!notRemoved.isEmpty()) {
			// Inform when some tabs could not be closed.
			XStudioAddon.openInformation(
					XStudioAddon.getBundle().getString("device_browser.not_cleared_devices.title"),
					MessageFormat.format(
							XStudioAddon.getBundle().getString(
									"device_browser.not_cleared_devices.description"),
							String.join(", ", notRemoved)));
		}
	}

	/**
	 * Adds a node to the navigationGraph.
	 *
	 * @param navigationNode The node to add.
	 */
	private void addNode(NavigationNode navigationNode) {
		// Nodes are matched by id, so a second add for the same device refreshes the existing
		// vertex instead of duplicating it.
		if (getVertex(navigationNode) != null)
			// Update existing node instead.
			updateNode(navigationNode);
		else {

			// Add node connection.
			if (navigationNode.getNodeType() == NavigationNodeType.PERIPHERAL && rootNode != null) {
				NavigationConnection connection = new NavigationConnection(
						navigationNode.getParentNode() != null ? navigationNode.getParentNode() : rootNode,
								navigationNode,
								navigationNode.getDigiDevice() != null ? navigationNode.getDigiDevice().portProperty() : null);
				connections.add(connection);
			}

			Task<Void> task = new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					// Non-root nodes spin here, polling every 20 ms, until the root task has
					// finished, so every peripheral vertex is inserted after its parent exists.
					// The loop also waits while the placement strategy is still positioning nodes.
					while ((placementStrategy != null && placementStrategy.isPlacingInProgress())
							|| (!rootNodeAdded && !navigationNode.isRootNode())) {
						Thread.sleep(20);
					}

					// Add tasks run on separate threads, so the lock keeps each insert plus its
					// view refresh together. That way the vertex lookup below finds the node just
					// inserted.
					synchronized (addLock) {
						// Add node.
						Vertex<NavigationNode> vertex = navigationGraph.insertVertex(navigationNode,
								navigationNode.getParentNode());
						// Force update and wait.
						navigationGraphView.updateAndWait();

						SmartGraphVertexNode<NavigationNode> vNode =
								(SmartGraphVertexNode<NavigationNode>) navigationGraphView.getStylableVertex(navigationNode);
						if (vNode != null) {
							// Load node layout.
							AppLogger.logDebug(String.format("Load node layout for %s.", vertex.element().getId()),
									getClass());
							FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_NODE_LAYOUT));
							loader.setResources(XStudioAddon.getBundle());
							// Set node properties.
							Platform.runLater(() -> {
								StackPane nodeLayout = null;
								try {
									nodeLayout = (StackPane) loader.load();
									NavigationNodeController nodeController = (NavigationNodeController) loader.getController();
									nodeController.setNavigationNode(navigationNode);
									nodeController.setFilter(filter);
									// Configure node size.
									configureNodeSize(vNode, nodeController);
									// Fill the vertices map.
									verticesMap.put(vertex, nodeController);
									// Check that a node was added to the graph.
									if (!navigationNode.isRootNode()) devicesInGraphProperty.set(true);
									// Special listener to handle node selection/redirect on link.
									configureDestLink(navigationNode, nodeLayout);
								} catch (IOException e) {
									AppLogger.logError(e.getMessage(), e, getClass());
								}
								// Set the node from layout, should be done after layout loading.
								vNode.setNode(nodeLayout);
							});
						}
					}
					return null;
				}
			};
			task.setOnSucceeded((t) -> {
				// The flag is set on success and on failure alike. Otherwise every waiting
				// peripheral task would keep polling forever.
				if (navigationNode.isRootNode()) rootNodeAdded = true;
				// Edges are drawn only after the vertex exists, because drawConnection skips
				// connections whose endpoints are not yet in the graph.
				drawConnections(navigationNode);
				updateNetworkNode(navigationNode);
			});
			task.setOnFailed((t) -> {
				// Same reason as on success: waiting non-root tasks would never leave their
				// polling loop.
				if (navigationNode.isRootNode()) rootNodeAdded = true;
				task.getException().printStackTrace();
			});
			new Thread(task).start();
		}
	}

	/**
	 * Removes a node from the navigationGraph.
	 *
	 * @param node The node to remove.
	 */
	private void removeNode(NavigationNode node) {
		// Get vertices that are going to be removed. This can be a node or a node plus child nodes.
		List<Vertex<NavigationNode>> removedVertices = new ArrayList<>();
		// The node and all its descendants are gathered first by walking each vertex's parent
		// chain, so the graph is not changed while it is iterated. A peripheral therefore takes
		// its network leaf with it.
		for (Vertex<NavigationNode> vertex: navigationGraph.vertices()) {
			if (vertex.element().equals(node))
				removedVertices.add(vertex);
			else {
				NavigationNode pNode = vertex.element().getParentNode();
				while (pNode != null) {
					if (pNode.equals(node)) {
						removedVertices.add(vertex);
						break;
					}
					pNode = pNode.getParentNode();
				}
			}
		}

		for (Vertex<NavigationNode> vertex: removedVertices) {
			// Remove vertex from graph.
			navigationGraph.removeVertex(vertex);
			// Remove connections for the deleted node.
			removeConnections(vertex.element());
			// Remove vertex.
			verticesMap.remove(vertex);
			// Check that all nodes were removed.
			if (verticesMap.size() == 1) devicesInGraphProperty.set(false);
		}
		// Force update and wait.
		navigationGraphView.updateAndWait();
		// Force re-placing for the nodes.
		navigationGraphView.placeNodes();
	}

	/**
	 * <p>Updates the info of the greater node that matches {@code node} and it is contained
	 * in the graph. If it does not exist nothing is performed.</p>
	 *
	 * @param node Node to update.
	 */
	private void updateNode(NavigationNode node) {
		Vertex<NavigationNode> vertex = getVertex(node);
		if (vertex == null)
			return;
		vertex.element().updateNode(node);
	}

	/**
	 * Draws all connections for the given node that are filled in the connections list.
	 *
	 * @param node The node to draw connections.
	 */
	public void drawConnections(NavigationNode node) {

		NavigationNode source;
		NavigationNode dest;
		boolean drawConnection;

		for (NavigationConnection connection: connections) {
			source = connection.getSource();
			dest = connection.getDest();
			if (source == null || dest == null)
				continue;

			// Draw only a connection when this is really needed.
			drawConnection = true;
			// Check if connection is already drawn.
			for (Edge<NavigationConnection, NavigationNode> edge: navigationGraph.edges()) {
				NavigationConnection eConnection = edge.element();
				// Connections are treated as undirected here: A to B and B to A count as the same
				// drawn line.
				if ((source.equals(eConnection.getSource()) && dest.equals(eConnection.getDest()))
						|| (source.equals(eConnection.getDest()) && dest.equals(eConnection.getSource()))) {
					// The connection already exists.
					drawConnection = false;
					break;
				}
			}

			// Draw correct connections.
			if (drawConnection)
				drawConnection(connection);
		}
	}

	@FXML
	private void toggleAutoLayout() {
		// Enabling auto layout remembers the drag state and allows dragging. Disabling restores
		// the remembered state on the button and on the view.
		if (autoLayout == false) {
			oldDragState = dragButton.isSelected();
			navigationGraphView.setAllowNodesDrag(true);
		} else {
			dragButton.setSelected(oldDragState);
			navigationGraphView.setAllowNodesDrag(oldDragState);
		}
		autoLayout = !autoLayout;

		forcesEnabledProperty.set(autoLayout);
		Tooltip.install(autoLayoutButton, autoLayoutButton.isSelected() ? tooltipDisableAuto : tooltipEnableAuto);
	}

	@FXML
	private void toggleShapeLayout() {
		// The shape alternates between 0 and 1.
		displayShape = displayShape == 0 ? 1 : 0;
		placementStrategy.setDisplayShape(displayShape);
		navigationGraphView.placeNodes();
		// Update tooltip.
		Tooltip.install(shapeLayoutButton, shapeLayoutButton.isSelected() ? tooltipSwitchArc : tooltipSwitchCircular);
	}

	@FXML
	private void toggleDrag() {
		navigationGraphView.setAllowNodesDrag(dragButton.isSelected());
		// Update tooltip.
		Tooltip.install(dragButton, dragButton.isSelected() ? tooltipDisableManual : tooltipEnableManual);
	}

	/**
	 * Draws the connection between two nodes in the canvas.
	 *
	 * @param connection The connection to draw.
	 */
	private void drawConnection(NavigationConnection connection) {
		// This runs on its own thread because it is called from the task's success handler on the
		// FX thread, and updateAndWait blocks its caller.
		new Thread() {
			@Override
			public void run() {
				// Retrieve graph vertices matching nodes of the connection.
				Vertex<NavigationNode> source = getVertex(connection.getSource());
				Vertex<NavigationNode> dest = getVertex(connection.getDest());

				// Nothing is drawn until both endpoints are vertices, and a connection already
				// present as an edge is not inserted twice.
				if (source == null || dest == null || getEdge(connection) != null)
					// There are no vertices that match the given connection.
					// Or there is already a connection between the two vertices that match the given connection.
					return;

				try {
					navigationGraph.insertEdge(source, dest, connection);
					navigationGraphView.updateAndWait();
					// The edge label then follows every later change of the connection info.
					connection.connectionInfoProperty().addListener((observable, oldValue, newValue) -> {
						SmartGraphEdgeLine<NavigationNode, NavigationConnection> stylableLine =
								(SmartGraphEdgeLine<NavigationNode, NavigationConnection>) navigationGraphView.getStylableEdge(connection);
						if (stylableLine != null) {
							SmartLabel attachedLabel = stylableLine.getAttachedLabel();
							if (attachedLabel != null)
								attachedLabel.setText((String) newValue);
						}
					});
				} catch (InvalidEdgeException e) {}

				// The line's style classes are changed on the JavaFX thread that applies them.
				Platform.runLater(() -> updateLineProperties(connection));
			}
		}.start();
	}

	/**
	 * Updates the line between two nodes in the canvas.
	 *
	 * @param connection The connection that represents the line.
	 */
	private void updateLineProperties(NavigationConnection connection) {

		if (connection == null)
			return;

		NavigationNode source = connection.getSource();

		// Check if such a line exists.
		SmartStylableNode stylableLine = navigationGraphView.getStylableEdge(connection);
		if (stylableLine == null)
			return;

		// Connections starting at the computer root node are direct; the rest are indirect.
		boolean hasDirect = source.getNodeType() == NavigationNodeType.ROOT_COMPUTER;
		String colorStyle = hasDirect ? STYLE_CLASS_COLOR_DEFAULT : STYLE_CLASS_COLOR_INDIRECT;

		// Apply styles.
		updateNodeColorQuality(stylableLine, colorStyle);
		if (hasDirect) {
			stylableLine.removeStyleClass(STYLE_CLASS_INDIRECT);
			stylableLine.addStyleClass(STYLE_CLASS_DIRECT);
		} else {
			stylableLine.removeStyleClass(STYLE_CLASS_DIRECT);
			stylableLine.addStyleClass(STYLE_CLASS_INDIRECT);
		}

		// Update arrow state.
		updateArrow(navigationGraphView.getStylableDestinationArrow(connection), true, colorStyle, connection);
	}

	/**
	 * Updates the state of the arrow in a navigationGraph line.
	 *
	 * @param arrow        The arrow to update.
	 * @param visible      Visible indicator. If {@code true} the arrow will be visible,
	 *                     not visible otherwise.
	 * @param qualityStyle The style class that defines the color quality.
	 * @param link         The connection that represents the line.
	 */
	private void updateArrow(SmartStylableNode arrow, boolean visible, String qualityStyle, NavigationConnection link) {
		if (arrow == null)
			return;

		if (visible) {
			arrow.removeStyleClass(STYLE_CLASS_HIDDEN);
			arrow.addStyleClass(STYLE_CLASS_VISIBLE);
		} else {
			if (!visible) {
				arrow.removeStyleClass(STYLE_CLASS_VISIBLE);
				arrow.addStyleClass(STYLE_CLASS_HIDDEN);
			}
		}
		// Apply style.
		updateNodeColorQuality(arrow, qualityStyle);
	}

	/**
	 * Updates the style class that defines the color quality for the given node.
	 *
	 * @param node         The node to update.
	 * @param qualityStyle The style class that defines the color quality.
	 */
	private void updateNodeColorQuality(SmartStylableNode node, String qualityStyle) {
		// Exactly one colour class is left on the node: the requested one. The other one is
		// removed.
		if (!qualityStyle.equals(STYLE_CLASS_COLOR_DEFAULT))
			node.removeStyleClass(STYLE_CLASS_COLOR_DEFAULT);
		if (!qualityStyle.equals(STYLE_CLASS_COLOR_INDIRECT))
			node.removeStyleClass(STYLE_CLASS_COLOR_INDIRECT);
		node.addStyleClass(qualityStyle);
	}

	/**
	 * <p>The network data node is represented with a leaf node, so a new node should
	 * be added as leaf when the node data is not empty. It is removed when the
	 * network data is empty.</p>
	 *
	 * @param node The node to check.
	 */
	private void updateNetworkNode(NavigationNode node) {
		// Network nodes are skipped, so adding a network leaf, whose success handler calls back
		// here, never creates a leaf of a leaf.
		if (node == null || node.getNodeType() != NavigationNodeType.PERIPHERAL)
			return;

		if (node.getDigiDevice() != null) {
			// Check if there is a node with network for the first time.
			checkNetworkNode(node);
			// Set listener to check for changes in the network.
			ChangeListener<String> networkListener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Check that the node for which listener was created is still in graph.
					if (getVertex(node) == null)
						node.getDigiDevice().networkProperty().removeListener(this);
					else // Node still exist.
						checkNetworkNode(node);
				}
			};
			node.getDigiDevice().networkProperty().addListener(networkListener);
		}
	}

	/**
	 * <p>Verifies data node to determine if it should be added or removed.</p>
	 *
	 * @param node The node to check.
	 *
	 * @see #updateNetworkNode(NavigationNode)
	 */
	private void checkNetworkNode(NavigationNode node) {
		if (node == null || node.getDigiDevice() == null)
			return;

		String network = node.getDigiDevice().networkProperty().get();
		// The candidate leaf has the peripheral as parent. Its presence is tested by equals
		// against the existing vertices.
		NavigationNode netNode = new NavigationNode(NavigationNodeType.NETWORK, node, node.getDigiDevice());
		boolean exists = false;
		for (Vertex<NavigationNode> vertex: navigationGraph.vertices()) {
			if (netNode.equals(vertex.element())) {
				exists = true;
				break;
			}
		}

		// If there is a network node in graph and network data is empty
		// then the node should be removed.
		if (exists && (network == null || network.isEmpty())) {
			removeNode(netNode);
		} else if (!exists && network != null && !network.isEmpty() && node.enabledProperty().get()) {
			// If the peripheral node exists in graph add the network node as leaf.
			for (Vertex<NavigationNode> vertex: navigationGraph.vertices()) {
				if (!node.equals(vertex.element()))
					continue;

				// Add connection.
				connections.add(new NavigationConnection(node, netNode));
				// Add the data node.
				addNode(netNode);
				break;
			}
		}
	}

	/**
	 * Removes all connections where the given node is present.
	 *
	 * @param nodeToRemove The node to remove its connections.
	 */
	public void removeConnections(NavigationNode nodeToRemove) {
		List<NavigationConnection> connectionsToRemove = new ArrayList<>();
		NavigationNode source;
		NavigationNode dest;

		for (NavigationConnection connection: connections) {
			source = connection.getSource();
			dest = connection.getDest();
			if (source != null && dest != null && (source.equals(nodeToRemove) || dest.equals(nodeToRemove)))
				connectionsToRemove.add(connection);
		}
		// Remove Connections.
		for (NavigationConnection connection: connectionsToRemove) {
			// Remove connection from graph.
			for (Edge<NavigationConnection, NavigationNode> edge: navigationGraph.edges()) {
				// Every edge whose connection is being removed goes in the first pass. The later
				// passes find nothing more to remove.
				if (connectionsToRemove.contains(edge.element())) {
					navigationGraph.removeEdge(edge);
				}
			}
			// Remove connection.
			connections.remove(connection);
		}
	}

	/**
	 * Sets the device selection type.
	 *
	 * @param filter   The filter to use to select the devices.
	 * @param consumer The function to execute when the user selects a device.
	 */
	public void setSelectionType(AppCapability filter, Consumer<DigiDevice> consumer) {
		this.filter = filter;
		this.consumer = consumer;
		NavigationNodeController nodeController;
		// Only nodes whose layout has already loaded are updated here. The rest pick up the filter
		// when their controller is created.
		for (Vertex<NavigationNode> vertex: navigationGraph.vertices()) {
			nodeController = verticesMap.get(vertex);
			if (nodeController == null)
				continue;
			nodeController.setFilter(filter);
		}
	}

	/**
	 * Adds a listener to the link of a node layout to manage the corresponding selection.
	 *
	 * @param node       The node to create the link on.
	 * @param nodeLayout The node layout.
	 */
	private void configureDestLink(NavigationNode node, Node nodeLayout) {
		// Clicks are handled on release so drags can be excluded. Releases on a Circle, moved
		// presses, the later clicks of a double click (the first one opened the page already),
		// non-primary buttons and nodes being dragged are all ignored.
		nodeLayout.addEventFilter(MouseEvent.MOUSE_RELEASED, (event) -> {
			if (event.getTarget() instanceof Circle)
				return;

			if (!event.isStillSincePress() || event.getClickCount() > 1)
				return;

			Vertex<NavigationNode> vertex = getVertex(node);
			if (event.getButton() == MouseButton.PRIMARY) {
				if (vertex != null && verticesMap.get(vertex) != null && verticesMap.get(vertex).isDragging())
					return;
			} else
				return;

			// A disabled node opens nothing. An error is shown only when the device type or its
			// firmware is unsupported, and the device type check takes precedence.
			if (!node.isEnabled()) {
				if (node.getDigiDevice() != null) {
					boolean deviceSupported = node.getDigiDevice().deviceSupportedProperty().get();
					boolean fwSupported = node.getDigiDevice().fwSupportedProperty().get();
					if (!deviceSupported || !fwSupported) {
						String title = "";
						String description = "";
						if (!deviceSupported) {
							// Device type is not supported.
							title = XStudioAddon.getBundle().getString("discovery.device_unsupported");

							// An empty hardware value on a cloud module is reported with the cloud
							// device type. Otherwise the hardware value is shown, or "unknown"
							// when it is empty.
							boolean validHW = !node.getDigiDevice().hwProperty().get().isEmpty();
							if (!validHW && node.getDigiDevice() instanceof CloudXBeeModule) {
								// Device received from DRM is not supported.
								description = MessageFormat.format(
										XStudioAddon.getBundle().getString(
												"discovery.device_unsupported.details_drm_type"),
										((CloudXBeeModule) node.getDigiDevice()).getCloudDevice().getType());
							} else
								// Device has unsupported hardware version.
								description = MessageFormat.format(
										XStudioAddon.getBundle().getString(
												"discovery.device_unsupported.details"),
										validHW ? node.getDigiDevice().hwProperty().get():
											XStudioAddon.getBundle().getString("general.unknown"));
						} else {
							// Current firmware is not supported.
							title = XStudioAddon.getBundle().getString("discovery.device_fw_unsupported");
							description = MessageFormat.format(
									XStudioAddon.getBundle().getString(
											"discovery.device_fw_unsupported.details"),
											node.getDigiDevice().fwProperty().get());
						}
						XStudioAddon.openError(title, description);
					}
				}
				// Device node not enabled. Do nothing.
				return;
			}

			switch (node.getNodeType()) {
			case PERIPHERAL:
				if (node.getDigiDevice() == null)
					return;

				// Execute consumer for device selection with the given filter if available.
				if (filter != null && consumer != null) {
					if (node.isAppCapable(filter))
						consumer.accept(node.getDigiDevice());
					break;
				}

				if (node.getDigiDevice() instanceof AbstractXBeeModule) {
					// For a cloud device that also has a local instance, the user picks local or
					// cloud. The question is asked only when no tab is open or the open tab is on
					// the local module.
					if (node.getDigiDevice().isCloud()) {
						LocalXBeeModule xbee = XStudioAddon.getXBeesManager().getLocalInstance(node.getDigiDevice());
						if (xbee != null) {
							WorkspaceController.AppTab tab = XStudioAddon.getWorkspaceManager().getDeviceTab(xbee);
							if (tab == null || tab.getLocalDevice() instanceof LocalXBeeModule) {
								Boolean type = XStudioAddon.openQuestion(
										XStudioAddon.getBundle().getString("connection.selector.title"),
										XStudioAddon.getBundle().getString("connection.selector.local.message"),
										null,
										Alert.AlertType.CONFIRMATION,
										XStudioAddon.getBundle().getString("connection.selector.button.local"),
										XStudioAddon.getBundle().getString("connection.selector.button.cloud"));
								// null means the dialog was cancelled, true means local, and false
								// means cloud. Cloud first closes the existing local tab.
								if (type == null) // Cancelled.
									return;
								if (type) { // Open local.
									WorkspaceManager.openDeviceTab(xbee, AppCapability.DASHBOARD);
									return;
								} else if (tab != null && !closeDeviceTab(tab))
									return;
							}
						}
						WorkspaceManager.openDeviceTab(node.getDigiDevice(), AppCapability.DASHBOARD);
					} else {
						WorkspaceController.AppTab tab = XStudioAddon.getWorkspaceManager().getDeviceTab(node.getDigiDevice());
						// An open tab over a remote or cloud connection makes the user choose. The
						// local choice closes that tab first, and the other choice reopens the
						// tab's own device.
						if (tab != null && (tab.getLocalDevice() instanceof RemoteXBeeModule
								|| tab.getLocalDevice() instanceof CloudXBeeModule)) {
							Boolean type = XStudioAddon.openQuestion(
									XStudioAddon.getBundle().getString("connection.selector.title"),
									XStudioAddon.getBundle().getString(
											tab.getLocalDevice() instanceof RemoteXBeeModule ? "connection.selector.remote.message":
												"connection.selector.cloud.message"),
									null,
									Alert.AlertType.CONFIRMATION,
									XStudioAddon.getBundle().getString("connection.selector.button.local"),
									XStudioAddon.getBundle().getString(
											tab.getLocalDevice() instanceof RemoteXBeeModule ? "connection.selector.button.remote":
												"connection.selector.button.cloud"));
							if (type == null)
								return;
							if (type) {
								if (!closeDeviceTab(tab))
									return;
							} else if (!type) {
								// Open remote or cloud.
								WorkspaceManager.openDeviceTab(tab.getLocalDevice(), AppCapability.DASHBOARD);
								return;
							}
						}
						WorkspaceManager.openDeviceTab(node.getDigiDevice(), AppCapability.DASHBOARD);
					}
				} else
					WorkspaceManager.openDeviceTab(node.getDigiDevice(), AppCapability.DASHBOARD);
				break;
			case NETWORK:
				if (node.getDigiDevice() == null)
					return;
				// Execute consumer for device selection with the given filter if available.
				if (filter != null && consumer != null) {
					if (node.isAppCapable(filter))
						consumer.accept(node.getDigiDevice());
					break;
				}
				WorkspaceManager.openDeviceTab(node.getDigiDevice(), AppCapability.NETWORK_TOPOLOGY);
				break;
			default:
				break;
			}
		});
	}

	/**
	 * Configures the node size in accordance to the type of node.
	 *
	 * @param vNode          The position node to be resized.
	 * @param nodeController The {@link NavigationNodeController} associated to the position node.
	 */
	private void configureNodeSize(SmartGraphVertexNode<NavigationNode> vNode, NavigationNodeController nodeController) {
		NavigationNode navigationNode = nodeController.getNavigationNode();
		// Node and data cases.
		boolean rootNode = this.rootNode.equals(navigationNode);
		switch (navigationNode.getNodeType()) {
		case ROOT_COMPUTER:
		case ROOT_CLOUD:
			nodeController.setSize(rootNode ? NODE_WIDTH_BIG: NODE_WIDTH_STANDARD,
					rootNode ? NODE_WIDTH_BIG: NODE_WIDTH_STANDARD);
			vNode.setSize(rootNode ? NODE_WIDTH_BIG: NODE_WIDTH_STANDARD,
					rootNode ? NODE_WIDTH_BIG: NODE_WIDTH_STANDARD);
			break;
		case NETWORK:
			nodeController.setSize(NODE_WIDTH_LITTLE, NODE_WIDTH_LITTLE);
			vNode.setSize(NODE_WIDTH_LITTLE, NODE_WIDTH_LITTLE);
			break;
		default:
			nodeController.setSize(NODE_WIDTH_STANDARD, NODE_WIDTH_STANDARD);
			vNode.setSize(NODE_WIDTH_STANDARD, NODE_WIDTH_STANDARD);
			break;
		}
	}

	/**
	 * Closes the given device tab.
	 *
	 * @param tab The device tab.
	 *
	 * @return {@code true} if the device tab was closed successfully, {@code false} otherwise.
	 */
	private boolean closeDeviceTab(WorkspaceController.AppTab tab) {
		// A missing tab counts as already closed.
		if (tab == null)
			return true;
		if (tab.getTabContent().canClose()) {
			// send delivers synchronously, so the tab is gone before the caller opens a
			// replacement tab.
			eventBroker.send("REMOVE_TAB", tab);
			return true;
		}
		XStudioAddon.openError(
				XStudioAddon.getBundle().getString("connection.selector.error.cannot_close.title"),
				XStudioAddon.getBundle().getString("connection.selector.error.cannot_close.message"));
		return false;
	}
}
