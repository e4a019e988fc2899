// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served; the served
// com.brunomnsilva:smartgraph lacks node-hosting vertices, two arrows per edge, parent links and the
// parent/radial placements). A Pane that draws a Graph: one SmartGraphVertexNode a vertex, one
// SmartGraphEdgeLine (with its source and destination arrows) an edge. update/updateAndWait bring the
// view in line with the graph from any thread; the placement strategy places the vertices (again after
// vertices are added, on placeNodes and on the first layout); automatic layout moves them by spring
// forces (repulsion between all vertices, attraction along edges towards the attraction scale).
package com.selrario.smartgraph.graphview;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.selrario.smartgraph.graph.Edge;
import com.selrario.smartgraph.graph.Graph;
import com.selrario.smartgraph.graph.Vertex;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;

public class SmartGraphPanel<V, E> extends Pane {

	/** Largest move of a vertex in one frame of the automatic layout. */
	private static final double MAX_STEP = 10;

	private final Graph<V, E> graph;
	private final SmartGraphProperties properties;
	private final SmartPlacementStrategy placementStrategy;
	private final Map<Vertex<V>, SmartGraphVertexNode<V>> vertexNodes = new ConcurrentHashMap<>();
	private final Map<Edge<E, V>, SmartGraphEdgeLine<V, E>> edgeLines = new ConcurrentHashMap<>();
	private final BooleanProperty automaticLayout = new SimpleBooleanProperty(false);
	private final AnimationTimer layoutTimer;

	private volatile boolean initialized;
	private volatile boolean allowNodesDrag;
	private volatile boolean nodesCanExceedLimits;
	private volatile double attractionScale;
	private IPanelScaleListener panelScaleListener;
	// A placement waits for the panel to get a size (FX thread only).
	private boolean placementPending;

	public SmartGraphPanel(Graph<V, E> graph, SmartGraphProperties properties, SmartPlacementStrategy placementStrategy) {
		this(graph, properties, placementStrategy, null);
	}

	public SmartGraphPanel(Graph<V, E> graph, SmartGraphProperties properties, SmartPlacementStrategy placementStrategy,
			URI cssFile) {
		this.graph = graph;
		this.properties = properties != null ? properties : new SmartGraphProperties();
		this.placementStrategy = placementStrategy != null ? placementStrategy : new SmartCircularSortedPlacementStrategy();
		this.allowNodesDrag = this.properties.getVertexAllowUserMove();
		this.attractionScale = this.properties.getAttractionScale();
		getStyleClass().add("graph");
		if (cssFile != null)
			getStylesheets().add(cssFile.toString());
		layoutTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				if (automaticLayout.get())
					applyForces();
			}
		};
	}

	/**
	 * Starts the panel: draws the graph and places it once the panel has a size. Any thread.
	 */
	public void init() {
		initialized = true;
		runOnFx(() -> {
			syncView();
			placementPending = true;
			requestLayout();
			layoutTimer.start();
		});
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Brings the view in line with the graph (any thread; returns at once).
	 */
	public void update() {
		runOnFx(this::syncView);
	}

	/**
	 * Brings the view in line with the graph and waits for it (any thread but must not be called
	 * while the JavaFX thread waits for the caller).
	 */
	public void updateAndWait() {
		if (Platform.isFxApplicationThread()) {
			syncView();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				syncView();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public BooleanProperty automaticLayoutProperty() {
		return automaticLayout;
	}

	/**
	 * Places the vertices with the placement strategy in the current size of the panel.
	 */
	public void placeNodes() {
		placeNodes(getWidth(), getHeight(), true);
	}

	/**
	 * Places the vertices with the placement strategy in the given size.
	 *
	 * @param force {@code false} leaves the vertices alone while the automatic layout moves them.
	 */
	public void placeNodes(double width, double height, boolean force) {
		if (!force && automaticLayout.get())
			return;
		placementStrategy.placingRequested();
		runOnFx(() -> {
			try {
				place(width, height);
			} finally {
				placementStrategy.placingDone();
			}
		});
	}

	public void setAllowNodesDrag(boolean allowNodesDrag) {
		this.allowNodesDrag = allowNodesDrag;
	}

	/**
	 * {@code true} lets vertices be placed or dragged beyond the panel's size (the panel grows).
	 */
	public void setNodesCanExceedLimits(boolean nodesCanExceedLimits) {
		this.nodesCanExceedLimits = nodesCanExceedLimits;
	}

	public void setPanelScaleListener(IPanelScaleListener panelScaleListener) {
		this.panelScaleListener = panelScaleListener;
	}

	/**
	 * Sets the length edges tend to in the automatic layout.
	 */
	public void setAttractionScale(double attractionScale) {
		this.attractionScale = attractionScale;
	}

	public SmartStylableNode getStylableVertex(V element) {
		for (SmartGraphVertexNode<V> node : vertexNodes.values()) {
			if (node.getUnderlyingVertex().element().equals(element))
				return node;
		}
		return null;
	}

	public SmartStylableNode getStylableEdge(E element) {
		SmartGraphEdgeLine<V, E> line = lineOf(element);
		return line;
	}

	public SmartStylableNode getStylableSourceArrow(E element) {
		SmartGraphEdgeLine<V, E> line = lineOf(element);
		return line == null ? null : line.getSourceArrow();
	}

	public SmartStylableNode getStylableDestinationArrow(E element) {
		SmartGraphEdgeLine<V, E> line = lineOf(element);
		return line == null ? null : line.getDestinationArrow();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (placementPending && getWidth() > 0 && getHeight() > 0)
			place(getWidth(), getHeight());
	}

	private SmartGraphEdgeLine<V, E> lineOf(E element) {
		for (SmartGraphEdgeLine<V, E> line : edgeLines.values()) {
			if (line.getUnderlyingEdge().element().equals(element))
				return line;
		}
		return null;
	}

	private List<SmartGraphVertexNode<V>> orderedVertexNodes() {
		List<SmartGraphVertexNode<V>> nodes = new ArrayList<>();
		for (Vertex<V> vertex : graph.vertices()) {
			SmartGraphVertexNode<V> node = vertexNodes.get(vertex);
			if (node != null)
				nodes.add(node);
		}
		return nodes;
	}

	/* FX thread. */
	private void place(double width, double height) {
		if (width <= 0 || height <= 0) {
			placementPending = true;
			return;
		}
		placementPending = false;
		List<SmartGraphVertexNode<V>> nodes = orderedVertexNodes();
		placementStrategy.place(width, height, nodes);
		nodes.forEach(this::keepInside);
	}

	/* FX thread: removes the views of what left the graph and adds views for what came in. */
	private void syncView() {
		Collection<Vertex<V>> vertices = graph.vertices();
		Collection<Edge<E, V>> edges = graph.edges();
		Map<Vertex<V>, Boolean> liveVertices = new IdentityHashMap<>();
		vertices.forEach(v -> liveVertices.put(v, Boolean.TRUE));
		Map<Edge<E, V>, Boolean> liveEdges = new IdentityHashMap<>();
		edges.forEach(e -> liveEdges.put(e, Boolean.TRUE));

		for (Edge<E, V> edge : new ArrayList<>(edgeLines.keySet())) {
			if (!liveEdges.containsKey(edge))
				removeLine(edgeLines.remove(edge));
		}
		for (Vertex<V> vertex : new ArrayList<>(vertexNodes.keySet())) {
			if (!liveVertices.containsKey(vertex))
				getChildren().remove(vertexNodes.remove(vertex));
		}

		boolean added = false;
		for (Vertex<V> vertex : vertices) {
			if (!vertexNodes.containsKey(vertex)) {
				addVertexNode(vertex);
				added = true;
			}
		}
		for (Edge<E, V> edge : edges) {
			if (edgeLines.containsKey(edge))
				continue;
			SmartGraphVertexNode<V> outbound = vertexNodes.get(edge.vertices()[0]);
			SmartGraphVertexNode<V> inbound = vertexNodes.get(edge.vertices()[1]);
			SmartGraphEdgeLine<V, E> line = new SmartGraphEdgeLine<>(edge, outbound, inbound);
			edgeLines.put(edge, line);
			// Lines and arrows go behind the vertices.
			getChildren().add(0, line.getDestinationArrow());
			getChildren().add(0, line.getSourceArrow());
			getChildren().add(0, line);
		}
		if (added && initialized && !automaticLayout.get())
			place(getWidth(), getHeight());
	}

	private void addVertexNode(Vertex<V> vertex) {
		SmartGraphVertexNode<V> node = new SmartGraphVertexNode<>(vertex, properties.getVertexWidth(),
				properties.getVertexHeight());
		// A new vertex starts beside its parent, else in the middle.
		SmartGraphVertexNode<V> parent = vertex.getParentVertex() == null ? null : vertexNodes.get(vertex.getParentVertex());
		if (parent != null)
			node.setPosition(parent.getPositionCenterX() + 20 * (Math.random() - 0.5),
					parent.getPositionCenterY() + node.getNodeHeight());
		else
			node.setPosition(getWidth() / 2 + 20 * (Math.random() - 0.5), getHeight() / 2 + 20 * (Math.random() - 0.5));
		enableDrag(node);
		vertexNodes.put(vertex, node);
		getChildren().add(node);
	}

	private void removeLine(SmartGraphEdgeLine<V, E> line) {
		getChildren().removeAll(line, line.getSourceArrow(), line.getDestinationArrow());
		if (line.getAttachedLabel() != null)
			getChildren().remove(line.getAttachedLabel());
	}

	private void enableDrag(SmartGraphVertexNode<V> node) {
		double[] press = new double[4];
		node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
			if (!allowNodesDrag || event.getButton() != MouseButton.PRIMARY)
				return;
			press[0] = event.getScreenX();
			press[1] = event.getScreenY();
			press[2] = node.getPositionCenterX();
			press[3] = node.getPositionCenterY();
			node.dragging = true;
		});
		node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, event -> {
			if (!node.dragging)
				return;
			double scale = panelScaleListener == null ? 1 : panelScaleListener.getScale();
			if (scale <= 0)
				scale = 1;
			node.setPosition(press[2] + (event.getScreenX() - press[0]) / scale,
					press[3] + (event.getScreenY() - press[1]) / scale);
			keepInside(node);
		});
		node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> node.dragging = false);
	}

	private void keepInside(SmartGraphVertexNode<V> node) {
		if (nodesCanExceedLimits || getWidth() <= 0 || getHeight() <= 0)
			return;
		double halfWidth = node.getNodeWidth() / 2;
		double halfHeight = node.getNodeHeight() / 2;
		double x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, node.getPositionCenterX()));
		double y = Math.max(halfHeight, Math.min(getHeight() - halfHeight, node.getPositionCenterY()));
		node.setPosition(x, y);
	}

	/* FX thread: one step of the spring layout. */
	private void applyForces() {
		List<SmartGraphVertexNode<V>> nodes = new ArrayList<>(vertexNodes.values());
		Map<SmartGraphVertexNode<V>, double[]> forces = new IdentityHashMap<>();
		double repulsion = properties.getRepulsionForce();
		double attraction = properties.getAttractionForce();
		double scale = Math.max(1, attractionScale);
		for (SmartGraphVertexNode<V> node : nodes)
			forces.put(node, new double[2]);

		for (int i = 0; i < nodes.size(); i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				SmartGraphVertexNode<V> a = nodes.get(i);
				SmartGraphVertexNode<V> b = nodes.get(j);
				double dx = a.getPositionCenterX() - b.getPositionCenterX();
				double dy = a.getPositionCenterY() - b.getPositionCenterY();
				double distance = Math.max(1, Math.hypot(dx, dy));
				if (dx == 0 && dy == 0) {
					dx = Math.random() - 0.5;
					dy = Math.random() - 0.5;
				}
				double force = repulsion / (distance * distance);
				addForce(forces.get(a), dx, dy, distance, force);
				addForce(forces.get(b), -dx, -dy, distance, force);
			}
		}
		for (SmartGraphEdgeLine<V, E> line : edgeLines.values()) {
			SmartGraphVertexNode<V> a = vertexNodes.get(line.getUnderlyingEdge().vertices()[0]);
			SmartGraphVertexNode<V> b = vertexNodes.get(line.getUnderlyingEdge().vertices()[1]);
			if (a == null || b == null || a == b)
				continue;
			double dx = b.getPositionCenterX() - a.getPositionCenterX();
			double dy = b.getPositionCenterY() - a.getPositionCenterY();
			double distance = Math.max(1, Math.hypot(dx, dy));
			double force = attraction * Math.log(distance / scale);
			addForce(forces.get(a), dx, dy, distance, force);
			addForce(forces.get(b), -dx, -dy, distance, force);
		}
		for (SmartGraphVertexNode<V> node : nodes) {
			if (node.dragging)
				continue;
			double[] force = forces.get(node);
			double stepX = Math.max(-MAX_STEP, Math.min(MAX_STEP, force[0]));
			double stepY = Math.max(-MAX_STEP, Math.min(MAX_STEP, force[1]));
			if (Math.abs(stepX) < 0.05 && Math.abs(stepY) < 0.05)
				continue;
			node.setPosition(node.getPositionCenterX() + stepX, node.getPositionCenterY() + stepY);
			keepInside(node);
		}
	}

	private static void addForce(double[] total, double dx, double dy, double distance, double force) {
		total[0] += dx / distance * force;
		total[1] += dy / distance * force;
	}

	private static void runOnFx(Runnable runnable) {
		if (Platform.isFxApplicationThread())
			runnable.run();
		else
			Platform.runLater(runnable);
	}
}
