package com.selrario.smartgraph.graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selrario.smartgraph.graph.DigraphEdgeList;
import com.selrario.smartgraph.graph.Graph;
import com.selrario.smartgraph.graph.Vertex;

import javafx.application.Platform;

class SmartGraphPanelTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Started by another test.
		}
	}

	@Test
	void parentStrategyPlacesChildrenBelowTheirParent() throws InterruptedException {
		Graph<String, String> graph = new DigraphEdgeList<>();
		Vertex<String> root = graph.insertVertex("root");
		Vertex<String> a = graph.insertVertex("a", "root");
		Vertex<String> b = graph.insertVertex("b", "root");
		Vertex<String> c = graph.insertVertex("c");
		c.setParentVertex(a);
		graph.insertEdge(a, root, "a-root");
		graph.insertEdge(b, root, "b-root");
		graph.insertEdge(c, a, "c-a");
		SmartParentPlacementStrategy strategy = new SmartParentPlacementStrategy();
		SmartGraphPanel<String, String> panel = new SmartGraphPanel<>(graph, new SmartGraphProperties(), strategy);

		panel.updateAndWait();
		panel.placeNodes(600, 400, true);
		for (int i = 0; i < 250 && strategy.isPlacingInProgress(); i++)
			Thread.sleep(20);

		assertFalse(strategy.isPlacingInProgress());
		assertTrue(y(panel, "a") > y(panel, "root"));
		assertEquals(y(panel, "a"), y(panel, "b"));
		assertTrue(y(panel, "c") > y(panel, "a"));
		assertTrue(x(panel, "a") < x(panel, "root") && x(panel, "root") < x(panel, "b"));
		assertEquals(x(panel, "a"), x(panel, "c"));
	}

	private static double x(SmartGraphPanel<String, String> panel, String element) {
		return ((SmartGraphVertexNode<?>) panel.getStylableVertex(element)).getPositionCenterX();
	}

	private static double y(SmartGraphPanel<String, String> panel, String element) {
		return ((SmartGraphVertexNode<?>) panel.getStylableVertex(element)).getPositionCenterY();
	}
}
