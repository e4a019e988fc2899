/*
 * Keeps an on-screen list of process IDs for XBee connections and processes. After initialize
 * registers this object with the connections manager, connect and process-start callbacks add an
 * ID, and disconnect and process-stop callbacks remove one. Each change is queued with
 * Platform.runLater, so the observable list bound to the ListView is changed only on the JavaFX
 * application thread.
 */
package com.pelviza.xstudio.app.view;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.listeners.IXBeeConnectionListener;
import com.pelviza.xctung.xbee.XBeeAddon;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

public class ConnectionsManagerController implements IXBeeConnectionListener {

	// ------------------------ Attributes ----------------------------
	
	@FXML
	private ListView<String> workingProcessesList;

	private ObservableList<String> workingProcesses = FXCollections.observableArrayList();
	
	// ----------------------------------------------------------------
	
	@FXML
	private void initialize() {
		XBeeAddon.getXBeeConnectionsManager().addXBeeDevicesListener(this);
		workingProcessesList.setItems(workingProcesses);
	}
	
	@Override
	public void deviceConnected(XBeeDevice device, String processId) {
		addProcessID(processId);
	}

	@Override
	public void deviceAboutToDisconnect(XBeeDevice device, String processId) {
		// Do nothing.
	}

	@Override
	public void deviceDisconnected(XBeeDevice device, String processId) {
		removeProcessID(processId);
	}

	@Override
	public void processStarted(String processId, XBeeDevice device) {
		addProcessID(processId);
	}

	@Override
	public void processStopped(String processId, XBeeDevice device) {
		removeProcessID(processId);
	}
	
	// ----------------------------------------------------------------
	
	private void addProcessID(String processID) {
		Platform.runLater(() -> {
			// The contains check keeps each ID listed once, even when both deviceConnected and
			// processStarted report the same ID.
			if (!workingProcesses.contains(processID))
				workingProcesses.add(processID);
		});
	}
	
	private void removeProcessID(String processID) {
		Platform.runLater(() -> {
			// Because IDs are never duplicated, one remove clears the entry, and an unknown ID
			// leaves the list unchanged.
			if (workingProcesses.contains(processID))
				workingProcesses.remove(processID);
		});
	}
}
