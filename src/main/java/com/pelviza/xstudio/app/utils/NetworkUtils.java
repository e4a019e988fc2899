package com.pelviza.xstudio.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.GatewayXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.view.WorkspaceController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class contains useful methods to use in Network related views.
 * <p>
 * It also contains some private constants.
 */
public class NetworkUtils {
	// Constants.
	// Aggregator AR value.
	private static final String AR_AGGREGATOR_MODE = "00";
	// Default AR value.
	private static final String DEFAULT_AR_AGGREGATOR_MODE = "FF";

	// AT command strings related with Aggregator configuration.
	private static final String AR_COMMAND = "AR";
	private static final String AC_COMMAND = "AC";
	private static final String WR_COMMAND = "WR";
	// AT command string broadcast to the network after removing the aggregator role.
	private static final String FR_COMMAND = "FR";
	// AT command strings related to sleep configuration.
	private static final String SP_COMMAND = "SP";
	private static final String SN_COMMAND = "SN";

	/**
	 * Lower bound in ms for the value getSleepTimeout returns. Any smaller or unreadable sleep
	 * timing is raised to this value.
	 */
	public static final int MIN_PACKET_TIMEOUT = 10000; // ms

	/**
	 * The process ID for the broadcast AT command.
	 */
	private static final String PROCESS_ID_BROADCAST_AT_CMD = "BROADCAST_CMD_%s";

	/**
	 * Initial 'AR' value of the local device.
	 */
	private static String arInitialValue = "";

	/**
	 * Checks if the given {@code xbeeDevice} is in S2B mode.
	 * 
	 * @param xbeeDevice
	 *            The device to verify the S2B mode.
	 * 
	 * @return {@code true} if the device is in S2B mode, {@code false} otherwise.
	 */
	public static boolean isS2B(XBeeDevice xbeeDevice) {
		// Only this check accepts null and returns false for it. isXBee3, isZB3 and isZigBeeBased
		// call methods on the device directly and need a non-null argument.
		return xbeeDevice != null && xbeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE
				&& (xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_BXIX_XXX.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_BXIX_XXX.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24B.getValue());
	}

	/**
	 * Determines if an XBee device is an XBee 3 device.
	 * 
	 * @param xbeeDevice
	 *            The XBee device to check if it is an XBee 3 device.
	 * 
	 * @return {@code true} if the XBee device is an XBee 3, {@code false} otherwise.
	 */
	public static boolean isXBee3(XBeeDevice xbeeDevice) {
		// The check relies on the hardware version alone. The protocol is not considered, so isZB3
		// adds isZigBeeBased.
		return XBeeAddon.isXBee3Device(xbeeDevice.getHardwareVersion().getValue());
	}
	
	/**
	 * Determines if an XBee device is an XBee 3 ZB.
	 * 
	 * @param xbeeDevice
	 *            The XBee device to check if it is an XBee 3 ZB device.
	 * 
	 * @return {@code true} if the XBee device is an XBee 3 ZB, {@code false} otherwise.
	 */
	public static boolean isZB3(XBeeDevice xbeeDevice) {
		return isXBee3(xbeeDevice) && isZigBeeBased(xbeeDevice);
	}

	/**
	 * Determines if an XBee device is a ZigBee or derived (SmartEnergy & ZNet are also
	 * based on ZigBee protocol).
	 * 
	 * @param xbeeDevice
	 *            The XBee device to check if it is a ZigBee device.
	 * 
	 * @return {@code true} if the XBee device is based on ZigBee, {@code false} otherwise.
	 */
	public static boolean isZigBeeBased(XBeeDevice xbeeDevice) {
		return xbeeDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.ZNET ||
				xbeeDevice.getXBeeProtocol() == XBeeProtocol.SMART_ENERGY;
	}

	/**
	 * Retrieves the sleep timeout of the given {@code XBeeDevice}.
	 * 
	 * @param localDevice
	 *            The device to get the sleep timeout.
	 * 
	 * @return The packet timeout (minimum {@code MIN_PACKET_TIMEOUT} ms).
	 */
	public static int getSleepTimeout(XBeeDevice localDevice) {
		// Stays 0 when a read fails before it is assigned. The finally block then raises it to
		// MIN_PACKET_TIMEOUT.
		int packetTimeout = 0;
		try {
			// Read the SP value.
			String spValue = localDevice.readParameter(SP_COMMAND);
			// SP is read as hex in units of 10 ms. For example, SP=0x64 (100) gives 1000 ms.
			if (spValue != null)
				packetTimeout = Integer.parseInt(spValue, 16) * 10; // ms

			// Read the SN value only if it is not a 802.15.4 device.
			if (localDevice.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4) {
				// The SP time is multiplied by SN. For example, 1000 ms with SN=0x0A (10) gives
				// 10000 ms. If this read throws, the SP-only value is kept.
				String snValue = localDevice.readParameter(SN_COMMAND);
				if (snValue != null)
					packetTimeout = packetTimeout * Integer.parseInt(snValue, 16);
			}
		} catch (Exception e) {
			// No exception escapes; a failed read only lowers the result to the floor below.
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
		} finally {
			// Ensure that the packet timeout is at least MIN_PACKET_TIMEOUT ms.
			if (packetTimeout < MIN_PACKET_TIMEOUT) packetTimeout = MIN_PACKET_TIMEOUT;
		}

		// Always at least MIN_PACKET_TIMEOUT, even after an exception.
		return packetTimeout;
	}

	/**
	 * Retrieves the initial value of the 'AR' parameter for the given
	 * {@code XBeeDevice}.
	 * <p>
	 * It is restored when the aggregator role of the local device is removed.
	 * 
	 * @param localDevice
	 *            The device to get its current 'AR' value.
	 */
	public static void storeLocalARInitialValue(XBeeDevice localDevice) {
		// This works only with Zigbee protocol.
		if (!isZigBeeBased(localDevice)) return;
		try {
			// The value is stored in a static field shared by every device. Call this before
			// configureLocalAsAggregator(true), because removing the role later writes back
			// whatever was stored here.
			arInitialValue = localDevice.readParameter(AR_COMMAND);
		} catch (NumberFormatException | XBeeException e) {
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
			// After a failed read, FF is stored so a later restore still has a value to write.
			arInitialValue = DEFAULT_AR_AGGREGATOR_MODE;
		}
	}

	/**
	 * Configures the local device either as an Aggregator or removes this role.
	 * 
	 * @param localDevice
	 *            The device to configure as an Aggregator.
	 * @param makeAggregator
	 *            {@code true} to make the device an Aggregator, {@code false} to remove
	 *            the aggregator role of the device.
	 * 
	 * @return {@code true} if the local device was able to be configured, {@code false}
	 *         otherwise.
	 */
	public static boolean configureLocalAsAggregator(XBeeDevice localDevice, boolean makeAggregator) {
		// This works only with Zigbee protocol.
		if (!isZigBeeBased(localDevice)) return false;

		// Prepare AR commands to send.
		String arToSend = makeAggregator == true ? AR_AGGREGATOR_MODE : arInitialValue;
		
		if (makeAggregator)
			AppLogger.logDebug("Configuring local device as Aggregator.", NetworkUtils.class);
		else
			AppLogger.logDebug("Restoring local device so it is not the aggregator.", NetworkUtils.class);
		
		// The order is AR, then AC to apply queued changes, then WR to keep them in non-volatile
		// memory. All three go out as one queue.
		List<ATCommand> commands = new ArrayList<>();
		commands.add(new ATCommand(AR_COMMAND, HexUtils.hexStringToByteArray(arToSend)));
		commands.add(new ATCommand(AC_COMMAND));
		commands.add(new ATCommand(WR_COMMAND));

		// Up to 3 attempts, with a 400 ms pause only after an XBeeException. Once the queue is
		// sent the loop ends: a read-back that does not match is not retried, and the method
		// returns false.
		int retries = 3;
		boolean commandSent = false;
		boolean configurationDone = false;
		while (!commandSent && !configurationDone && retries > 0) {
			retries -= 1;
			try {
				localDevice.sendQueueATCommands(commands);
				commandSent = true;
				String arValue = localDevice.readParameter(AR_COMMAND);
				// The read-back is compared with the sent value, ignoring case.
				configurationDone = arValue.equalsIgnoreCase(arToSend);
				if (configurationDone)
					AppLogger.logDebug("Aggregator configuration verified.", NetworkUtils.class);
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
				// Wait a bit before sending next command.
				try {
					Thread.sleep(400);
				} catch (InterruptedException e1) {
					// Nothing to do.
				}
			}
		}
		
		if (!commandSent || !configurationDone)
			return false;

		// Send the FR broadcast command two times when the initial mode is not an Aggregator.
		if (!isZB3(localDevice) && !makeAggregator && !AR_AGGREGATOR_MODE.equals(arInitialValue)) {
			ATCommand rrAtCommand = new ATCommand(FR_COMMAND);
			broadcastATCommand(localDevice, rrAtCommand);
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				// Nothing to do.
			}
			// FR is broadcast twice, 400 ms apart. Only the second send decides the return value.
			configurationDone = broadcastATCommand(localDevice, rrAtCommand);
		}

		AppLogger.logDebug("Aggregator configuration finished.", NetworkUtils.class);
		return configurationDone;
	}

	/**
	 * Sends a remote AT command asynchronously to all of the network devices.
	 * 
	 * @param localDevice
	 *            The local device to use to send the remote AT command.
	 * @param command
	 *            The AT command to send to the network.
	 * 
	 * @return {@code true} if the AT command was sent successfully, {@code false}
	 *         otherwise.
	 */
	public static boolean broadcastATCommand(XBeeDevice localDevice, ATCommand command) {
		// The connection is opened here only if the device was not already connected, and closed
		// in the finally block under the same condition. This leaves the caller's connection state
		// unchanged.
		boolean localDeviceWasConnected = localDevice.isConnected();
		boolean success = true;
		String atCommandParameter = "";
		try {
			if (!localDeviceWasConnected)
				XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, getProcessID(command.getCommand()));

			// Check if there is a parameter associated with the AT command.
			if (command.getParameterString() == null || command.getParameterString().equals(""))
				AppLogger.logDebug(String.format("Sending AT command: %S.", command.getCommand()), NetworkUtils.class);
			else {
				// %S prints the command and parameter in upper case.
				AppLogger.logDebug(String.format("Sending AT command: %S=0x%S.",
						command.getCommand(), command.getParameterString()), NetworkUtils.class);
				atCommandParameter = command.getParameterString();
			}

			// The packet goes to the 64-bit broadcast address with 16-bit address 0xFFFE. Frame ID
			// 0 requests no response frame, so success only means the packet was handed to the
			// local device.
			localDevice.sendXBeePacketAsync(new RemoteATCommandPacket(0,
					XBee64BitAddress.BroadcastAddress(), new XBee16BitAddress("0xFFFE"),
					2, command.getCommand(), atCommandParameter));
		} catch (InvalidModeException | XBeeException e) {
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
			success = false;
		} finally {
			if (!localDeviceWasConnected)
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice, getProcessID(command.getCommand()));
		}
		return success;
	}

	/**
	 * Retrieves all the network nodes that are initialized.
	 * 
	 * @param localDevice
	 *            The node to get the initialized network devices from.
	 * 
	 * @return List containing all the initialized network devices.
	 */
	public static List<NetworkNode> getInitializedDevices(DigiDevice localDevice) {
		List<NetworkNode> initializedNodes = new ArrayList<>();

		for (NetworkNode rootNode : XStudioAddon.getNetworkDevices(localDevice)) {
			// The contains check keeps a node that is listed more than once from being added
			// twice.
			if (rootNode.initializedProperty().get() && !initializedNodes.contains(rootNode))
				initializedNodes.add(rootNode);
		}
		return initializedNodes;
	}

	/**
	 * Retrieves the corresponding local {@code NetworkNode} of the given
	 * {@code localDevice}.
	 * 
	 * @param localDevice
	 *            The local device to look for its network device.
	 * 
	 * @return {@code NetworkNode} corresponding to the {@code localDevice} or
	 *         {@code null} if not found.
	 */
	public static NetworkNode getLocalNetworkDevice(DigiDevice localDevice) {
		if (localDevice == null)
			return null;
		for (NetworkNode node : XStudioAddon.getNetworkDevices(localDevice)) {
			// The node's MAC address and the device address are compared ignoring case. The first
			// match is returned.
			if (node.macAddressProperty().get().equalsIgnoreCase(localDevice.addressProperty().get()))
				return node;
		}
		return null;
	}

	/**
	 * Retrieves the process ID for the broadcast command.
	 * 
	 * @param commandStr
	 *            The AT command string.
	 */
	private static String getProcessID(String commandStr) {
		return String.format(PROCESS_ID_BROADCAST_AT_CMD, commandStr);
	}
	
	/**
	 * Opens the corresponding {@code NetworkNode} page.
	 * 
	 * @param networkNode The {@code NetworkNode} to open its corresponding page.
	 * @param capability The capability to open the tab.
	 * @param mainPanelController The parent controller.
	 */
	public static void openDevicePage(NetworkNode networkNode, AppCapability capability, IPopupController mainPanelController) {
		Gateway gateway = null;
		
		switch (networkNode.getNodeType()) {
		case PERIPHERAL:
			openPeripheralNodePage(networkNode, capability, mainPanelController);
			break;
		case ROOT_DEVICE:
			WorkspaceManager.openDeviceTab(networkNode.getDigiDevice(), capability);
			break;
		case ROOT_GATEWAY:
			// A root gateway may be represented by the gateway itself or by its XBee module. Any
			// other device type opens nothing.
			if (networkNode.getDigiDevice() instanceof Gateway)
				gateway = (Gateway)networkNode.getDigiDevice();
			else if (networkNode.getDigiDevice() instanceof GatewayXBeeModule)
				gateway = ((GatewayXBeeModule)networkNode.getDigiDevice()).getParentGateway();
			if (gateway != null)
				WorkspaceManager.openDeviceTab(gateway, capability);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the corresponding {@code NetworkNode} page of type
	 * {@code NetworkNodeType.PERIPHERAL}.
	 * <p>
	 * A peripheral node can be accessed:
	 * <ul>
	 * <li>A) With the local XBee in case the peripheral device is in the same network.</li>
	 * <li>B) Using the associated remote module.</li>
	 * <li>C) Using the parent gateway in case the peripheral device is a gateway XBee
	 * module.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param node
	 *            The {@code NetworkNode} to open its corresponding page, it must be of
	 *            type {@code NetworkNodeType.PERIPHERAL}.
	 * @param capability
	 *            The capability to open the tab.
	 * @param mainPanelController
	 *            The parent controller.
	 */
	private static void openPeripheralNodePage(NetworkNode node, AppCapability capability,
			IPopupController mainPanelController) {
		LocalXBeeModule localXBee = XStudioAddon.getXBeesManager().getLocalInstance(node.getDigiDevice());
		// Scenario A applies only when a local XBee instance exists for the node and the node is
		// not that local device itself.
		if (localXBee != null && !node.isLocalDevice()) {
			// Scenario A.
			WorkspaceController.AppTab tab = XStudioAddon.getWorkspaceManager().getDeviceTab(localXBee);
			boolean tabIsRemote = false;
			if (tab != null && tab.getLocalDevice() instanceof XBeeModule)
				tabIsRemote = ((XBeeModule) tab.getLocalDevice()).getXBeeDevice().isRemote();
			// Ask only when there is no tab of the local XBee or its tab is not a remote one.
			if (tab == null || !tabIsRemote) {
				TabPopupButtonType answer;
				XBeeProtocol protocol = (XBeeProtocol)localXBee.protocolProperty().get();
				// For Wi-SUN the second button is Cancel, not Remote. Its NO answer is therefore
				// handled as a cancel below.
				if (protocol == XBeeProtocol.WISUN) {
					// Warn the user the peripheral node cannot be accessed using another Wi-SUN module.
					answer = TabPopup.openQuestion(
							XStudioAddon.getBundle().getString("connection.selector.title"),
							MessageFormat.format("{0}\n\n{1}",
									XStudioAddon.getBundle().getString("connection.selector.remote.wisun.message"),
									XStudioAddon.getBundle().getString("connection.selector.local.wisun.message")),
							mainPanelController,
							XStudioAddon.getBundle().getString("connection.selector.button.local"),
							XStudioAddon.getBundle().getString("general.cancel"));
				} else {
					// Ask the user whether to access the peripheral node through the local XBee.
					answer = TabPopup.openQuestion(
							XStudioAddon.getBundle().getString("connection.selector.title"),
							XStudioAddon.getBundle().getString("connection.selector.local.message"),
							mainPanelController,
							XStudioAddon.getBundle().getString("connection.selector.button.local"),
							XStudioAddon.getBundle().getString("connection.selector.button.remote"));
				}
				if (answer == TabPopupButtonType.YES) {
					// Access the peripheral node using the local XBee instance.
					WorkspaceManager.openDeviceTab(localXBee, capability);
					return;
				} else if (answer == TabPopupButtonType.NO) {
					// Access the peripheral node using the corresponding remote module.
					// The remote module page must be opened (or created).

					if (protocol == XBeeProtocol.WISUN)
						// Wi-SUN modules cannot be accessed this way.
						return;
					
					// An existing tab of the local XBee must be closed before the remote module's
					// tab is opened below.
					if (tab != null) {
						if (!tab.getTabContent().canClose()) {
							// Cannot close the remote tab, open a message about it and leave.
							TabPopup.openError(XStudioAddon.getBundle().getString("connection.selector.error.cannot_close.title"),
									XStudioAddon.getBundle().getString("connection.selector.error.cannot_close.message"),
									mainPanelController);
							return;
						}
						// Close first the old remote tab.
						((IEventBroker)XStudioAddon.getEclipseContext().get(IEventBroker.class)).send("REMOVE_TAB", tab);
					}
				} else {
					// Any other answer, such as a closed dialog, opens nothing.
					return;
				}
			}
		} else if (node.getDigiDevice() instanceof GatewayXBeeModule) {
			// Scenario C (if gateway).
			WorkspaceManager.openDeviceTab(((GatewayXBeeModule)node.getDigiDevice()).getParentGateway(), capability);
			return;
		}
		// Reached after scenario A continues, or when there is no local XBee instance and the
		// device is not a gateway module. Wi-SUN remote modules are never opened this way.
		if (node.getDigiDevice() instanceof RemoteXBeeModule
				&& (XBeeProtocol)((RemoteXBeeModule) node.getDigiDevice()).protocolProperty().get() == XBeeProtocol.WISUN) {
			// Warn the user the peripheral node cannot be accessed using another Wi-SUN module.
			TabPopup.openInformation(
					XStudioAddon.getBundle().getString("connection.selector.title"),
					XStudioAddon.getBundle().getString("connection.selector.remote.wisun.message"),
					mainPanelController);
			return;
		}
		WorkspaceManager.openDeviceTab(node.getDigiDevice(), capability);
	}
}
