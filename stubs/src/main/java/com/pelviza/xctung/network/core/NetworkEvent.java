/*
 * Replacement library part (stubs/): stands in for the absent xctung network library.
 * Nodes a scan found or lost, with a parallel list telling which (true = found).
 */
package com.pelviza.xctung.network.core;

import java.util.ArrayList;
import java.util.List;

import com.pelviza.xctung.network.core.model.Node;

public class NetworkEvent {

	private final List<Node> nodes = new ArrayList<>();
	private final List<Boolean> addedStatus = new ArrayList<>();
	private final boolean forceRemove;

	public NetworkEvent(boolean forceRemove) {
		this.forceRemove = forceRemove;
	}

	public void addNode(Node node, boolean added) {
		nodes.add(node);
		addedStatus.add(added);
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public List<Boolean> getAddedStatus() {
		return addedStatus;
	}

	/**
	 * @return Whether lost nodes must be removed even if the user keeps unreachable nodes.
	 */
	public boolean getForceRemove() {
		return forceRemove;
	}
}
