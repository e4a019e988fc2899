package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.NetworkDevice;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

/**
 * Controller class for the {@code DeviceNode} view.
 */
public class DeviceNodeController {

	// Constants.
	private static final String STYLE_NODE_LOCAL = "node-local";
	private static final String STYLE_NODE_NETWORK_LOCAL = "node-network-local";
	private static final String STYLE_NODE_NETWORK = "node-network";

	// Variables.
	@FXML
	private StackPane root;

	@FXML
	private StackPane imagesPane;

	@FXML
	private Circle circle;

	@FXML
	private VBox containerBox;

	@FXML
	private ImageView imageView;

	@FXML
	private Label label;

	@FXML
	private Pane actionsPane;

	@FXML
	private VBox actionsBox;

	private boolean actionsDisplayed = false;

	private boolean isDragging = false;

	private DeviceNodeController local;

	private List<ActionCircle> actions;

	private NetworkDevice device;

	/**
	 * Initializes this graphic group.
	 */
	@FXML
	public void initialize() {
		// Bind sizes to the circle radius.
		containerBox.maxWidthProperty().bind(circle.radiusProperty().multiply(1.4));
		// Sizes follow the circle radius, so setSize only has to set the radius. With radius 50
		// the label box is capped at 70, the image fits 40 wide and the actions pane is 100 tall.
		imageView.fitWidthProperty().bind(circle.radiusProperty().multiply(.8));
		actionsPane.prefHeightProperty().bind(circle.radiusProperty().multiply(2));

		// Mouse listener when drag is detected.
		root.setOnDragDetected(e -> {
			// A drag hides the actions, and the enter and exit listeners stay inert until the
			// mouse is released, so moving over other areas during the drag does not show them
			// again.
			isDragging = true;
			displayActions(false);
		});

		// Mouse listeners when mouse is not dragging.
		root.setOnMouseEntered(e -> {
			if (!isDragging)
				displayActions(true);
		});
		root.setOnMouseExited(e -> {
			if (!isDragging)
				displayActions(false);
		});

		// Mouse listeners when released (drop).
		root.setOnMouseReleased(e -> {
			// Disable dragging flag.
			isDragging = false;
		});
	}

	/**
	 * Sets the network device for this node.
	 * 
	 * @param device The network device.
	 */
	public void setNetworkDevice(NetworkDevice device) {
		// The device must not be null, since its node id and actions are read below.
		this.device = device;

		// Set node identifier.
		label.textProperty().bind(device.nodeIdProperty());

		// Set actions.
		setActions(device.getActions());

		// Set the node style.
		updateNodeStyle();
	}

	/**
	 * Updates the node style.
	 */
	private void updateNodeStyle() {
		if (device != null) {
			// The node keeps one of three classes: node-network-local for the local device,
			// node-network for other devices, and node-local when no device is set.
			root.getStyleClass().removeAll(STYLE_NODE_LOCAL);
			if (device.isLocalDevice()) {
				root.getStyleClass().removeAll(STYLE_NODE_NETWORK);
				root.getStyleClass().add(STYLE_NODE_NETWORK_LOCAL);
			} else {
				root.getStyleClass().removeAll(STYLE_NODE_NETWORK_LOCAL);
				root.getStyleClass().add(STYLE_NODE_NETWORK);
			}
		} else {
			root.getStyleClass().removeAll(STYLE_NODE_NETWORK_LOCAL, STYLE_NODE_NETWORK);
			root.getStyleClass().add(STYLE_NODE_LOCAL);
		}
	}

	/**
	 * Sets this node actions.
	 * 
	 * @param list The list of device actions.
	 */
	public void setActions(List<DeviceAction> list) {
		// Precondition.
		if (list == null)
			return;

		// The list is created on first use, and until then displayActions does nothing.
		if (actions == null)
			actions = new ArrayList<>();

		for (DeviceAction action : list) {

			// Determine whether the action is already contained on the circle actions list.
			boolean actionExists = false;
			// Actions already present, compared with equals, are skipped, so a repeated call with
			// an overlapping list creates circles only for new actions.
			for (ActionCircle ac : actions) {
				if (ac.getAction().equals(action)) {
					actionExists = true;
					break;
				}
			}

			if (!actionExists) {
				// Create action circle.
				ActionCircle ac = new ActionCircle(action, ImagesBundle.getImage(action.getImagePath()));
				// Action circles scale with the node at 0.3 of its radius, which is 15 for radius
				// 50. They start transparent until displayActions shows them.
				ac.radiusProperty().bind(circle.radiusProperty().multiply(0.3));
				ac.setOpacity(0);
				// Consuming the click keeps it from reaching the node underneath.
				ac.setOnMouseClicked(e -> {
					// Drag support.
					e.consume();
				});

				// Add action.
				actions.add(ac);
			}
		}
		actionsBox.getChildren().setAll(actions);
	}

	/**
	 * Sets this node size.
	 * 
	 * @param width  The node width.
	 * @param height The node height.
	 */
	public void setSize(final double width, final double height) {
		root.prefWidth(width);
		root.prefHeight(height);
		// The radius is half the shorter side, so the circle fits both sizes: 120 by 80 gives
		// radius 40.
		circle.radiusProperty().set(Math.min(width, height) / 2);
	}

	/**
	 * Returns the node.
	 * 
	 * @return The StackPane of this node.
	 */
	public Node getNode() {
		return root;
	}

	/**
	 * Returns the node's radius property.
	 * 
	 * @return The node radius property.
	 */
	public DoubleProperty radiusProperty() {
		return circle.radiusProperty();
	}

	/**
	 * Sets the image.
	 * 
	 * @param image The image to set.
	 */
	public void setImage(Image image) {
		imageView.setImage(image);
	}

	/**
	 * Sets the local node.
	 * 
	 * @param local The local node controller.
	 * @see #relocateAction(ActionCircle)
	 */
	public void setLocal(DeviceNodeController local) {
		this.local = local;
	}

	/**
	 * Displays this node actions.
	 * 
	 * @param value {@code true} to display the actions, {@code false} otherwise.
	 */
	public void displayActions(boolean value) {
		// Precondition.
		if (actions == null || actionsDisplayed == value)
			return;

		// The guard above makes repeated calls with the same value do nothing.
		actionsDisplayed = value;
		// Circles toggle one after another, 50 ms apart, from a thread of their own so that the
		// calling (UI) thread does not block. An interrupt only skips that circle's wait.
		List<ActionCircle> circles = new ArrayList<>(actions);
		new Thread(() -> {
			for (ActionCircle ac : circles) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Do not log.
				}
				Platform.runLater(() -> ac.displayAction(value));
			}
		}).start();
	}

	private void relocateAction(ActionCircle ac) {
		if (local == null || ac == null)
			return;

		// Center of the local node, taken as its layout position plus its radius and converted
		// from parent coordinates into this node's local coordinates.
		Point2D circleCenter = root.parentToLocal(local.getNode().getLayoutX() + local.radiusProperty().get(),
				local.getNode().getLayoutY() + local.radiusProperty().get());
		Point2D outerPoint = getCircleLineIntersectionPoint(
				new Point2D(circleCenter.getX() + circle.getRadius(), circleCenter.getY() + circle.getRadius()),
				new Point2D(circle.getLayoutX() + circle.getRadius(), circle.getLayoutY() + circle.getRadius()),
				circle.getRadius());
		// The action radius is subtracted so that the action circle's center, not its corner,
		// lands on the point.
		ac.relocate(outerPoint.getX() - circle.getLayoutX() - ac.getRadius(),
				outerPoint.getY() - circle.getLayoutY() - ac.getRadius());
	}

	/**
	 * Solves the quadratic for the line through A and B against a circle of the given radius. It
	 * returns null when the discriminant is negative, and otherwise uses only the plus-square-root
	 * solution.
	 */
	private static Point2D getCircleLineIntersectionPoint(Point2D pointA, Point2D pointB, double radius) {
		double baX = pointB.getX() - pointA.getX();
		double baY = pointB.getY() - pointA.getY();
		double caX = pointB.getX() - pointA.getX();
		double caY = pointB.getY() - pointA.getY();

		double a = (baX * baX) + (baY * baY);
		double bBy2 = (baX * caX) + (baY * caY);
		double c = (caX * caX) + (caY * caY) - (radius * radius);

		double pBy2 = bBy2 / a;
		double q = c / a;

		double disc = (pBy2 * pBy2) - q;
		if (disc < 0) {
			return null;
		}

		double tmpSqrt = Math.sqrt(disc);
		double abScalingFactor1 = -pBy2 + tmpSqrt;
		return new Point2D(pointA.getX() - baX * abScalingFactor1, pointA.getY() - baY * abScalingFactor1);
	}
}
