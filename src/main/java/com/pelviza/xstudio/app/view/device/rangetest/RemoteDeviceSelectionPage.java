package com.pelviza.xstudio.app.view.device.rangetest;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.action.ScanNetworkAction;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.AbstractPageController;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.util.StringConverter;

/**
 * This abstract class represents both the configuration and results pages of 
 * the remote device selection view.
 */
public abstract class RemoteDeviceSelectionPage {

	// Variables.
	@FXML private Label discoveringDevicesLabel;
	
	@FXML protected ComboBox<NetworkNode> remoteDeviceComboBox;
	@FXML protected Button discoverRemoteDevicesButton;
	
	protected Button saveButton;
	
	protected DigiDevice device;
	protected XBeeDevice localDevice;
	
	protected ScanNetworkAction scanNetworkAction;
	
	protected ListChangeListener<NetworkNode> listener;
	
	protected AbstractPageController parentController;
	
	protected boolean isLocalInAt;
	
	// Helper variables.
	private SimpleBooleanProperty settingApiModeProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Initializes the page by setting up its components.
	 */
	protected void initialize() {
		// Set the combo box converter that helps display MAC addresses in the combo box.
		remoteDeviceComboBox.setConverter(new StringConverter<NetworkNode>() {
			@Override
			public String toString(NetworkNode node) {
				if (node == null)
					return "";
				String result = node.getMacAddress();
				String name = node.getName();
				if (name != null && !name.isEmpty())
					result = String.format("%s - %s", result, name);
				return result;
			}
			
			@Override
			public NetworkNode fromString(String string) {
				// Do nothing.
				return null;
			}
		});
		
		// Set the listener to validate the configuration when a remote device is selected.
		remoteDeviceComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
			validateConfiguration();
		});
	}
	
	/**
	 * Sets the corresponding controller of this page.
	 * 
	 * @param parentController The parent controller of this page.
	 */
	public void setParentController(AbstractPageController parentController) {
		this.parentController = parentController;
	}
	
	/**
	 * Sets the local device associated with the view.
	 * 
	 * @param device The local device of the view.
	 */
	public void setDevice(DigiDevice device) {
		this.device = device;
		this.localDevice = ((LocalXBeeModule)device).getXBeeDevice();
		// Captured once here. Later clicks on the discover button rely on this flag to decide
		// whether to ask for API mode first.
		isLocalInAt = !localDevice.getMode().isApi();
		
		// Filter the remote nodes list to avoid self range testing.
		FilteredList<NetworkNode> list = new FilteredList<>(XStudioAddon.getNetworkDevices(device), p -> !p.getMacAddress().equals(device.addressProperty().get()));
		// The items are a live filtered view of the shared network list, so nodes discovered later
		// show up here without calling setItems again. The local device is excluded by exact
		// address match.
		remoteDeviceComboBox.setItems(list);
		if (remoteDeviceComboBox.getItems().isEmpty()) {
			// If there is no item, just listen to the first included so as to select it at the first moment.
			listener = c -> {
				// Only the first change that brings a node auto-selects it, and only if the user
				// has not picked one already. After that the listener removes itself.
				if (list.size() > 0) {
					if (remoteDeviceComboBox.getSelectionModel().getSelectedItem() == null) {
						// Deferred so the selection changes after the list has finished notifying
						// its listeners.
						Platform.runLater(() -> remoteDeviceComboBox.getSelectionModel().select(0));
					}
					// The field keeps the lambda reachable so it can remove itself.
					list.removeListener(listener);
				}
			};
			list.addListener(listener);
		} else {
			// If not empty, just select the first item.
			remoteDeviceComboBox.getSelectionModel().select(0);
		}
		
		// Disable remote discover button if a discovery for the local device is already in progress.
		discoverRemoteDevicesButton.disableProperty().bind(Bindings.createBooleanBinding(
				() -> XStudioAddon.remoteDiscoveriesInProgressProperty().contains(device),
				XStudioAddon.remoteDiscoveriesInProgressProperty()).or(settingApiModeProperty));
		
		// The label shows while either a discovery is running for this device or the switch to API
		// mode is still in progress.
		discoveringDevicesLabel.visibleProperty().bind(discoverRemoteDevicesButton.disabledProperty());
	}
	
	/**
	 * Sets the save button of this view.
	 * 
	 * @param saveButton The view save button.
	 */
	public void setSaveButton(Button saveButton) {
		this.saveButton = saveButton;
	}
	
	/**
	 * Returns the remote module selected in the range test view.
	 * 
	 * @return The selected remote module on the view, {@code null} if there is no one selected.
	 */
	public XBeeModule getRemoteModule() {
		NetworkNode selectedItem = remoteDeviceComboBox.getSelectionModel().getSelectedItem();
		// Nodes in this list are expected to wrap a RemoteXBeeModule. Any other type makes this
		// cast throw.
		return selectedItem != null ? (RemoteXBeeModule)selectedItem.getDigiDevice() : null;
	}
	
	/**
	 * Searches the given remote module on the view list of remote devices and,
	 * if it is found, selects it.
	 * 
	 * @param remoteModule The remote module to search and select.
	 */
	public void setRemoteModule(XBeeModule remoteModule) {
		// Addresses are compared ignoring case. If no node matches, the current selection stays as
		// it is.
		NetworkNode node = remoteDeviceComboBox.getItems().stream().filter(n -> 
			n.getMacAddress().equalsIgnoreCase((String)remoteModule.addressProperty().get())
		).findAny().orElse(null);
		if (node != null)
			remoteDeviceComboBox.getSelectionModel().select(node);
	}
	
	/**
	 * Stops the remote discovery started from this page, if any.
	 */
	public void popupClosed() {
		// Nothing to stop if discovery was never started from this page.
		if (scanNetworkAction == null)
			return;
		
		// Pause the scan network action and set the remote discovery flag back to false.
		scanNetworkAction.pauseAction();
		XStudioAddon.setRemoteDiscoveryInProgress(device, false);
		// Releases the port marked busy in discoverRemoteDevices.
		parentController.setPortBusy(parentController.getSerialPortFromDevice(device), false);
	}
	
	/**
	 * Handles the action event of the 'Discover remote devices' button.
	 */
	@FXML
	private void handleDiscoverRemoteDevices() {
		// If local module is in AT mode, ask the user to change it to API mode.
		if (isLocalInAt) {
			TabPopupButtonType ret = TabPopup.openQuestion(
					XStudioAddon.getBundle().getString("network.question.api_required.title"),
					XStudioAddon.getBundle().getString("network.question.api_required.description"),
					parentController.getTabController());
			// Any answer other than YES leaves the module in AT mode and starts no discovery.
			if (ret == TabPopupButtonType.YES) {
				// Launch a task to set the module in API mode.
				settingApiModeProperty.set(true);
				// Writing the setting talks to the device, so it runs off the FX thread. Both
				// handlers below run back on the FX thread.
				var task = new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						var module = (LocalXBeeModule)device;
						var firmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmware(module);
						var apSetting = firmware.getAtSetting("AP");
						// Make sure API mode is configured.
						apSetting.setCurrentValue(String.valueOf(XBeeMode.API.getID()));
						var error = XBeeConfiguration.writeSetting(
								((LocalXBeeModule)device).getXBeeDevice(),
								apSetting,
								null);
						// A null result means the write succeeded. Any other value is the error
						// text that the failure popup shows.
						if (error != null)
							throw new Exception(error);
						XStudioAddon.getXBeesManager().synchronizeModuleInformation(
								module,
								parentController.getTabController(),
								null,
								true);
						return null;
					}
				};
				// Show error if the task fails. Continue with the remote discovery otherwise.
				task.setOnSucceeded($ -> {
					// Re-enables the button before discovery starts. The in-progress flag set by
					// discoverRemoteDevices then disables it again.
					settingApiModeProperty.set(false);
					discoverRemoteDevices();
				});
				task.setOnFailed($ -> {
					settingApiModeProperty.set(false);
					TabPopup.openError(
							XStudioAddon.getBundle().getString("network.error.api_required.title"),
							task.getException().getMessage(),
							parentController.getTabController());
				});
				// A plain thread with no executor. The task's own handlers clear the busy flag on
				// both outcomes.
				new Thread(task).start();
			}
		} else {
			// Local module is in API mode. Continue with the remote discovery.
			discoverRemoteDevices();
		}
	}
	
	/**
	 * Discover the network nodes starting from the parent XBee device.
	 */
	private void discoverRemoteDevices() {
		// If there is no network yet, show a message in the devices list explaining
		// that a discovery is in progress.
		if (remoteDeviceComboBox.getPlaceholder() == null && remoteDeviceComboBox.getItems().isEmpty())
			remoteDeviceComboBox.setPlaceholder(new Label(XStudioAddon.getBundle().getString("remote_discovery.task.discovery")));
		
		// If there is no scan network action yet, create it.
		if (scanNetworkAction == null)
			scanNetworkAction = new ScanNetworkAction(device, parentController.getTabController());
		// Start the scan network action to perform the network discovery.
		scanNetworkAction.startAction();
		
		// Set the remote discovery flag to true.
		XStudioAddon.setRemoteDiscoveryInProgress(device, true);
		// The port stays busy until popupClosed releases it.
		parentController.setPortBusy(parentController.getSerialPortFromDevice(device), true);
	}
	
	/**
	 * Enables or disables the page elements and return buttons based on the
	 * status of the configuration.
	 */
	protected abstract void validateConfiguration();
}
