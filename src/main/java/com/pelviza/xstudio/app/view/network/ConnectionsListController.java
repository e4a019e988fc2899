/*
 * Fills a grid with one numbered row per accepted connection of a chosen node, showing the remote
 * peer's address, role, 16-bit address, link quality and status. setNetworkNode must be called
 * before setConnections, because both the filter and the direction test compare against that
 * node's MAC address. Each setConnections call first runs clearConnections, which keeps row 0, and
 * then appends rows from 1 upward. When a connection carries no remote Node object, the role and
 * short address come from the node looked up by address on the node's local device.
 */
package com.pelviza.xstudio.app.view.network;

import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.utils.ConnectionUtils;
import com.jfoenix.controls.JFXDialog;

import java.util.Iterator;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class ConnectionsListController {

	// VARIABLES.

	@FXML private GridPane connectionsGrid;

	private NetworkNode networkNode;

	private JFXDialog parentDialog;

	/**
	 * Index of the last data row added; 0 means none, since row 0 is never cleared.
	 */
	private int rowIndex = 0;

	// PUBLIC METHODS.

	public void setNetworkNode(NetworkNode networkNode) {
		this.networkNode = networkNode;
	}

	/**
	 * Sets the dialog that shows this list.
	 */
	public void setParentDialog(JFXDialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	public void setConnections(List<Connection> connections) {
		// Clear previous connections.
		clearConnections();
		// Add a row for each connection.
		for (Connection connection:connections) {
			// A connection is listed only when the helper returns true for this node's MAC
			// address; all other connections are skipped without taking a row number.
			if (ConnectionUtils.isOutgoingConnection(connection, networkNode.getMacAddress()) == false)
				continue;

			// The comparison ignores case, so MAC letter casing does not matter. When this node is
			// the destination, the remote peer is the source, and otherwise it is the destination.
			boolean incoming = connection.getDestinationAddress().equalsIgnoreCase(networkNode.getMacAddress());
			Node remote = incoming ? connection.getSource() : connection.getDestination();
			String address = incoming ? connection.getSourceAddress() : connection.getDestinationAddress();

			// Create row constraints.
			connectionsGrid.getRowConstraints().add(new RowConstraints(-1));

			// The index is incremented before use, so the first data row lands at 1 and below the
			// kept row 0.
			rowIndex++;

			// Number label.
			Label numberLabel = new Label(String.valueOf(rowIndex));
			connectionsGrid.getChildren().add(numberLabel);
			GridPane.setColumnIndex(numberLabel, 0);
			GridPane.setRowIndex(numberLabel, rowIndex);
			GridPane.setMargin(numberLabel, new Insets(0, 0, 0, 5));

			// Address label.
			Label addressLabel = new Label(address);
			connectionsGrid.getChildren().add(addressLabel);
			GridPane.setColumnIndex(addressLabel, 1);
			GridPane.setRowIndex(addressLabel, rowIndex);

			// Role label.
			Label roleValue = new Label(remote != null ? remote.getDeviceRole().getName() : getNodeByAddress(address).roleProperty().get().getName());
			connectionsGrid.getChildren().add(roleValue);
			GridPane.setColumnIndex(roleValue, 2);
			GridPane.setRowIndex(roleValue, rowIndex);

			// 16-bit address label.
			Label shortAddressValue = new Label(remote != null ? remote.get16bitAddress() : getNodeByAddress(address).getNwkAddress());
			connectionsGrid.getChildren().add(shortAddressValue);
			GridPane.setColumnIndex(shortAddressValue, 3);
			GridPane.setRowIndex(shortAddressValue, rowIndex);

			// LQI label, in the direction towards this node.
			Label lqiValue = new Label(incoming ? connection.getLQIDestinationSource() : connection.getLQISourceDestination());
			connectionsGrid.getChildren().add(lqiValue);
			GridPane.setColumnIndex(lqiValue, 4);
			GridPane.setRowIndex(lqiValue, rowIndex);

			// Status label, in the direction towards this node.
			Label statusValue = new Label(incoming ? connection.getStatusDestinationSource().getName() : connection.getStatusSourceDestination().getName());
			connectionsGrid.getChildren().add(statusValue);
			GridPane.setColumnIndex(statusValue, 5);
			GridPane.setRowIndex(statusValue, rowIndex);
			GridPane.setMargin(statusValue, new Insets(0, 5, 0, 0));
		}
	}

	public void clearConnections() {
		// Removing through the iterator allows deleting children during the loop without a
		// ConcurrentModificationException.
		for (Iterator<javafx.scene.Node> j = connectionsGrid.getChildren().iterator(); j.hasNext();) {
			javafx.scene.Node node = j.next();
			// Children that have no row index, and those in row 0, are kept.
			if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node).intValue() > 0)
				j.remove();
		}
		// The first row constraint is kept and all later ones are dropped, matching the children
		// that were removed.
		while (connectionsGrid.getRowConstraints().size() > 1)
			connectionsGrid.getRowConstraints().remove(1);
		// Resetting the index restarts the numbering at 1 for the next setConnections call.
		rowIndex = 0;
	}

	// PRIVATE METHODS.

	private NetworkNode getNodeByAddress(String address) {
		// The lookup is scoped to the local device of the current network node.
		return (XStudioAddon.getNetworkDeviceByAddress(networkNode.getLocalDevice(), address));
	}

}
