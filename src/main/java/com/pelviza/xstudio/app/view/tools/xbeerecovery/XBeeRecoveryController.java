/*
 * Runs firmware recovery for a radio reached only through a serial port, with no device object.
 * initialize loads one of two firmware selector layouts, ties the start button to the selector's
 * validity and the chosen port, and starts a background port scan. The scan task builds the port
 * list off the UI thread and hands it over with runLater; its success and failure handlers close
 * the progress popup and pick a port. startProcess runs the update on the selected port, marks the
 * port busy while it runs and reports the outcome on the result controller.
 */
package com.pelviza.xstudio.app.view.tools.xbeerecovery;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.FirmwareUpdateManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.popup.ProgressPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.view.device.fwupdate.AbstractFirmwareSelectorController;
import com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.osgi.service.event.Event;

public class XBeeRecoveryController extends AbstractUpdateController {

	// Variables.
	@FXML private GridPane contentPane;
	@FXML private ComboBox<String> portComboBox;
	@FXML private Button refreshPortsButton;

	private AbstractFirmwareSelectorController fwSelectorController;
	private FirmwareUpdateManager fwUpdateManager;
	private ObservableList<String> portsList = FXCollections.observableArrayList();
	private ProgressPopup progressPopup;
	private StringProperty selectedPortProperty = new SimpleStringProperty(null);

	@FXML
	public void initialize() {
		
		initializeControls();

		// Initialize variables.
		fwUpdateManager = XStudioAddon.getFirmwareUpdateManager();

		try {
			// Load the FXML content.
			boolean noProducts =  XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts().size() == 0;
			// An empty product list loads the full FirmwareSelector layout; with at least one
			// product the SimpleFirmwareSelector is used. The bundle is set before load so the
			// layout's keys resolve.
			FXMLLoader ldr = new FXMLLoader(this.getClass().getResource(noProducts ? 
				"/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareSelector.fxml" : 
				"/com/pelviza/xstudio/app/view/device/fwupdate/SimpleFirmwareSelector.fxml"));
			ldr.setResources(XStudioAddon.getBundle());
			Pane rootPane = ldr.load();
			// The selector pane goes into column 0, row 1 of the grid.
			contentPane.add(rootPane, 0, 1);

			// Obtain the controller.
			fwSelectorController = (AbstractFirmwareSelectorController)ldr.getController();
			// Recovery mode with no device, matching the null device passed to updateFirmware in
			// startProcess.
			fwSelectorController.setRecovery(true);
			fwSelectorController.setDevice(null);
		} catch (IOException e) {
			// A load failure is only logged and initialization carries on.
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}

		// Bind the button disable property to the firmware selection panel valid property and the port selection.
		startButton.setDisable(true);
		// Start stays disabled until the selector reports a valid firmware and a port is selected;
		// the binding replaces the value set just above.
		startButton.disableProperty().bind(fwSelectorController.validProperty().not().or(selectedPortProperty.isNull()));

		// Port combobox initialization.
		portComboBox.setItems(portsList);
		// Mirroring the combo selection into selectedPortProperty lets the binding and
		// startProcess read the port without the combo box.
		portComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			selectedPortProperty.set(newVal);
		});

		// Ports are scanned once here; refreshPorts is also annotated for FXML so the layout can
		// call it.
		refreshPorts();
	}

	@FXML
	@Override
	protected void handleStartClicked() {
		// Firmware compatibility is checked first, then canStartProcess for the selected port; if
		// either fails, the method returns without starting.
		if (!XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().checkXbeeStudioCompatible(fwSelectorController.getSelectedFirmware(), tabController))
			return;
		if (!canStartProcess(selectedPortProperty.get()))
			return;

		super.handleStartClicked();
	}

	@Override
	public void handleEvent(Event event) {
		// Do nothing.
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.fwupdate.AbstractUpdateController#
	 * startProcess()
	 */
	@Override
	protected void startProcess() {
		updateInProgress = true;
		int numUpdatedNodes = 0;
		setPortBusy(selectedPortProperty.get(), true);
		// The call blocks until done and takes a null device plus the port name, along with the
		// selector's firmware, force-modem, modem version and reset-defaults options; its boolean
		// picks the message below.
		boolean result = fwUpdateManager.updateFirmware(null, selectedPortProperty.get(), 
				fwSelectorController.getSelectedFirmware(), new LocalUpdateListener(tabController),
				tabController, fwSelectorController.getForceModemUpdate(), 
				fwSelectorController.getModemVersionName(), fwSelectorController.getResetDefaults());

		if (result) {
			resultController.getProgressControl().setSuccess(XStudioAddon.getBundle().getString("fwupdate.update_success"));
		} else {
			resultController.getProgressControl().setError(XStudioAddon.getBundle().getString("fwupdate.update_error"));
		}
		// Back is re-enabled and the busy flags cleared only after the result is shown.
		resultController.getBackButton().setDisable(false);
		updateInProgress = false;
		setPortBusy(selectedPortProperty.get(), false);
	}

	@Override
	protected void setTopBarInfo() {
		// Nothing to set.
	}

	/**
	 * Always true, since recovery has no device to check.
	 */
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		// Recovery mode does not need to verify a device.
		return true;
	}

	@Override
	protected void executePostInitActions() {
		// Nothing to do.
	}

	@FXML
	private void refreshPorts() {
		// The popup is created before the task starts so the task's handlers can close it; each
		// refresh replaces progressPopup.
		displayProgressBarPopup();
		startTask(createRefreshPortsTask());
	}
	
	@Override
	public void setTabController(TabController tabController) {
		super.setTabController(tabController);
		// The selector controller is created in initialize, so this must run after FXML loading.
		fwSelectorController.setTabcontroller(tabController);
	}

	@Override
	protected void deviceUpdated() {

	}

	/**
	 * Displays the progress bar popup.
	 */
	private void displayProgressBarPopup() {
		progressPopup = new ProgressPopup(tabController, true);
		progressPopup.setTitle(XStudioAddon.getBundle().getString("xbeerecovery.list_ports"));
		progressPopup.show();
	}

	/**
	 * Starts the given task thread.
	 * 
	 * @param operationTask The task operation.
	 */
	private void startTask(Task<?> operationTask) {
		Thread th = new Thread(operationTask);
		// A daemon thread, so a running scan does not keep the JVM alive on exit.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Creates the operation task to refresh ports.
	 * 
	 * @return The task configured to refresh ports.
	 */
	public Task<String> createRefreshPortsTask() {
		Task<String> operationTask = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// Enumeration runs on the worker thread; only each port's name is kept.
				List<String> portNames = XStudioAddon.refreshPorts().stream().map(portInfo -> portInfo.getPortName()).collect(Collectors.toList());
				// The list backs the combo box, so changes go to the FX thread. The previous port
				// is read before clear and reselected if still listed, e.g. COM3 selected and a
				// new list COM1, COM3 keeps COM3.
				Platform.runLater(() -> {					
					String previousPort = selectedPortProperty.get();
					portsList.clear();
					portsList.addAll(portNames);
					if (previousPort != null && portsList.contains(previousPort))
						portComboBox.getSelectionModel().select(previousPort);
				});
				// The task value is unused; results reach the UI only through runLater.
				return null;
			}
		};

		// Both handlers run on the FX thread and close the popup before choosing a port.
		operationTask.setOnSucceeded(event -> {
			if (progressPopup != null)
				progressPopup.close();
			selectConfiguredPort();
		});

		operationTask.setOnFailed(event -> {
			if (progressPopup != null)
				progressPopup.close();
			selectConfiguredPort();

			// The localized description is formatted with the exception's message.
			Platform.runLater(() -> XStudioAddon.openError(XStudioAddon.getBundle().getString("xbeerecovery.list_ports.error.title"), 
					MessageFormat.format(XStudioAddon.getBundle().getString("xbeerecovery.list_ports.error.desc"), event.getSource().getException().getMessage())));
		});
		return operationTask;
	}

	/**
	 * select the configured port
	 */
	private void selectConfiguredPort() {
		// With an empty list nothing is selected. Otherwise the remembered port wins if listed,
		// else the first entry, e.g. list COM1, COM4 with COM3 remembered selects COM1.
		if (!portsList.isEmpty()) {
			if (selectedPortProperty.get() != null && portComboBox.getItems().contains(selectedPortProperty.get())) {
				portComboBox.getSelectionModel().select(selectedPortProperty.get());
			} else {
				portComboBox.getSelectionModel().select(0);
			}
		}
	}

	@Override
	public boolean showCloseMessage() {
		TabPopup.openInformation(XStudioAddon.getBundle().getString("close_tab.title"),XStudioAddon.getBundle().getString("close_tab.description.recovery"), tabController);
		return false;
	}

	/**
	 * Recovery returns false for sharing, closing and stopping the device connection alike.
	 */
	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}

	@Override
	public boolean canCloseDeviceConnection() {
		return false;
	}

	@Override
	public boolean stopDeviceProcess(String message) {
		return false;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.RECOVERY;
	}
}
