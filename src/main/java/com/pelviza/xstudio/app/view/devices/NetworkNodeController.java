/*
 * Drives one node symbol on a network map: it binds the symbol's icon, labels, role badge and root
 * marker to a NetworkNode, and on hover shows a ring of action circles and an enlarged device-info
 * panel. The FXML initialize method sets up size-driven bindings and mouse handlers, and
 * setNetworkNode must follow it, because the hover handlers and processFilter read networkNode.
 * Action maps from the node become ActionCircle entries in setActions, are placed by
 * calculateActionsPos and animated by displayActions. Dimming comes from one binding that combines
 * the node's enabled state, the app filter result held in filteredProperty and the search match.
 * Action-map changes and root-state changes are applied later on the JavaFX thread through
 * Platform.runLater.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.IDeviceRole;
import com.pelviza.xstudio.app.models.MarkerLabelType;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.NetworkUtils;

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
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorInput;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is the controller for the network node elements in the network map.
 * 
 */
public class NetworkNodeController {
	
	/**
	 * Radius of a regular action circle, which gives a 30 px diameter; ACTION_RADIUS_BIG gives 44
	 * px and is used only for the layout actions.
	 */
	private static final int ACTION_RADIUS = 15;
	private static final int ACTION_RADIUS_BIG = 22;
	
	/**
	 * Pixels subtracted from both coordinates of each action circle's starting position in the
	 * middle of the pane.
	 */
	private static final int POS_CORRECTION_DELTA = 2;
	
	/**
	 * Style class kept on root while the node is initializing; the loading-indicator binding adds
	 * and removes it.
	 */
	private static final String STYLE_DISABLED = "nav-node-disabled";
	private static final String STYLE_TEXT_PANE_MAP = "text-pane-map";
	private static final String STYLE_SHAPE_BORDER = "shape-border";
	
	@FXML
	private StackPane root;
	@FXML
	private StackPane imagesPane;
	@FXML
	private ImageView imageView;
	@FXML
	private ImageView computerImageView;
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
	private Label roleLabel;
	@FXML
	private Pane actionsPane;
	@FXML
	private Pane textPane;
	@FXML
	private VBox labelsBox;
	@FXML
	private Circle actionsBackCircle;
	@FXML
	private Circle roleCircle;
	@FXML
	private Circle computerCircle;
	@FXML
	private ProgressIndicator loadingIndicator;
	
	private NetworkNode networkNode;
	
	/**
	 * Created on the first setActions call and only ever appended to. List order sets each
	 * circle's angle in calculateActionsPos.
	 */
	private List<ActionCircle> actions;
	/**
	 * Last requested display state, so that displayActions ignores a request that matches it.
	 */
	private boolean actionsDisplayed = false;
	
	/**
	 * Set when a drag starts and cleared on mouse release; while it is set, entering or leaving
	 * the symbol neither shows nor hides anything.
	 */
	private boolean isDragging = false;
	
	private StringProperty nameProperty = new SimpleStringProperty("");
	private StringProperty addressProperty = new SimpleStringProperty("");
	private StringProperty productProperty = new SimpleStringProperty("");
	private StringProperty fwHwProperty = new SimpleStringProperty("");
	private ObjectProperty<Image> iconProperty = new SimpleObjectProperty<>(null);

	private MapProperty<DeviceAction, Boolean> actionsProperty = new SimpleMapProperty<>();
	private ObjectProperty<IDeviceRole> roleProperty = new SimpleObjectProperty<>(null);
	/**
	 * Distance from the symbol centre to the action circles. The initial 25 holds only until
	 * initialize binds it to half the pref width plus 25.
	 */
	private IntegerProperty actionsRadiusProperty = new SimpleIntegerProperty(25);
	/**
	 * True when the node passes the current app filter. It starts true and is recomputed by
	 * processFilter.
	 */
	private BooleanProperty filteredProperty = new SimpleBooleanProperty(true);
	/**
	 * When true, the product and firmware/hardware labels are shown; displayDeviceInfo switches
	 * it.
	 */
	private BooleanProperty deviceInfoExpandedProperty = new SimpleBooleanProperty(false);
	private BooleanProperty hasProductProperty = new SimpleBooleanProperty(false);
	private BooleanProperty isRootProperty = new SimpleBooleanProperty(false);
	private BooleanProperty matchesSearchFilterProperty = new SimpleBooleanProperty(true);
	
	/**
	 * Opacity for the symbol's graphics: 1.0 when enabled, passing the filter and matching the
	 * search, otherwise 0.3.
	 */
	private DoubleBinding enableBinding;
	/**
	 * Bounds of an off-screen Text holding the device-info text. It stays null for nodes without a
	 * Digi device, which turns displayDeviceInfo into a no-op.
	 */
	private ReadOnlyObjectProperty<Bounds> deviceInfoBoundsProperty;
	
	/**
	 * A null filter means the node is not filtering; isFiltering reports exactly that.
	 */
	private AppCapability filter;
	/**
	 * Direction of the latest displayDeviceInfo call, read when an earlier expand animation
	 * finishes.
	 */
	private boolean deviceInfoExpanding;
	private IPopupController popupController;

	@FXML
	public void initialize() {
		// Example: a pref width of 50 gives 25 + 15 + 10 = 50 px from the centre to each action
		// circle.
		actionsRadiusProperty.bind(root.prefWidthProperty().divide(2).add(ACTION_RADIUS).add(10));
		// The icon is sized to the maximum size that setSize sets on root.
		imageView.fitWidthProperty().bind(root.maxWidthProperty());
		imageView.fitHeightProperty().bind(root.maxHeightProperty());
		actionsPane.prefWidthProperty().bind(root.prefWidthProperty());
		actionsPane.prefHeightProperty().bind(root.prefHeightProperty());
		// A resize of the actions pane rebuilds its children and recomputes every circle position.
		actionsPane.widthProperty().addListener((observable, oldValue, newValue) -> calculateActionsPos());
		actionsPane.heightProperty().addListener((observable, oldValue, newValue) -> calculateActionsPos());
		
		// The name is shown only when it is non-empty and the marker-label preference is ALL or
		// NODE_ID. The preference is a dependency, so changing it updates every symbol.
		nameLabel.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (nameProperty.isEmpty().get())
				return false;

			if (NetworkPreferencesManager.markerLabelTypeProperty().get() == MarkerLabelType.ALL || NetworkPreferencesManager.markerLabelTypeProperty().get() == MarkerLabelType.NODE_ID)
				return true;
			return false;
		}, nameProperty, NetworkPreferencesManager.markerLabelTypeProperty()));
		// Binding managed to visible makes hidden labels take no space in labelsBox.
		nameLabel.managedProperty().bind(nameLabel.visibleProperty());
		addressLabel.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (addressProperty.isEmpty().get())
				return false;
			
			if (NetworkPreferencesManager.markerLabelTypeProperty().get() == MarkerLabelType.ALL || NetworkPreferencesManager.markerLabelTypeProperty().get() == MarkerLabelType.ADDRESS)
				return true;
			return false;
		}, addressProperty, NetworkPreferencesManager.markerLabelTypeProperty()));
		addressLabel.managedProperty().bind(addressLabel.visibleProperty());
		productLabel.visibleProperty().bind(deviceInfoExpandedProperty.and(hasProductProperty));
		productLabel.managedProperty().bind(productLabel.visibleProperty());
		fwHwLabel.visibleProperty().bind(deviceInfoExpandedProperty);
		fwHwLabel.managedProperty().bind(fwHwLabel.visibleProperty());
		// Centres the label box under the symbol: a root width of 60 and a box width of 40 give a
		// shift of 10 px, placed 3 px below the bottom.
		labelsBox.translateXProperty().bind(root.widthProperty().subtract(labelsBox.widthProperty()).divide(2));
		labelsBox.translateYProperty().bind(root.heightProperty().add(3));
		
		nameLabel.textProperty().bind(nameProperty);
		addressLabel.textProperty().bind(addressProperty);
		productLabel.textProperty().bind(productProperty);
		fwHwLabel.textProperty().bind(fwHwProperty);
		imageView.imageProperty().bind(iconProperty);
		
		// Fires when the bound map object is replaced. setActions runs later on the JavaFX thread.
		actionsProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue == null)
				return;
			
			Platform.runLater(() -> setActions(actionsProperty.get()));
		});
		
		root.setOnDragDetected(e -> {
			isDragging = true;
		});
		// On a filtered map only the local device reacts to hover. The action ring also needs the
		// node to be enabled, while the info panel does not.
		root.setOnMouseEntered(e -> {
			if (!isDragging && (!isFiltering() || networkNode.isLocalDevice())) {
				if (networkNode.isEnabled())
					displayActions(true);
				displayDeviceInfo(true);
			}
		});
		root.setOnMouseExited(e -> {
			if (!isDragging) {
				displayActions(false);
				displayDeviceInfo(false);
			}
		});
		// Exit events are ignored during a drag, so a drag that ends with the pointer outside the
		// symbol hides the ring and the info panel here.
		root.setOnMouseReleased(e -> {
			if (!root.hoverProperty().get()) {
				displayActions(false);
				displayDeviceInfo(false);
			}
			isDragging = false;
		});
		
		// The role badge is visible only while a role is set; its label shows the role's short
		// name.
		roleCircle.visibleProperty().bind(roleProperty.isNotNull());
		roleLabel.visibleProperty().bind(roleProperty.isNotNull());
		roleLabel.textProperty().bind(Bindings.createStringBinding(() -> roleProperty.get() != null ? roleProperty.get().getShortName() : "", roleProperty));
		roleCircle.setTranslateX(18.0);
		roleCircle.setTranslateY(12.0);
		roleLabel.setTranslateX(17.5);
		roleLabel.setTranslateY(11.0);
		
		computerCircle.visibleProperty().bind(isRootProperty);
		computerImageView.visibleProperty().bind(isRootProperty);
		// Marks the local/root device: the computer badge appears and the icon is tinted.
		isRootProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue == null)
				return;
			
			Platform.runLater(() -> {
				if (newValue) {
					// A colour input the size of the image, blended SRC_ATOP, tints only the
					// icon's opaque pixels. Bounds are read inside runLater, after layout has had
					// a chance to run.
					Bounds b = imageView.getBoundsInLocal();
					ColorInput ci = new ColorInput(0, 0, b.getWidth(), b.getHeight(), Color.web("#6CB4D5"));
				   	Blend blend = new Blend();
				   	blend.setMode(BlendMode.SRC_ATOP);
				   	blend.setTopInput(ci);
				   	imageView.setEffect(blend);
				} else {
					imageView.setEffect(null);
				}
			});
		});
		computerCircle.setTranslateX(-18.0);
		computerCircle.setTranslateY(12.0);
		computerImageView.setTranslateX(-18.0);
		computerImageView.setTranslateY(12.0);
	}

	/**
	 * Sets the network node associated with this controller.
	 *
	 * @param node The network node associated with this controller.
	 */
	public void setNetworkNode(NetworkNode node) {
		this.networkNode = node;
		iconProperty.bind(node.iconProperty());
		nameProperty.bind(node.nameProperty());
		// Digi devices on the Wi-SUN protocol show their network address; every other node shows
		// its MAC address.
		addressProperty.bind(node.getDigiDevice() != null && node.getNode().getProtocol() == XBeeProtocol.WISUN ? node.nwkAddressProperty() : node.macAddressProperty());

		if (node.getDigiDevice() != null) {

			// Checked once when the node is set: the product label binding is created only if a
			// product is known at this point.
			hasProductProperty.set(node.getDigiDevice().productProperty().get() != null);
			if(hasProductProperty.get())
				productProperty.bind(Bindings.createStringBinding(() -> node.getDigiDevice().productProperty().get().getName(), node.getDigiDevice().productProperty()));
			// Fills the bundle's hw/fw pattern and replaces a blank hardware or firmware value
			// with "?".
			fwHwProperty.bind(Bindings.createStringBinding(
					() -> MessageFormat.format(XStudioAddon.getBundle().getString("devices.hw_fw"),
							StringUtils.isBlank(node.getDigiDevice().hwProperty().get()) ? "?" : node.getDigiDevice().hwProperty().get(),
							StringUtils.isBlank(node.getDigiDevice().fwProperty().get()) ? "?" : node.getDigiDevice().fwProperty().get()),
					node.getDigiDevice().fwProperty(), node.getDigiDevice().hwProperty()));

			// The Text is never added to a scene; it only measures the product and hw/fw lines so
			// displayDeviceInfo can size the label box to fit them.
			Text test = new Text();
			test.textProperty().bind(Bindings.createStringBinding(() ->
					(hasProductProperty.get() ? productProperty.get()+"\n" : "") + fwHwProperty.get(),
					productProperty,
					fwHwProperty));
			deviceInfoBoundsProperty = test.boundsInLocalProperty();

			// Replaces the binding from initialize so that firmware info also waits for the node
			// to be initialized.
			fwHwLabel.visibleProperty().unbind();
			fwHwLabel.visibleProperty().bind(deviceInfoExpandedProperty.and(node.initializedProperty()));
			isRootProperty.set(node.isLocalDevice());
		}

		// The message is chosen in order: not initialized, then unsupported device, then
		// unsupported firmware. When all three pass, the text is null and the label is hidden.
		unsupportedLabel.visibleProperty().bind(node.initializedProperty().not().or(node.deviceSupportedProperty().not()).or(node.fwSupportedProperty().not()));
		unsupportedLabel.managedProperty().bind(unsupportedLabel.visibleProperty());
		unsupportedLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			if (!node.initializedProperty().get())
				return XStudioAddon.getBundle().getString("discovery.device_not_initialized");
			if (!node.deviceSupportedProperty().get())
				return XStudioAddon.getBundle().getString("discovery.device_unsupported");
			if (!node.fwSupportedProperty().get())
				return XStudioAddon.getBundle().getString("discovery.device_fw_unsupported");
			return null;
		}, node.initializedProperty(), node.deviceSupportedProperty(), node.fwSupportedProperty()));

		// This listener and the one on actionsProperty from initialize can both call setActions
		// for the same change. Repeated calls add nothing, because actions already present are
		// skipped.
		if (node.actionsProperty() != null)
			node.actionsProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null)
					return;

				Platform.runLater(() -> setActions(node.actionsProperty().get()));
			});
		actionsProperty.bind(node.actionsProperty());
		roleProperty.bind(node.roleProperty());
		
		// All three conditions must hold for full opacity; failing any one dims the graphics to
		// 0.3.
		enableBinding = Bindings.createDoubleBinding(() -> {
			return node.enabledProperty().get() && filteredProperty.get() && matchesSearchFilterProperty.get() ? 1.0 : 0.3;
		}, node.enabledProperty(), filteredProperty, matchesSearchFilterProperty);
		
		imageView.opacityProperty().bind(enableBinding);
		roleCircle.opacityProperty().bind(enableBinding);
		roleLabel.opacityProperty().bind(enableBinding);
		computerCircle.opacityProperty().bind(enableBinding);
		computerImageView.opacityProperty().bind(enableBinding);
		
		// The text pane is disabled when the node is disabled or filtered out. A search mismatch
		// only dims it, through the binding below.
		textPane.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !node.enabledProperty().get() || !filteredProperty.get() ? true : false;
		}, node.enabledProperty(), filteredProperty));
		
		textPane.opacityProperty().bind(Bindings.createDoubleBinding(() -> {
			return matchesSearchFilterProperty.get() ? 1.0 : 0.3;
		}, matchesSearchFilterProperty));
		
		// Besides giving visibility, this binding queues a change of stacking order and of the
		// disabled style class on each initializing change. The contains check keeps the class
		// from being added twice.
		loadingIndicator.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (!node.initializingProperty().get()) {
				Platform.runLater(() -> {
					loadingIndicator.toBack();
					root.getStyleClass().remove(STYLE_DISABLED);
				});
				return false;
			}
			Platform.runLater(() -> {
				loadingIndicator.toFront();
				if (!root.getStyleClass().contains(STYLE_DISABLED))
					root.getStyleClass().add(STYLE_DISABLED);
			});
			return true;
		}, node.initializingProperty()));

		matchesSearchFilterProperty.bind(node.matchesSearchFilterProperty());
	}

	/**
	 * Sets the popup controller associated with this node.
	 *
	 * @param popupController Popup controller associated with this node.
	 */
	public void setPopupController(IPopupController popupController) {
		this.popupController = popupController;
	}
	
	/**
	 * Sets the node actions and the list of circles that present them. Only adds the 
	 * actions that are not already present and keeps the existing ones.
	 * 
	 * @param devActions The new actions to be set.
	 */
	public void setActions(Map<DeviceAction, Boolean> devActions) {
		// A null map leaves the current actions untouched.
		if (devActions == null)
			return;
		
		if (actions == null)
			actions = new ArrayList<>();
		
		// Add the new actions.
		for (Map.Entry<DeviceAction, Boolean> entry : devActions.entrySet()) {
			DeviceAction action = entry.getKey();
			boolean actionFound = false;
			for (ActionCircle ac : actions) {
				if (ac.getAction() == action) {
					actionFound = true;
					break;
				}
			}
			
			if (actionFound)
				continue;
			
			boolean bigCircle = false;
			// Only the cloud and computer layout actions get the 22 px radius (44 px box); all
			// others use 15 px (30 px box).
			if (action == DeviceAction.LAYOUT_CLOUD || action == DeviceAction.LAYOUT_COMPUTER)
				bigCircle = true;
			
			ActionCircle ac = new ActionCircle(action, ImagesBundle.getImage(action.getImagePath()));
			ac.getCircle().getStyleClass().add(STYLE_SHAPE_BORDER);
			ac.maxWidthProperty().set((bigCircle ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			ac.maxHeightProperty().set((bigCircle ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			ac.prefWidthProperty().set((bigCircle ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			ac.prefHeightProperty().set((bigCircle ? ACTION_RADIUS_BIG : ACTION_RADIUS) * 2);
			ac.radiusProperty().set(bigCircle ? ACTION_RADIUS_BIG : ACTION_RADIUS);
			// New circles start invisible; displayActions fades them in.
			ac.setOpacity(0);
			ac.setEnable(entry.getValue());
			// Only a primary-button click opens the device page for this action, passing the popup
			// controller set through setPopupController.
			ac.setOnMouseClicked(event -> {
				if (event.getButton() != MouseButton.PRIMARY)
					return;
				NetworkUtils.openDevicePage(networkNode, ac.getAction().getID(), popupController);
			});
			actions.add(ac);
		}
		
		// Every circle is re-placed, including the existing ones, and the filter is reapplied;
		// processFilter needs networkNode to be set.
		calculateActionsPos();
		
		processFilter();
	}

	/**
	 * Sets the map symbol size to the provided one.
	 *
	 * @param width The map symbol width.
	 * @param height The map symbol height.
	 */
	public void setSize(double width, double height) {
		// Pref and max sizes are set together. The bindings from initialize derive the icon fit,
		// the actions pane size and the ring radius from these sizes.
		root.setPrefWidth(width);
		root.setPrefHeight(height);
		root.setMaxWidth(width);
		root.setMaxHeight(height);
	}

	/**
	 * Gets the name property of the network node.
	 *
	 * @return The name property of the network node.
	 */
	public StringProperty nameProperty() {
		return nameProperty;
	}

	/**
	 * Gets the address property of the network node.
	 *
	 * @return The address property of the network node.
	 */
	public StringProperty addressProperty() {
		return addressProperty;
	}

	/**
	 * Gets the icon property of the network node.
	 *
	 * @return The icon property of the network node.
	 */
	public ObjectProperty<Image> iconProperty() {
		return iconProperty;
	}

	/**
	 * Gets the enable binding property of the network node.
	 *
	 * @return The enable binding property of the network node.
	 */
	public DoubleBinding enableBinding() {
		return enableBinding;
	}
	
	/**
	 * Sets the labels to full opacity if specified.
	 *
	 * @param fullOpacity {@code true} to set the labels with full opacity, {@code false} to restore them to their default opacity.
	 */
	public void labelsToFullOpacity(boolean fullOpacity) {
		// Toggles a style class on the label box; its visual effect comes from the stylesheet.
		if (fullOpacity)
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
	
	public NetworkNode getNetworkNode() {
		return networkNode;
	}
	
	/**
	 * Displays or hides the actions of this node. 
	 * 
	 * @param show {@code true} to display the actions, {@code false} to hide them.
	 */
	public void displayActions(boolean show) {
		// Does nothing when there are no actions or when the requested state is already the
		// current one.
		if (actions == null || actions.isEmpty() || actionsDisplayed == show)
			return;
		
		// The flag is updated at once, before the animation is queued, so a repeated request
		// arriving before the animation runs is still ignored.
		actionsDisplayed = show;
		// The animations are built and played on the JavaFX thread, which also changes the
		// actions list.
		Platform.runLater(new Runnable() {
			public void run() {
				Duration animDuration = Duration.millis(200);

				ParallelTransition pt = new ParallelTransition();
				FadeTransition ft = new FadeTransition(animDuration, actionsBackCircle);
				// Showing fades the back circle to 0.2 and grows it to the ring radius; hiding
				// fades it out and shrinks it to 10 px.
				ft.setToValue(show ? 0.2 : 0.0);
				Timeline tl = new Timeline();
				tl.getKeyFrames().add(new KeyFrame(animDuration,
						new KeyValue(actionsBackCircle.radiusProperty(), show ? actionsRadiusProperty.get() : 10)));
				pt.getChildren().add(ft);
				pt.getChildren().add(tl);

				// Each circle adds its own show or hide animations, and all of them play together.
				for (ActionCircle ac : actions)
					pt.getChildren().addAll(ac.getDisplayAnimations(show));

				pt.play();
			}
		});
	}

	private void displayDeviceInfo(boolean show) {
		// The local device, and any node without a Digi device, never expands its info panel.
		if (networkNode.isLocalDevice() || deviceInfoBoundsProperty == null)
			return;

		deviceInfoExpanding = show;

		// Collapse right away when hiding; expanding only takes effect once the animation finishes.
		if (!show)
			deviceInfoExpandedProperty.set(show);

		// Padding added to the measured text: bounds of 120 x 32 give a minimum box of 140 x 52.
		// Animating back to -1 returns both minimums to the computed size.
		int offset = 20;

		Duration animDuration = Duration.millis(200);
		Timeline tl = new Timeline();
		tl.getKeyFrames().add(new KeyFrame(animDuration,
				new KeyValue(labelsBox.minHeightProperty(), show ?  (deviceInfoBoundsProperty.get().getHeight() + offset) : -1),
				new KeyValue(labelsBox.minWidthProperty(), show ?  (deviceInfoBoundsProperty.get().getWidth() + offset) : -1)));

		// An expand that finishes after a later hide has started does not set the expanded flag; a
		// hide always clears it.
		tl.setOnFinished(e -> {
			if (deviceInfoExpanding || !show)
				deviceInfoExpandedProperty.set(show);
		});

		tl.play();

	}
	
	/**
	 * Sets an application filter to this node to indicate which apps support it.
	 * 
	 * @param filter The filtering application.
	 */
	public void setFilter(AppCapability filter) {
		this.filter = filter;
		// The filter result is recomputed immediately, which requires setNetworkNode to have been
		// called.
		processFilter();
	}
	
	/**
	 * Indicates whether this node is filtering or not.
	 * 
	 * @return {@code true} if this node is filtering, {@code false} otherwise.
	 */
	public boolean isFiltering() {
		return filter != null ? true : false;
	}
	
	/**
	 * Indicates whether this node is being dragged or not.
	 * 
	 * @return {@code true} if this node is being dragged, {@code false} otherwise.
	 */
	public boolean isDragging() {
		return isDragging;
	}
	
	/**
	 * Calculates the initial and final positions for the elements that compose each of the actions.
	 */
	private void calculateActionsPos() {
		// Every child of the pane is removed and the back circle and the action circles are
		// re-added, so anything else placed in this pane is lost.
		actionsPane.getChildren().clear();
		if (actions == null)
			return;
		
		actionsPane.getChildren().add(actionsBackCircle);
		// The back circle is centred using the pane's pref size, which initialize binds to root's
		// pref size.
		actionsBackCircle.setCenterX(actionsPane.getPrefWidth()/2.0);
		actionsBackCircle.setCenterY(actionsPane.getPrefHeight()/2.0);

		// Circles are placed every 40 degrees starting at 180, which is the left side. Because
		// screen y grows downward, they run up over the top of the symbol toward the right.
		int degrees = 180;
		for (ActionCircle action : actions) {
			// The starting position centres the circle in the pane, shifted up and left by 2 px.
			Double rectInitX = ((actionsPane.getPrefWidth() - action.getPrefWidth())/2.0 - POS_CORRECTION_DELTA);
			Double rectInitY = ((actionsPane.getPrefHeight() - action.getPrefHeight())/2.0 - POS_CORRECTION_DELTA);
			
			// Example: with a radius of 50 and a pane width of 50, the first circle at 180 degrees
			// gets x = -50 - 15 + 25 = -40 and y = 0 - 15 + 25 = 10.
			Double rectFinalX = Math.cos(degrees * Math.PI / 180.0) * actionsRadiusProperty.get() - ACTION_RADIUS + actionsPane.getPrefWidth()/2.0;
			Double rectFinalY = Math.sin(degrees * Math.PI / 180.0) * actionsRadiusProperty.get() - ACTION_RADIUS + actionsPane.getPrefHeight()/2.0;
			
			action.setInitPos(new Point2D(rectInitX, rectInitY));
			action.setFinalPos(new Point2D(rectFinalX, rectFinalY));

			actionsPane.getChildren().add(action);

			degrees += 40;
		}
	}
	
	private void processFilter() {
		// The local device always passes the filter; any other node passes only if it supports the
		// filter's app.
		filteredProperty.set(networkNode.isLocalDevice() || networkNode.isAppCapable(filter));
	}
}
