/*
 * Drives the firmware update tab for a local XBee module, a cloud XBee module or a gateway, and
 * works in one of two modes chosen in initialize from the device type. For gateways it hides the
 * local update controls and opens the gateway's firmware page through a local proxy in the desktop
 * browser. For modules it loads a firmware selector view, enables the start button from the
 * selector's state and, once the inherited start flow calls startProcess, hands the chosen
 * firmware to the shared FirmwareUpdateManager. The gwFirmwareInitialized flag links the
 * background browser launch to the visibility of the gateway panel.
 */
package com.pelviza.xstudio.app.view.device.fwupdate;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.FirmwareUpdateManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.models.AbstractGateway;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.product.XBeeProductFirmware;
import com.pelviza.xstudio.app.utils.GatewayProxy;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Controller class for the Firmware Update view.
 */
public class FirmwareUpdateController extends AbstractUpdateController
		implements
		INavigationTabListener {
	
	// Constants.
	private static final String PROXY_FW_URL = "http://localhost:%s/firmware/";
	
	@FXML
	private Label oldXBeeProductLabel;
	@FXML
	private Label oldFirmwareVersionLabel;
	@FXML
	private Label newXBeeProductLabel;
	@FXML
	private Label newFirmwareVersionLabel;
	@FXML
	private HBox fwSelectorHBox;
	@FXML
	private StackPane gwStackPane;
	@FXML
	private VBox gwFirmwareVBox;
	@FXML
	private VBox loadingVBox;
	@FXML
	private Button openBrowserButton;
	@FXML
	private Label gwInstructionsLabel;
	
	/**
	 * Created only in the module branch of initialize; in gateway mode it stays null, which is why
	 * deviceUpdated checks it.
	 */
	private AbstractFirmwareSelectorController firmwareSelectorController;
	private FirmwareUpdateManager manager;
	
	/**
	 * Starts false so the gateway panel stays hidden until the browser launch attempt has
	 * finished, whether or not it succeeded.
	 */
	private SimpleBooleanProperty gwFirmwareInitialized = new SimpleBooleanProperty(false);
	
	/**
	 * Class constructor.
	 * 
	 * @param device        Device whose firmware will be updated.
	 * @param tabController The Tab controller of this updater.
	 */
	public FirmwareUpdateController(
			DigiDevice device,
			TabController tabController) {
		// The tab controller is set before the device, so the module-only wiring in
		// setTabController depends on what device holds at that moment.
		setTabController(tabController);
		setDevice(device);
	}
	
	// ------------------------
	//  Logical Methods
	// ------------------------
	@FXML
	public void initialize() {
		initializeControls();
		
		if (device instanceof AbstractGateway) {
			// This URL only fills the instruction text so the user can open the gateway page by
			// hand; the button itself opens a local proxy URL instead.
			String str_url = String.format("https://%s/firmware/", ((Gateway) device).getMainIPAddress().getHostAddress());
			gwInstructionsLabel.setText(MessageFormat.format(
					XStudioAddon.getBundle().getString("gateway.open_browser.label"),
					"Firmware Update",
					str_url));
			// Gateways have no local start flow, so the start button is removed from layout and
			// the loading indicator is shown until handleOpenGWFirmwareInBrowser finishes.
			startButton.setVisible(false);
			startButton.setManaged(false);
			loadingVBox.setVisible(true);
			loadingVBox.setManaged(true);
			gwFirmwareVBox.visibleProperty().bind(gwFirmwareInitialized);
			handleOpenGWFirmwareInBrowser();
		} else {
			gwStackPane.setVisible(false);
			gwStackPane.setManaged(false);

			manager = XStudioAddon.getFirmwareUpdateManager();
			try {
				// With no XBee products available the full FirmwareSelector view is loaded;
				// otherwise the SimpleFirmwareSelector view is used, which also changes how
				// setTopBarInfo derives product names.
				boolean noProductsAvailable = XStudioAddon.getResourcesManager().getXBeeProductsManager().getXBeeProducts().size() == 0;
				FXMLLoader selectorLoader = 
						new FXMLLoader(getClass()
								.getResource(noProductsAvailable
										? "/com/pelviza/xstudio/app/view/device/fwupdate/FirmwareSelector.fxml"
										: "/com/pelviza/xstudio/app/view/device/fwupdate/SimpleFirmwareSelector.fxml"));
				selectorLoader.setResources(XStudioAddon.getBundle());
				Node firmwareSelectorNode = selectorLoader.load();
				fwSelectorHBox.getChildren().add(firmwareSelectorNode);
				HBox.setHgrow(
						firmwareSelectorNode,
						Priority.ALWAYS);
				firmwareSelectorController = selectorLoader.getController();
				// Deferred to a later FX pulse, after the selector's FXML has been loaded and this
				// initialize has returned.
				Platform.runLater(() -> firmwareSelectorController.setDevice(device));
				// Start stays disabled unless the selection is valid, and it is also disabled for
				// a remote XBee3 module whose current firmware version equals the selected one;
				// for example, a remote XBee3 already on the selected version cannot be reflashed.
				// The binding is recomputed whenever validity or the selected firmware changes.
				startButton.disableProperty().bind(Bindings.createBooleanBinding(
						() -> {
							if (firmwareSelectorController.validProperty().get() &&
									!(device instanceof RemoteXBeeModule &&
									XBeeAddon.isXBee3Device(((RemoteXBeeModule) device).getXBeeDevice()
											.getHardwareVersion().getValue()) &&
									device.fwProperty().get().equals(firmwareSelectorController.getSelectedFirmwareVersion()))) {
								return false;
							} else {
								return true;
							}
						},
						firmwareSelectorController.validProperty(),
						firmwareSelectorController.firmwareProperty()));

			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
			}
		}
	}

	@FXML
	private void handleOpenGWFirmwareInBrowser() {
		GatewayProxy proxy = GatewayProxy.getProxy((Gateway) device);
		String err_message = "";
		
		// Any one of these conditions is enough to fail: no proxy for this gateway, a proxy that
		// is not running, or no desktop browsing support.
		if (proxy == null || !proxy.isRunning() || !Desktop.isDesktopSupported()) {
			err_message = "gateway.open_browser.error.desktop";
		} 
		if (!err_message.isEmpty()) {
			// The log text is built with String.format, while the popup builds its text from the
			// same key with MessageFormat.
			AppLogger.logError(String.format(
					XStudioAddon.getBundle().getString(err_message), 
					"Firmware Update"), 
					XStudioAddon.class);
			final String finalErrorKey = err_message;
			Platform.runLater(() -> {
				TabPopup.openError(
						XStudioAddon.getBundle().getString("gateway.open_browser.error.title"), 
						MessageFormat.format(
								XStudioAddon.getBundle().getString(finalErrorKey), 
								"Firmware Update"),
						getPopupController());
				// Even on failure the gateway panel is revealed and the loading indicator removed,
				// so the tab does not stay in its loading state; only the open button is disabled.
				gwFirmwareInitialized.set(true);
				loadingVBox.setVisible(false);
				loadingVBox.setManaged(false);
				openBrowserButton.setDisable(true);
			});
			return;
		}
		final String url = String.format(PROXY_FW_URL, proxy.getPort());
		// Desktop.browse runs on its own thread so the FX thread is not blocked; every UI change
		// made from it goes through Platform.runLater.
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(url));
				Platform.runLater(() -> gwFirmwareInitialized.set(true));
			} catch (IOException | URISyntaxException e) {
				AppLogger.logError(e.getMessage(), e, XStudioAddon.class);
				Platform.runLater(() -> TabPopup.openError(
						XStudioAddon.getBundle().getString("gateway.open_browser.error.title"), 
						MessageFormat.format(
								XStudioAddon.getBundle().getString("gateway.open_browser.error.desktop"), 
								"Firmware Update"),
						getPopupController()));
			} finally {
				// Runs after both success and failure, so the loading indicator is always hidden
				// and the panel always revealed.
				Platform.runLater(() -> {
					gwFirmwareInitialized.set(true);
					loadingVBox.setVisible(false);
					loadingVBox.setManaged(false);
				});
			}
		}).start();
	}
	
	@Override
	@FXML
	protected void handleStartClicked() {
		// Perform firmware version check.
		if (!FirmwareUpdateManager.checkUpdatePreconditions(
				device,
				firmwareSelectorController.getSelectedFirmware(),
				getTabController())) {
			return;
		}
		// The extra canStartProcess check applies only to local modules; cloud modules go straight
		// to the inherited start flow once the preconditions pass.
		if (device instanceof XBeeModule) {
			// Check whether firmware update can be performed or not.
			if (!canStartProcess(device))
				return;
		}
		super.handleStartClicked();
	}
	
	@Override
	protected void startProcess() {

		// Stays null for cloud modules and gateways, which is what stops the port release at the
		// end for them.
		String serialPort = null;

		if (device instanceof XBeeModule) {
			serialPort = getSerialPortFromDevice(device);
		}

		// Mark the update as in progress.
		updateInProgress = true;

		// Perform firmware update
		boolean success = false;
		try {
			if (device instanceof XBeeModule) {
				// The port is marked busy for the whole local update and released only after the
				// result has been shown.
				setPortBusy(serialPort, true);
				
				// Local updates pass the modem version name and use a LocalUpdateListener; the
				// cloud call below omits the modem version and uses a CloudUpdateListener. The
				// selector's firmware goes through cloneFirmware before reaching the manager.
				success = manager.updateFirmware(
						(XBeeModule) device,
						firmwareSelectorController.getSelectedFirmware().cloneFirmware(),
						new LocalUpdateListener(getTabController()),
						getTabController(),
						firmwareSelectorController.getForceModemUpdate(),
						firmwareSelectorController.getModemVersionName(),
						firmwareSelectorController.getResetDefaults());
			} else if (device instanceof CloudXBeeModule) {
				success = manager.updateFirmware(
						((CloudXBeeModule) device).getCloudDevice(),
						firmwareSelectorController.getSelectedFirmware().cloneFirmware(),
						new CloudUpdateListener(),
						getTabController(),
						firmwareSelectorController.getForceModemUpdate(),
						firmwareSelectorController.getResetDefaults());
			}
		} catch (CloneNotSupportedException e) {
			// Firmware could not be cloned. Do nothing, but show FW update failed.
			success = false;
		}
		// A device that is neither a local nor a cloud module skips both calls, so success stays
		// false and the error message is shown.
		if (success) {
			// After a successful update the module is flagged to refresh its device info and then
			// pushed through XStudioAddon.updateDevice.
			if (device instanceof AbstractXBeeModule) {
				((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
				XStudioAddon.updateDevice(device);
			}
			resultController.getProgressControl()
			.setSuccess(XStudioAddon.getBundle().getString("fwupdate.update_success"));
		} else {
			resultController.getProgressControl()
			.setError(XStudioAddon.getBundle().getString("fwupdate.update_error"));
		}
		// The back button is re-enabled and the in-progress flag cleared on both the success and
		// the error path.
		resultController.getBackButton().setDisable(false);
		updateInProgress = false;

		if (serialPort != null) {
			setPortBusy(serialPort, false);
		}
	}
	
	@Override
	protected void setTopBarInfo() {
		
		String oldProductFamily = firmwareSelectorController.getCurrentProductFamily();
		String newProductFamily = firmwareSelectorController.getSelectedProductFamily();
		// The simple selector does not supply family names in the form shown here, so the current
		// product name is looked up from the device's firmware template; if no product matches,
		// the selector's value is kept.
		if (firmwareSelectorController instanceof SimpleFirmwareSelectorController) {
			final XBeeProductFirmware currentProduct = XStudioAddon.getResourcesManager()
					.getXBeeFirmwaresManager()
					.getProductFirmware(XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().getXBeeFirmwareTemplate(device));
			if (currentProduct != null)
				oldProductFamily = currentProduct.getFunctionSet()
						.getFamily()
						.getProduct()
						.getName();
			newProductFamily = ((SimpleFirmwareSelectorController)firmwareSelectorController).getSelectedProduct().getName();
		}
		oldXBeeProductLabel.setText(oldProductFamily);
		oldFirmwareVersionLabel.setText(firmwareSelectorController.getCurrentFirmwareVersion());
		newXBeeProductLabel.setText(newProductFamily);
		newFirmwareVersionLabel.setText(firmwareSelectorController.getSelectedFirmwareVersion());
	}
	
	// ------------------------
	//  Protected Methods
	// ------------------------
	@Override
	protected boolean verifyDevice(DigiDevice device) {
		
		// Check if the device is a local module, a cloud module or a gateway.
		if (!(device instanceof XBeeModule) &&
				!(device instanceof CloudXBeeModule) &&
				!(device instanceof AbstractGateway)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void executePostInitActions() {
		// Nothing to do here.
	}
	
	@Override
	public boolean showCloseMessage() {
		// Shows the firmware-update close notice, then returns false.
		TabPopup.openInformation(
				XStudioAddon.getBundle().getString("close_tab.title"),
				XStudioAddon.getBundle().getString("close_tab.description.firmware_update"),
				getPopupController());
		return false;
	}

	@Override
	public void navigationTabSelected() {
		// Do nothing by default.
	}

	@Override
	public void setTabController(TabController tabController) {
		super.setTabController(tabController);
		// Only module devices use a selector, so only they register it as a navigation listener
		// for the firmware update capability.
		if (device instanceof AbstractXBeeModule) {
			firmwareSelectorController.setTabcontroller(tabController);
			tabController.addNavigationTabListener(
					AppCapability.FIRMWARE_UPDATE,
					firmwareSelectorController);
		}
	}

	@Override
	public boolean canShareDeviceConnection() {
		return false;
	}
	
	@Override
	public boolean canCloseDeviceConnection() {
		return false;
	}

	@Override
	public boolean stopDeviceProcess(final String deviceId) {
		// Nothing to do here.
		return false;
	}
	
	@Override
	public AppCapability getAppCapability() {
		return AppCapability.FIRMWARE_UPDATE;
	}
	
	@Override
	protected void deviceUpdated() {
		// The check is needed because gateway mode never creates a selector; the new device state
		// reaches it on the FX thread.
		if (firmwareSelectorController != null)
			Platform.runLater(() -> firmwareSelectorController.setDevice(device));
	}
}
