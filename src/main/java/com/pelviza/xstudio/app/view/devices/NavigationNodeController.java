/*
 * Controls one node of the device navigation view: the FXML loader injects the nodes and calls
 * initialize(), which sets up bindings, resize listeners and mouse handlers, and setNavigationNode
 * then binds the controller's own properties to the model node. Changes to the node's action map
 * become ActionCircle instances through setActions; calculateActionsPos lays them out, and
 * displayActions animates them on hover. displayDeviceInfo grows the labels box to the size of an
 * off-screen measuring Text. setFilter and the node's enabled state feed enableBinding, which dims
 * the node. The mouse handlers read navigationNode, so setNavigationNode has to run before the
 * pointer can reach the node.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.NavigationNode;
import com.pelviza.xstudio.app.models.NavigationNodeType;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;

public class NavigationNodeController {

	/**
	 * Radius of a normal action circle; ACTION_RADIUS_BIG is used instead for LAYOUT_CLOUD and
	 * LAYOUT_COMPUTER, so those circles are 44 px wide instead of 30.
	 */
	private static final int ACTION_RADIUS = 15;
	private static final int ACTION_RADIUS_BIG = 22;
	
	/**
	 * Subtracted from each circle's start position, and added five times (10 px) to the orbit
	 * radius in initialize().
	 */
	private static final int POS_CORRECTION_DELTA = 2;

	/**
	 * Style classes toggled at runtime on the connection circle, the root and the labels box.
	 */
	private static final String STYLE_CONNECTED = "connected";
	private static final String STYLE_DISCONNECTED = "disconnected";
	private static final String STYLE_DISABLED = "nav-node-disabled";
	private static final String STYLE_TEXT_PANE_MAP = "text-pane-map";
	
	// UI root.
	@FXML
	private StackPane root;

	@FXML
	private StackPane imagesPane;
	@FXML
	private ImageView imageView;
	@FXML
	private ImageView encryptionImageView;
	@FXML
	private Label nameLabel;
	@FXML
	private Label addressLabel;
	@FXML
	private Label unsupportedLabel;
	@FXML
	private Label productLabel;
	@FXML
	private Label fwHwLabel;
	@FXML
	private Label protocolLabel;
	@FXML
	private Pane actionsPane;
	@FXML
	private Pane textPane;
	@FXML
	private VBox labelsBox;
	@FXML
	private Circle actionsBackCircle;
	@FXML
	private Circle protocolCircle;
	@FXML
	private Circle connectionCircle;
	@FXML
	private ProgressIndicator loadingIndicator;
	
	// Model.
	private NavigationNode navigationNode;
	/**
	 * Stays null until the first setActions call; calculateActionsPos and displayActions treat
	 * null as having no actions.
	 */
	private List<ActionCircle> actions;
	/**
	 * Last state requested from displayActions, so a repeated show or hide does not restart the
	 * animations.
	 */
	private boolean actionsDisplayed = false;

	/**
	 * Set when a drag starts and cleared on mouse release; while it is set, the enter and exit
	 * handlers neither show nor hide anything.
	 */
	private boolean isDragging = false;

	private StringProperty nameProperty = new SimpleStringProperty("");
	private StringProperty addressProperty = new SimpleStringProperty("");
	private StringProperty productProperty = new SimpleStringProperty("");
	private StringProperty fwHwProperty = new SimpleStringProperty("");
	private ObjectProperty<Image> iconProperty = new SimpleObjectProperty<Image>(null);

	// action is the key, enabled is the value
	private MapProperty<DeviceAction,Boolean> actionsProperty = new SimpleMapProperty<>();

	/**
	 * Bound only for PERIPHERAL nodes, so other nodes keep null and show no protocol badge.
	 */
	private ObjectProperty<XBeeProtocol> protocolProperty = new SimpleObjectProperty<>(null);

	/**
	 * The starting value of 25 is replaced by the binding in initialize(); it is the distance from
	 * the centre at which action circles finish and the radius the back circle grows to.
	 */
	private IntegerProperty actionsRadiusProperty = new SimpleIntegerProperty(25);

	/**
	 * Set by processFilter; false dims the node and disables its text pane.
	 */
	private BooleanProperty filteredProperty = new SimpleBooleanProperty(true);
	private BooleanProperty connectedProperty = new SimpleBooleanProperty(true);
	
	/**
	 * Shows the product and firmware/hardware labels; it becomes true only when the expand
	 * animation finishes.
	 */
	private BooleanProperty deviceInfoExpandedProperty = new SimpleBooleanProperty(false);
	private BooleanProperty hasProductProperty = new SimpleBooleanProperty(false);
	private BooleanProperty networkEncryptedProperty = new SimpleBooleanProperty();
	/**
	 * Evaluates to opacity 1.0 when enabled and passing the filter, otherwise 0.5; it is shared by
	 * several child nodes.
	 */
	private DoubleBinding enableBinding;
	/**
	 * Set only for peripherals that have a device; while it is null, displayDeviceInfo does
	 * nothing.
	 */
	private ReadOnlyObjectProperty<Bounds> deviceInfoBoundsProperty;

	/**
	 * null means no filter is applied, which is what isFiltering() reports.
	 */
	private AppCapability filter;

	private IEventBroker eventBroker;
	/**
	 * Latest state requested from displayDeviceInfo, checked when a timeline finishes so that an
	 * expand overtaken by a collapse leaves the labels hidden.
	 */
	private boolean deviceInfoExpanding;
	
	public NavigationNodeController() {
		
	}
	
	/**
	 * Initializes the FXML objects and prepares all non-bindable aspects of the controlling.
	 */
	@FXML
	public void initialize() {
		// Orbit radius is half the preferred width plus 15 plus 10; for example, a prefWidth of 80
		// gives 40 + 15 + 10 = 65.
		actionsRadiusProperty.bind(root.prefWidthProperty().divide(2).add(ACTION_RADIUS).add(POS_CORRECTION_DELTA * 5));

		// The image follows the root's max size, which setSize sets together with the preferred
		// size.
		imageView.fitWidthProperty().bind(root.maxWidthProperty());
		imageView.fitHeightProperty().bind(root.maxHeightProperty());

		actionsPane.prefWidthProperty().bind(root.prefWidthProperty());
		actionsPane.prefHeightProperty().bind(root.prefHeightProperty());

		// Any resize of the actions pane recomputes every circle's start and end positions.
		actionsPane.widthProperty().addListener((ChangeListener<Number>) (o, oldVal, newVal) -> calculateActionsPos());
		actionsPane.heightProperty().addListener((ChangeListener<Number>) (o, oldVal, newVal) -> calculateActionsPos());
		// Binding managed as well as visible keeps an empty label from reserving space in the
		// VBox.
		nameLabel.visibleProperty().bind(nameProperty.isEmpty().not());
		nameLabel.managedProperty().bind(nameProperty.isEmpty().not());
		addressLabel.visibleProperty().bind(addressProperty.isEmpty().not());
		addressLabel.managedProperty().bind(addressProperty.isEmpty().not());
		// The product label needs the info to be expanded and a product to be known; the firmware
		// label needs only the expansion.
		productLabel.visibleProperty().bind(deviceInfoExpandedProperty.and(hasProductProperty));
		productLabel.managedProperty().bind(deviceInfoExpandedProperty.and(hasProductProperty));
		fwHwLabel.visibleProperty().bind(deviceInfoExpandedProperty);
		fwHwLabel.managedProperty().bind(deviceInfoExpandedProperty);
		// Centres the labels under the root and places them 3 px below it; for example, a root 80
		// wide with a box 120 wide gives translateX = -20.
		labelsBox.translateXProperty().bind(root.widthProperty().subtract(labelsBox.widthProperty()).divide(2));
		labelsBox.translateYProperty().bind(root.heightProperty().add(3));
		
		nameLabel.textProperty().bind(nameProperty);
		addressLabel.textProperty().bind(addressProperty);
		productLabel.textProperty().bind(productProperty);
		fwHwLabel.textProperty().bind(fwHwProperty);

		imageView.imageProperty().bind(iconProperty);

		// Turns the map into a list of the actions whose value is true, then hands it to
		// setActions on the FX thread via runLater.
		actionsProperty.addListener((o, oldVal, newVal) -> {
			if (newVal == null)
				return;
			List<DeviceAction> list = new ArrayList<>();
			for (Map.Entry<DeviceAction, Boolean> entry:actionsProperty.get().entrySet()) {
				if (entry.getValue() && !list.contains(entry.getKey())) {
					list.add(entry.getKey());
				}
			}

			Platform.runLater(() -> {
				setActions(list);
			});
		});

		// Dragging the node sets the flag so the hover effects stay frozen until release.
		root.setOnDragDetected((event) -> {
			isDragging = true;
		});
		
		// While a filter is active, only the root node reacts to hover; actions need an enabled
		// node, but device info expands either way.
		root.setOnMouseEntered((event) -> {
			if (!isDragging && (!isFiltering() || navigationNode.isRootNode())) {
				if (navigationNode.isEnabled()) {
					displayActions(true);
				}
				displayDeviceInfo(true);
			}
		});
		
		root.setOnMouseExited((event) -> {
			if (!isDragging) {
				displayActions(false);
				displayDeviceInfo(false);
			}
		});
		
		// After a drag that ends outside the node, the exit event was ignored, so the actions and
		// info are closed here instead.
		root.setOnMouseReleased((event) -> {
			if (!root.hoverProperty().get()) {
				displayActions(false);
				displayDeviceInfo(false);
			}
			isDragging = false;
		});

		// && binds tighter than ||, so the circle shows for any non-GENERIC protocol, or for an
		// encrypted network whatever its protocol.
		protocolCircle.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> protocolProperty.get() != null && protocolProperty.get() != XBeeProtocol.GENERIC || networkEncryptedProperty.get(),
				protocolProperty, networkEncryptedProperty));

		protocolLabel.visibleProperty().bind(protocolProperty.isNotNull());

		// GENERIC and null both produce empty text, so only specific protocols show a short name.
		protocolLabel.textProperty().bind(Bindings.createStringBinding(
				() -> protocolProperty.get() != null
						&& protocolProperty.get() != XBeeProtocol.GENERIC ? protocolProperty.get().getShortName()
								: "",
				protocolProperty));

		encryptionImageView.visibleProperty().bind(networkEncryptedProperty);

		// Fixed offsets place the protocol badge and the encryption icon at the same spot (18,
		// 12), with the connection circle on the opposite side at (-18, 8).
		protocolCircle.setTranslateX(18);
		protocolCircle.setTranslateY(12);

		protocolLabel.setTranslateX(17.5);
		protocolLabel.setTranslateY(11);

		encryptionImageView.setTranslateX(18);
		encryptionImageView.setTranslateY(12);

		connectionCircle.setTranslateX(-18);
		connectionCircle.setTranslateY(8);

		// The broker is used only by clicks on the layout actions to post the view toggle.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
	}

	/**
	 * Binds the display properties to the node, selects the badges by node type and device class,
	 * and adds listeners that keep styles and actions in sync; each call adds further listeners to
	 * the node.
	 */
	public void setNavigationNode(NavigationNode navigationNode) {
		this.navigationNode = navigationNode;
		
		iconProperty.bind(navigationNode.iconProperty());
		
		nameProperty.bind(navigationNode.nameProperty());
		addressProperty.bind(navigationNode.addressProperty());
		
		// Only peripherals with a device get product and firmware info, the measuring text and so
		// the expandable info.
		if (navigationNode.getDigiDevice() != null
				&& navigationNode.getNodeType() == NavigationNodeType.PERIPHERAL) {
			// Whether a product exists is sampled once here; the product binding below is created
			// only if one was present at this moment.
			hasProductProperty.set(navigationNode.getDigiDevice().productProperty().get() != null);

			if (hasProductProperty.get())
				productProperty.bind(Bindings.createStringBinding(() -> (navigationNode.getDigiDevice().productProperty().get() != null
								? navigationNode.getDigiDevice().productProperty().get().getName() : ""),
						navigationNode.getDigiDevice().productProperty()));

			// A blank hardware value shows as "?"; the pattern comes from the bundle key and
			// receives the hardware value, then the firmware value.
			fwHwProperty.bind(Bindings.createStringBinding(() -> MessageFormat.format(
									XStudioAddon.getBundle().getString("devices.hw_fw"),
									StringUtils.isBlank(navigationNode.getDigiDevice().hwProperty().get()) ?
											"?" : navigationNode.getDigiDevice().hwProperty().get(),
									navigationNode.getDigiDevice().fwProperty().get()),
							navigationNode.getDigiDevice().fwProperty(), navigationNode.getDigiDevice().hwProperty()));
			
			// Off-screen text used only to measure the size of the expanded device info.
			Text text = new Text();
			// Produces the same text as the two labels, one line per label, so its bounds give the
			// size that the labels box expands to.
			text.textProperty().bind(Bindings.createStringBinding(() ->
				(hasProductProperty.get() ? productProperty.get() + "\n" : "")
					+ fwHwProperty.get(), productProperty, fwHwProperty));
			deviceInfoBoundsProperty = text.boundsInLocalProperty();
		}
		
		// The label appears when either the device or its firmware is unsupported; its text is
		// picked only here, with the device message taking precedence over the firmware one.
		unsupportedLabel.visibleProperty().bind(navigationNode.deviceSupportedProperty().not().or(navigationNode.fwSupportedProperty().not()));
		unsupportedLabel.managedProperty().bind(unsupportedLabel.visibleProperty());
		if (!navigationNode.deviceSupportedProperty().get()) {
			unsupportedLabel.setText(XStudioAddon.getBundle().getString("discovery.device_unsupported"));
		} else if (!navigationNode.fwSupportedProperty().get()) {
			unsupportedLabel.setText(XStudioAddon.getBundle().getString("discovery.device_fw_unsupported"));
		}
		
		// This listener and the controller's own actionsProperty listener can both call setActions
		// for one change; setActions skips actions it already holds.
		if (navigationNode.actionsProperty() != null) {
			navigationNode.actionsProperty().addListener((o, oldVal, newVal) -> {
				if (newVal == null)
					return;
				List<DeviceAction> list = new ArrayList<>();
				for (Map.Entry<DeviceAction, Boolean> entry:navigationNode.actionsProperty().get().entrySet()) {
					if (entry.getValue()) {
						list.add(entry.getKey());
					}
				}
				Platform.runLater(() -> {
					setActions(list);
				});
			});
		}
		// The binding replaces the controller's map, which fires the listener installed in
		// initialize().
		actionsProperty.bind(navigationNode.actionsProperty());

		// Peripherals show their XBee protocol; networks whose device is an XBeeModule show the
		// encryption state instead.
		if (navigationNode.getNodeType() == NavigationNodeType.PERIPHERAL) {
			protocolProperty.bind(navigationNode.xbeeProtocolProperty());
		} else if (navigationNode.getNodeType() == NavigationNodeType.NETWORK
				&& navigationNode.getDigiDevice() instanceof XBeeModule) {
			networkEncryptedProperty.bind(((XBeeModule) navigationNode.getDigiDevice()).encryptionEnabledProperty());
		}

		// Sets the root cursor as a side effect of each evaluation; connectedProperty is a
		// dependency even though it does not change the result, so a connection change also forces
		// a re-evaluation.
		enableBinding = Bindings.createDoubleBinding(() -> {
			boolean enable = navigationNode.enabledProperty().get() && filteredProperty.get();
			root.setCursor(enable ? Cursor.HAND : Cursor.DEFAULT);
			return enable ? 1.0 : 0.5;
		}, navigationNode.enabledProperty(), filteredProperty, connectedProperty);

		imageView.opacityProperty().bind(enableBinding);
		protocolCircle.opacityProperty().bind(enableBinding);
		protocolLabel.opacityProperty().bind(enableBinding);
		connectionCircle.opacityProperty().bind(enableBinding);

		// The text pane is disabled under the same condition that gives opacity 0.5.
		textPane.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> !navigationNode.enabledProperty().get() || !filteredProperty.get(),
						navigationNode.enabledProperty(), filteredProperty, connectedProperty));

		// The spinner shows while the node is neither enabled nor initialized; its z-order changes
		// are queued with runLater because the binding may be evaluated off the FX thread or
		// during layout.
		loadingIndicator.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> {
					if (!navigationNode.enabledProperty().get() && !navigationNode.initializedProperty().get()) {
						Platform.runLater(() -> {
							loadingIndicator.toFront();
						});
						return true;
					} else {
						Platform.runLater(() -> {
							loadingIndicator.toBack();
						});
						return false;
					}
				}, navigationNode.enabledProperty(), navigationNode.initializedProperty()));

		// Only cloud modules show the connection circle; both status classes are removed before
		// one is added, so exactly one stays on the circle.
		if (navigationNode.getDigiDevice() != null && navigationNode.getDigiDevice() instanceof CloudXBeeModule) {
			connectionCircle.setVisible(true);
			
			connectedProperty.bind(((CloudXBeeModule) navigationNode.getDigiDevice()).connectedProperty());
			connectedProperty.addListener((observable, oldValue, newValue) -> {
				connectionCircle.getStyleClass().remove(STYLE_CONNECTED);
				connectionCircle.getStyleClass().remove(STYLE_DISCONNECTED);
				connectionCircle.getStyleClass().add(newValue ? STYLE_CONNECTED : STYLE_DISCONNECTED);
			});
			
			connectionCircle.getStyleClass().add(connectedProperty.get() ? STYLE_CONNECTED : STYLE_DISCONNECTED);
			
		} else {
			connectionCircle.setVisible(false);
		}
		
		// Applies the disabled style for the current state, then keeps it in line; the contains
		// check stops the class from being added twice.
		if (!navigationNode.isEnabled())
			root.getStyleClass().add(STYLE_DISABLED);
		navigationNode.enabledProperty().addListener((o, oldVal, newVal) -> {
			Platform.runLater(() -> {
				if (!newVal && !root.getStyleClass().contains(STYLE_DISABLED)) {
					root.getStyleClass().add(STYLE_DISABLED);
				} else if (newVal) {
					root.getStyleClass().remove(STYLE_DISABLED);
				}
			});
		});
	}
	
	/**
	 * Sets the list of device actions to be displayed.
	 * 
	 * @param actions - The list of actions to display.
	 */
	public void setActions(List<DeviceAction> actions) {
		// A null list is ignored; actions are only ever added here and are never removed.
		if (actions == null)
			return;

		// Initialize the actions list.
		if (this.actions == null)
			this.actions = new ArrayList<>();
		
		// Each action already held as a circle is skipped, so repeated calls with the same list
		// create no duplicate circles.
		for (DeviceAction action : actions) {
			// Verify the action is not already loaded.
			boolean loaded = false;
			for (ActionCircle circle : this.actions) {
				if (circle.getAction().equals(action)) {
					loaded = true;
					break;
				}
			}
			if (loaded)
				continue;

			boolean isInitAction = action == DeviceAction.LAYOUT_CLOUD
					|| action == DeviceAction.LAYOUT_COMPUTER;
			
			// Create the specific circle action.
			ActionCircle circle = new ActionCircle(action, ImagesBundle.getImage(action.getImagePath()));

			// Circle size is twice the radius: 44 for the layout actions and 30 for all others.
			circle.maxWidthProperty().set((isInitAction ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			circle.maxHeightProperty().set((isInitAction ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			circle.prefWidthProperty().set((isInitAction ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			circle.prefHeightProperty().set((isInitAction ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			
			circle.radiusProperty().set(isInitAction ? ACTION_RADIUS_BIG : ACTION_RADIUS);
			// New circles start invisible until displayActions plays their animations.
			circle.setOpacity(0);
			// Only primary clicks count; the layout actions post TOGGLE_LOCAL_CLOUD_VIEW, and
			// other actions open a device tab by action ID for peripheral and network nodes, while
			// other node types do nothing.
			circle.setOnMouseClicked((event) -> {
				if (event.getButton() != MouseButton.PRIMARY)
					return;
				
				if (action == DeviceAction.LAYOUT_COMPUTER || action == DeviceAction.LAYOUT_CLOUD) {
					eventBroker.post("TOGGLE_LOCAL_CLOUD_VIEW", null);
				} else {
					if (navigationNode.getNodeType().equals(NavigationNodeType.PERIPHERAL)) {
						WorkspaceManager.openDeviceTab(navigationNode.getDigiDevice(), circle.getAction().getID());
					} else if (navigationNode.getNodeType().equals(NavigationNodeType.NETWORK)) {
						WorkspaceManager.openDeviceTab(navigationNode.getDigiDevice(), circle.getAction().getID());
					}
				}
			});
			
			// Store the action.
			this.actions.add(circle);
		}
		
		// Calculate the positions for all the actions.
		calculateActionsPos();
		// Filter state is recomputed after the actions are placed.
		processFilter();
	}
	
	/**
	 * The preferred size drives the orbit radius and the actions pane; the max size drives the
	 * image fit.
	 */
	public void setSize(double width, double height) {
		root.setPrefWidth(width);
		root.setPrefHeight(height);
		root.setMaxWidth(width);
		root.setMaxHeight(height);
	}
	
	public StringProperty nameProperty() {
		return nameProperty;
	}
	
	public StringProperty addressProperty() {
		return addressProperty;
	}
	
	public ObjectProperty<Image> iconProperty() {
		return iconProperty;
	}

	public DoubleBinding enableBinding() {
		return enableBinding;
	}
	
	public void labelsToFullOpacity(boolean opaque) {
		if (opaque)
			labelsBox.getStyleClass().add(STYLE_TEXT_PANE_MAP);
		else
			labelsBox.getStyleClass().remove(STYLE_TEXT_PANE_MAP);
	}

	public Node getControl() {
		return root;
	}

	public ImageView getImage() {
		return imageView;
	}

	public Circle getActionsBackCircle() {
		return actionsBackCircle;
	}

	public NavigationNode getNavigationNode() {
		return navigationNode;
	}
	
	/**
	 * Does nothing when there are no actions or the requested state is already shown; otherwise it
	 * runs, over 200 ms and in parallel, the back circle fading to 0.2 or 0, its radius going to
	 * the orbit radius or 10, and each circle's own animations.
	 */
	public void displayActions(boolean show) {
		
		if (actions == null || actions.isEmpty() || actionsDisplayed == show)
			return;
		
		actionsDisplayed = show;
		
		Duration duration = Duration.millis(200);
		ParallelTransition pt = new ParallelTransition();
		
		FadeTransition fadeTransition = new FadeTransition(duration, actionsBackCircle);
		fadeTransition.setToValue(show ? 0.2 : 0);
		
		Timeline timeline = new Timeline(
				new KeyFrame(duration,
						new KeyValue(actionsBackCircle.radiusProperty(), show ? actionsRadiusProperty.get() : 10)
			)
		);
		
		pt.getChildren().add(fadeTransition);
		pt.getChildren().add(timeline);
		
		for (ActionCircle actionCircle : actions) {
			pt.getChildren().addAll(actionCircle.getDisplayAnimations(show));
		}
		
		pt.play();
	}
	
	/**
	 * Root nodes and nodes without measured bounds never expand; a collapse hides the extra labels
	 * at once, while an expand reveals them only when the timeline ends.
	 */
	private void displayDeviceInfo(boolean show) {
		
		if (navigationNode.isRootNode() || deviceInfoBoundsProperty == null)
			return;
		
		deviceInfoExpanding = show;
		
		if (!show)
			deviceInfoExpandedProperty.set(false);
		
		// Padding of 30 px added to the measured text size; -1 restores the computed min size when
		// the box collapses.
		int extra = 30;
		Duration duration = Duration.millis(200);
		
		Timeline timeline = new Timeline(
				new KeyFrame(duration,
						new KeyValue(labelsBox.minHeightProperty(), show ? deviceInfoBoundsProperty.get().getHeight() + extra : -1),
						new KeyValue(labelsBox.minWidthProperty(), show ? deviceInfoBoundsProperty.get().getWidth() + extra : -1)
			)
		);

		// A collapse always applies; an expand applies only if no collapse was requested after it
		// started.
		timeline.setOnFinished((event) -> {
			if (deviceInfoExpanding || !show)
				deviceInfoExpandedProperty.set(show);
		});

		timeline.play();
	}
	
	/**
	 * Stores the capability and recomputes whether this node passes it.
	 */
	public void setFilter(AppCapability filter) {
		this.filter = filter;
		processFilter();
	}
	
	public boolean isFiltering() {
		return filter != null;
	}
	
	public boolean isDragging() {
		return isDragging;
	}


	/**
	 * Calculates the position of all the action circles.
	 */
	private void calculateActionsPos() {
		// Rebuilds the pane from scratch with the back circle and every circle in list order,
		// storing start and end points for the display animations.
		actionsPane.getChildren().clear();
		
		if (actions == null)
			return;
		
		actionsPane.getChildren().add(actionsBackCircle);
		
		actionsBackCircle.setCenterX(actionsPane.getPrefWidth() / 2);
		actionsBackCircle.setCenterY(actionsPane.getPrefHeight() / 2);
		
		// Root nodes start at 0° (360) and step -40°; other nodes start at 180° and step +40°, so
		// they fan out from the left side upwards, since JavaFX y grows downwards.
		int angle = navigationNode.isRootNode() ? 360 : 180;
		
		for (ActionCircle circle : actions) {
			
			boolean isInitAction = circle.getAction() == DeviceAction.LAYOUT_CLOUD
					|| circle.getAction() == DeviceAction.LAYOUT_COMPUTER;
			
			// Start point centres the circle in the pane; for example, pane 80 and circle 30 give
			// (80 - 30) / 2 - 2 = 23.
			Double initX = (((actionsPane.getPrefWidth() - circle.getPrefWidth()) / 2)) - POS_CORRECTION_DELTA;
			Double initY = (((actionsPane.getPrefHeight() - circle.getPrefHeight()) / 2)) - POS_CORRECTION_DELTA;
			
			// End point lies on the orbit, shifted by the radius; for example, a non-root first
			// action with orbit 65, pane 80 and radius 15 gives x = -65 - 15 + 40 = -40 and y = 0
			// - 15 + 40 = 25.
			Double finalX =
					(double) (Math.cos(angle * Math.PI / 180) * actionsRadiusProperty.get()) - (isInitAction ?
							ACTION_RADIUS_BIG : ACTION_RADIUS) + (actionsPane.getPrefWidth() / 2);
			Double finalY =
					(double) (Math.sin(angle * Math.PI / 180) * actionsRadiusProperty.get()) - (isInitAction ?
							ACTION_RADIUS_BIG : ACTION_RADIUS) + (actionsPane.getPrefHeight() / 2);

			circle.setInitPos(new Point2D(initX, initY));
			circle.setFinalPos(new Point2D(finalX, finalY));
			
			actionsPane.getChildren().add(circle);
			
			angle += navigationNode.isRootNode() ? -40 : 40;
		}
	}
	
	/**
	 * The root node always passes; other nodes pass when the navigation node reports it is capable
	 * of the current filter.
	 */
	private void processFilter() {
		filteredProperty.set(navigationNode.isRootNode() || navigationNode.isAppCapable(filter));
	}
}
