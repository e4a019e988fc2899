package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractGateway;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.DeviceAction;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.SSHGateway;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

/**
 * Network view of a device. It listens to network device events to keep the device count in the
 * status column current.
 */
public class NetworkInfoController extends DeviceInfoController implements EventHandler {

	private IEventBroker eventBroker;

	/**
	 * Count shown beside the network icon.
	 */
	private IntegerProperty nDevProperty = new SimpleIntegerProperty(0);

	private BooleanProperty networkInitialized = new SimpleBooleanProperty(false);

	protected int warningRows = 0;

	/**
	 * Controller constructor.
	 * 
	 * @param device Device to get the network information from.
	 */
	public NetworkInfoController(DigiDevice device) {
		super(device);
	}

	/**
	 * Initializes the controller.
	 */
	@FXML
	@Override
	public void initialize() {
		// Does not call the base initialize. For XBee modules, pane visibility therefore stays as
		// the FXML defines it.
		subscribeToEvents();

		if (device instanceof AbstractGateway)
			initGateway();
		else
			initXBeeModule();
	}

	/**
	 * Initializes the Gateway network information.
	 */
	private void initGateway() {
		AbstractGateway gw = (AbstractGateway)device;
		XBeeProtocol protocol = gw.protocolProperty().get();

		// Counts the gateway itself as well: 3 network devices show as 4.
		nDevProperty.set(XStudioAddon.getNetworkDevices(gw).size() + 1);

		// Show the network information only when the XBee is ready, the warning otherwise.
		containerGridPane.setVisible(gw.xbeeReadyProperty().get());
		containerGridPane.setManaged(gw.xbeeReadyProperty().get());
		warningGridPane.setVisible(!gw.xbeeReadyProperty().get());
		warningGridPane.setManaged(!gw.xbeeReadyProperty().get());
		// The listener fires only on change, so the lines above set the initial state. Both keep
		// the two panes mutually exclusive.
		networkInitialized.bind(gw.xbeeReadyProperty());
		networkInitialized.addListener((a,b,c) -> {
			containerGridPane.setVisible(c);
			containerGridPane.setManaged(c);
			warningGridPane.setVisible(!c);
			warningGridPane.setManaged(!c);
		});
		// "XBee" is used when the protocol is null or GENERIC, otherwise the protocol description.
		// This applies to both title and description.
		addWarningElement(MessageFormat.format(XStudioAddon.getBundle().getString("dashboard.warning.network"), //$NON-NLS-1$
				protocol == null || protocol == XBeeProtocol.GENERIC ? "XBee" : protocol.getDescription()), //$NON-NLS-1$
				MessageFormat.format(XStudioAddon.getBundle().getString("devices.warning.xbee.support.long"), //$NON-NLS-1$
						protocol == null || protocol == XBeeProtocol.GENERIC ? "XBee" : protocol.getDescription()), //$NON-NLS-1$
				true);
		addButtonElement(XStudioAddon.getBundle().getString("dashboard.warning.network.button"), true, //$NON-NLS-1$
				e -> WorkspaceManager.openDeviceTab(device, DeviceAction.SETTINGS.getID()));

		// Wi-SUN gateways are cast to SSHGateway. Any other gateway reporting this protocol throws
		// ClassCastException.
		if (protocol == XBeeProtocol.WISUN) {
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.name"), ((SSHGateway)gw).networkNameProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.pan_id"), gw.networkProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.domain"), ((SSHGateway)gw).domainProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.channel_plan_id"), ((SSHGateway)gw).channelPlanIdProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.phy_mode_id"), ((SSHGateway)gw).phyModeProperty(), false); //$NON-NLS-1$
		} else {
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.pan_id"), gw.networkProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.channel"), gw.channelProperty(), false); //$NON-NLS-1$
		}

		addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.mesh_addr"), gw.nwkAddressProperty(), false); //$NON-NLS-1$

		addStatusElement("resources/graphics/obj16/lock_dark.png", gw.encryptionEnabledProperty()); //$NON-NLS-1$

		ImageView imageView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/network.png")); //$NON-NLS-1$
		Label statusLabel = new Label();
		statusLabel.textProperty().bind(Bindings.createStringBinding(() -> 
			{ return "" + nDevProperty.get(); }, nDevProperty)); //$NON-NLS-1$

		addStatusElement(imageView, statusLabel);
	}

	/**
	 * Adds a button element to the pane.
	 * 
	 * @param text The button text.
	 * @param fullWidth Flag to set button taking all the remaining columns.
	 * @param eventHandler The event handle for the "on action" event.
	 */
	protected void addButtonElement(String text, boolean fullWidth, javafx.event.EventHandler<ActionEvent> eventHandler) {
		Button button = new Button(text);
		button.setOnAction(eventHandler);

		// Buttons go into column 0 of the warning grid and span all columns when fullWidth is set.
		warningGridPane.add(button, 0, warningRows, fullWidth ? Integer.MAX_VALUE : 1, 1);

		if (fullWidth) {
			GridPane.setHalignment(button, HPos.CENTER);
			GridPane.setValignment(button, VPos.CENTER);
		}

		warningRows++;
	}

	/**
	 * Adds a message element to the pane.
	 * 
	 * @param title The message title.
	 * @param description The message description.
	 * @param fullWidth Flag to set message taking all the remaining columns.
	 */
	protected void addWarningElement(String title, String description, boolean fullWidth) {
		ImageView imageView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/status_warning.png")); //$NON-NLS-1$

		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("bold"); //$NON-NLS-1$
		VBox labelsVBox = new VBox(5, titleLabel);
		if (description != null && !description.isEmpty())
			labelsVBox.getChildren().add(new Label(description));

		// The row index is advanced both before and after adding, so each warning leaves the row
		// above it empty. For example, the first warning lands on row 1 and the next free row is
		// 2.
		warningRows++;

		HBox warningHBox = new HBox(5, imageView, labelsVBox);
		warningHBox.setAlignment(Pos.CENTER_LEFT);
		warningGridPane.add(warningHBox, 0, warningRows, fullWidth ? Integer.MAX_VALUE : 1, 1);

		if (fullWidth) {
			GridPane.setHalignment(warningHBox, HPos.CENTER);
			GridPane.setValignment(warningHBox, VPos.CENTER);
		}

		warningRows++;
	}

	/**
	 * Initializes the XBee module information.
	 */
	private void initXBeeModule() {
		AbstractXBeeModule xbee = (AbstractXBeeModule)device;
		XBeeProtocol protocol = xbee.protocolProperty().get();

		nDevProperty.set(XStudioAddon.getNetworkDevices(xbee).size() + 1);

		addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.protocol"), xbee.protocolProperty(), false); //$NON-NLS-1$
		if (protocol == XBeeProtocol.WISUN) {
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.name"), xbee.nameProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.domain"), xbee.protocolProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.channel_plan_id"), xbee.protocolProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.phy_mode_id"), xbee.protocolProperty(), false); //$NON-NLS-1$
		} else {
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.pan_id"), xbee.networkProperty(), false); //$NON-NLS-1$
			addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.network.channel"), xbee.channelProperty(), false); //$NON-NLS-1$
		}

		addInfoElement(XStudioAddon.getBundle().getString("dashboard.info.mesh_addr"), xbee.nwkAddressProperty(), false); //$NON-NLS-1$

		addStatusElement("resources/graphics/obj16/lock_dark.png", xbee.encryptionEnabledProperty()); //$NON-NLS-1$

		ImageView imageView = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/network.png")); //$NON-NLS-1$
		Label statusLabel = new Label();
		statusLabel.textProperty().bind(Bindings.createStringBinding(() -> 
		{ return "" + nDevProperty.get(); }, nDevProperty)); //$NON-NLS-1$

		addStatusElement(imageView, statusLabel);
	}

	/**
	 * Subscribe this controller to some of the application events.
	 */
	private void subscribeToEvents() {
		// Three topics are subscribed, but handleEvent acts only on device added and removed.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("NETWORK_DEVICE_ADDED", this); //$NON-NLS-1$
		eventBroker.subscribe("NETWORK_DEVICE_REMOVED", this); //$NON-NLS-1$
		eventBroker.subscribe("NETWORK_INFO_UPDATED", this); //$NON-NLS-1$
	}

	/**
	 * Updates the counter of network devices of this dashboard device.
	 * 
	 * @param referenceNode The node of the event.
	 * @param v Unused flag.
	 * 
	 * @see NetworkNode
	 */
	private void updateDevicesCounters(NetworkNode referenceNode, boolean v) {
		// The count is recomputed from this device's network devices, plus the device itself as at
		// initialization. Both arguments are unused.
		nDevProperty.set(XStudioAddon.getNetworkDevices(device).size() + 1);
	}

	@Override
	public void handleEvent(org.osgi.service.event.Event event) {
		// Each handled event must carry a NetworkNode under "NETWORK_DEVICE". A missing one throws
		// NullPointerException.
		switch (event.getTopic()) {
		case "NETWORK_DEVICE_REMOVED": //$NON-NLS-1$

			// Get event data.
			NetworkNode referenceNode = (NetworkNode)event.getProperty("NETWORK_DEVICE"); //$NON-NLS-1$
			final DigiDevice removedDevice = referenceNode.getDigiDevice();

			// Ignore this device itself and the XBee modules of this gateway; otherwise update the counter
			// when the node belongs to this device.
			if (removedDevice.equals(device) || (removedDevice instanceof GatewayXBeeModule && ((GatewayXBeeModule)removedDevice).getParentGateway().equals(device)))
				return;
			final DigiDevice removedLocalDevice = referenceNode.getLocalDevice();
			if (removedLocalDevice.equals(device) || (removedLocalDevice instanceof GatewayXBeeModule && ((GatewayXBeeModule)removedLocalDevice).getParentGateway().equals(device)))
				updateDevicesCounters(referenceNode, true);
			break;
		// A cleared-network event is handled the same way as an added device.
		case "NETWORK_CLEARED": //$NON-NLS-1$
		case "NETWORK_DEVICE_ADDED": //$NON-NLS-1$

			// Get event data.
			referenceNode = (NetworkNode)event.getProperty("NETWORK_DEVICE"); //$NON-NLS-1$
			final DigiDevice addedDevice = referenceNode.getDigiDevice();

			// Ignore this device itself and the XBee modules of this gateway; otherwise update the counter
			// when the node belongs to this device.
			if (addedDevice.equals(device) || (addedDevice instanceof GatewayXBeeModule && ((GatewayXBeeModule)addedDevice).getParentGateway().equals(device)))
				return;
			final DigiDevice addedLocalDevice = referenceNode.getLocalDevice();
			if (addedLocalDevice.equals(device) || (addedLocalDevice instanceof GatewayXBeeModule && ((GatewayXBeeModule)addedLocalDevice).getParentGateway().equals(device)))
				updateDevicesCounters(referenceNode, true);
			break;
		}
	}
}
