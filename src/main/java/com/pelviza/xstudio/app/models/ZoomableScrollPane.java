package com.pelviza.xstudio.app.models;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

/**
 * ScrollPane with additional zoom support.
 */
public class ZoomableScrollPane extends ScrollPane {

	// Private constants.
	private static final Pos DEFAULT_POSITION = Pos.CENTER;

	// Public constants.
	public static final int DEFAULT_ZOOM_MIN = 5;
	public static final int DEFAULT_ZOOM_MAX = 300;
	public static final int DEFAULT_ZOOM_VALUE = 100;
	public static final int DEFAULT_ZOOM_DELTA = 5;

	// Variables.
	private Pane contentPane;
	private Node zoomNode;

	private List<Class<?>> ignoreZoomNodes;

	private double scaleValue = 1;
	private int zoomDelta = DEFAULT_ZOOM_DELTA;

	private DoubleProperty scaleProperty;
	private IntegerProperty zoomProperty;

	private int zoomMin = DEFAULT_ZOOM_MIN;
	private int zoomMax = DEFAULT_ZOOM_MAX;

	// PUBLIC METHODS.
	/**
	 * Creates a new zoomable scroll pane with the given node as content.
	 * 
	 * @param content
	 *            The content pane of the zoomable scroll pane.
	 */
	public ZoomableScrollPane(Pane content) {
		this(content, DEFAULT_POSITION);
	}

	/**
	 * Creates a new zoomable scroll pane with the given node as content and the
	 * specified alignment position.
	 * 
	 * @param content
	 *            The content pane of the zoomable scroll pane.
	 * @param position
	 *            The position to use for the content.
	 */
	public ZoomableScrollPane(Pane content, Pos position) {
		super();

		contentPane = content;
		scaleProperty = new SimpleDoubleProperty(scaleValue);
		zoomProperty = new SimpleIntegerProperty(DEFAULT_ZOOM_VALUE);
		ignoreZoomNodes = new ArrayList<>();
		// The Group's bounds include contentPane's scale, so the scrollable area grows and shrinks
		// with the zoom.
		zoomNode = new Group(contentPane);
		setContent(outerNode(zoomNode, position));

		// Scroll bars stay hidden; the view moves by panning, zooming and scrollToPoint.
		setPannable(true);
		setHbarPolicy(ScrollBarPolicy.NEVER);
		setVbarPolicy(ScrollBarPolicy.NEVER);
		setFitToHeight(true);
		setFitToWidth(true);

		updateScale();
	}

	/**
	 * Scrolls to the given point. This point must be in relation to the
	 * contentPane.
	 * 
	 * @param point
	 *            The point to scroll to.
	 */
	public void scrollToPoint(Point2D point) {
		Bounds viewport = getViewportBounds();
		Bounds local = zoomNode.getBoundsInLocal();

		// Hvalue maps 0..1 across the scroll range, which is the content minus the viewport. For x
		// 500 at scale 2 the position is 1000; with viewport 800 and content 2000 this gives (1000
		// - 400) / 1200 = 0.5.
		setHvalue((point.getX() * scaleValue - viewport.getWidth() / 2) / (local.getWidth() - viewport.getWidth()));
		setVvalue((point.getY() * scaleValue - viewport.getHeight() / 2) / (local.getHeight() - viewport.getHeight()));
	}

	public void zoomCentered(boolean zoomIn) {
		Point2D point = new Point2D(getWidth() / 2, getHeight() / 2);

		if (zoomIn) {
			onScroll(1, point);
		} else {
			onScroll(-1, point);
		}
	}

	public double getScale() {
		return scaleValue;
	}

	public DoubleProperty scaleProperty() {
		return scaleProperty;
	}

	public IntegerProperty zoomProperty() {
		return zoomProperty;
	}

	/**
	 * Centers the content pane.
	 */
	public void centerContent() {
		centerContent(false);
	}

	/**
	 * Centers the content pane. If {@code force} is set to {@code true}, the
	 * contentPane will be centered even if its size is greater than the size of
	 * the ScrollPane.
	 * 
	 * @param force
	 *            {@code true} to force centering content. {@code false} otherwise.
	 */
	public void centerContent(boolean force) {
		// Nothing happens when the content already fits and force is false.
		if (!force && contentPane.getWidth() <= getWidth() && contentPane.getHeight() <= getHeight()) {
			return;
		}

		double scale1 = getWidth() / contentPane.getWidth();
		double scale2 = getHeight() / contentPane.getHeight();

		// This fits the content rather than only centring it, and the smaller ratio wins: viewport
		// 800x600 and content 1600x900 give 0.5. zoomProperty is left as it was, so the next zoom
		// step starts from the old level.
		scaleValue = scale1 > scale2 ? scale2 : scale1;
		scaleProperty.set(scaleValue);
		
		updateScale();
	}

	public void setIgnoreZoomNodes(List<Class<?>> list) {
		// The caller's list is kept, not copied, and changes apply at the next updateScale.
		this.ignoreZoomNodes = list;
	}

	public void addIgnoreZoomNode(Class<?> node) {
		this.ignoreZoomNodes.add(node);
	}

	public void clearIgnoreZoomNodes() {
		this.ignoreZoomNodes.clear();
	}

	// PRIVATE METHODS.
	private Node outerNode(Node node, Pos position) {
		Node outerNode = alignedNode(node, position);
		outerNode.setOnScroll((ScrollEvent event) -> {
			// Consumed so the ScrollPane does not also scroll the view on the wheel.
			event.consume();
			onScroll(event.getTextDeltaY(), new Point2D(event.getX(), event.getY()));
		});

		outerNode.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Drags without the primary button stop here and do not bubble up to the
				// ScrollPane's panning.
				if (!event.isPrimaryButtonDown()) {
					setCursor(Cursor.DEFAULT);
					event.consume();
					return;
				}
			}
		});

		return outerNode;
	}

	private Node alignedNode(Node node, Pos position) {
		VBox vBox = new VBox(node);
		vBox.setAlignment(position);

		vBox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

		return vBox;
	}

	public void updateScale() {
		// Only children whose exact class is listed get the inverse scale. At scale 2 they get 0.5
		// about their centre and keep their on-screen size. Subclasses are not matched.
		for (Node child : contentPane.getChildren()) {
			if (!ignoreZoomNodes.contains(child.getClass())) {
				continue;
			}

			// Old transforms are cleared first so inverse scales never stack across calls.
			child.getTransforms().clear();
			child.getTransforms().add(new Scale(1 / scaleValue, 1 / scaleValue,
					child.getBoundsInLocal().getWidth() / 2, child.getBoundsInLocal().getHeight() / 2));
		}

		contentPane.setScaleX(scaleValue);
		contentPane.setScaleY(scaleValue);
	}

	private void onScroll(double wheelDelta, Point2D mousePoint) {
		// The product is truncated towards zero, so a delta of 0.5 with step 5 zooms by 2.
		int deltaZoom = (int) (wheelDelta * zoomDelta);

		setZoomLevel(zoomProperty.get() + deltaZoom, mousePoint);
	}

	public void setZoomLevel(int zoomLevel) {
		setZoomLevel(zoomLevel, null);
	}

	private void setZoomLevel(int zoomLevel, Point2D mousePoint) {
		double zoomFactor = 1;

		Bounds innerBounds = zoomNode.getLayoutBounds();
		Bounds viewportBounds = getViewportBounds();

		// Zoom levels are percentages clamped to [zoomMin, zoomMax], so 150 becomes scale 1.5
		// below.
		if (zoomLevel > zoomMax) {
			zoomLevel = zoomMax;
		} else if (zoomLevel < zoomMin) {
			zoomLevel = zoomMin;
		}

		// zoomFactor is one plus the change in percent points: 100 to 105 gives 1.05, and 105 to
		// 100 gives 0.95.
		if (zoomLevel > zoomProperty.get()) {
			zoomFactor += (((double) (zoomLevel - zoomProperty.get())) / 100);
		} else {
			zoomFactor -= (((double) (zoomProperty.get() - zoomLevel)) / 100);
		}

		zoomProperty.set(zoomLevel);

		// Without a pointer position, the zoom is anchored at the middle of zoomNode's bounds from
		// before rescaling.
		if (mousePoint == null) {
			mousePoint = new Point2D((innerBounds.getWidth()) / 2, (innerBounds.getHeight()) / 2);
		}

		// Offsets are taken in pixels before rescaling, because updateScale and layout change the
		// bounds that Hvalue and Vvalue are measured against.
		double valX = this.getHvalue() * (innerBounds.getWidth() - viewportBounds.getWidth());
		double valY = this.getVvalue() * (innerBounds.getHeight() - viewportBounds.getHeight());

		scaleValue = zoomProperty.get() / 100d;
		scaleProperty.set(scaleValue);
		updateScale();
		layout(); // refresh ScrollPane scroll positions & contentPane bounds

		// The anchor is mapped from the VBox's coordinates into contentPane's unscaled
		// coordinates, so the shift keeps that spot roughly under the pointer.
		Point2D posInZoomTarget = contentPane.parentToLocal(zoomNode.parentToLocal(mousePoint));

		Point2D adjustment = contentPane.getLocalToParentTransform().deltaTransform(posInZoomTarget.multiply((zoomFactor - 1) / scaleValue));

		Bounds updatedInnerBounds = zoomNode.getBoundsInLocal();
		this.setHvalue((valX + adjustment.getX()) / (updatedInnerBounds.getWidth() - viewportBounds.getWidth()));
		this.setVvalue((valY + adjustment.getY()) / (updatedInnerBounds.getHeight() - viewportBounds.getHeight()));

		layout();
	}

	public void zoomIn() {
		setZoomLevel(zoomProperty.get() + zoomDelta);
	}

	public void zoomOut() {
		setZoomLevel(zoomProperty.get() - zoomDelta);
	}

	/**
	 * @param maxZoom
	 *            the maxZoom to set
	 */
	public void setZoomMax(int maxZoom) {
		// Applies from the next zoom change; the current zoom level is not re-clamped.
		this.zoomMax = maxZoom;
	}

	/**
	 * @return the maxZoom
	 */
	public int getZoomMax() {
		return zoomMax;
	}

	/**
	 * @param minZoom
	 *            the minZoom to set
	 */
	public void setZoomMin(int minZoom) {
		this.zoomMin = minZoom;
	}

	/**
	 * @return the minZoom
	 */
	public int getZoomMin() {
		return zoomMin;
	}

	/**
	 * @param zoomDelta
	 *            the zoomDelta to set
	 */
	public void setZoomDelta(int zoomDelta) {
		this.zoomDelta = zoomDelta;
	}

	/**
	 * @return the zoomDelta
	 */
	public int getZoomDelta() {
		return zoomDelta;
	}

}
