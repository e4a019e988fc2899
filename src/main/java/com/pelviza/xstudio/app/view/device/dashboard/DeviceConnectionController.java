package com.pelviza.xstudio.app.view.device.dashboard;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Controller class that manages the behavior of the Device Dashboard panel that
 * shows the device connection or connection interface.
 */
public class DeviceConnectionController {

	@FXML
	private ImageView deviceImage;

	@FXML
	private ImageView connectionImage;

	@FXML
	private ImageView connectionStatusImage;

	@FXML
	private Label deviceDataLabel;

	@FXML
	private Label connectionInfoLabel;

	// Variables.
	private DigiDevice device;

	/**
	 * Constructor.
	 * 
	 * @param device DigiDevice -> The device which interface will be displayed.
	 */
	public DeviceConnectionController(DigiDevice device) {
		// initialize() reads this field, so the device must be set here, before the FXML loader
		// injects the fields and calls initialize().
		this.device = device;
	}

	/**
	 * Initializes the device connection dashboard.
	 */
	@FXML
	public void initialize() {
		// The device image is set once and not bound, so a later protocol change does not update
		// it.
		setDeviceImage();

		// Set the binding for the name and address of the device.
		deviceDataLabel.textProperty()
				.bind(Bindings.createStringBinding(() -> {
					// With no name, the label shows only the address; both properties are
					// dependencies, so either change refreshes the text.
					String name = device.nameProperty().get();
					return (name != null ? name + "\n" : "")
							+ device.addressProperty().get();
				}, device.nameProperty(), device.addressProperty()));

		// Each known device type picks its own connection icon and info text; any other device
		// falls back to showing its port.
		if (device instanceof LocalXBeeModule) {
			connectionImage
					.setImage(ImagesBundle.getImage("resources/graphics/obj128/usb.png"));

			connectionInfoLabel.textProperty()
					.bind(Bindings.createStringBinding(() -> {
						AbstractXBeeSerialPort port = ((LocalXBeeModule) device)
								.serialPortProperty().get();
						// The serial port and operating mode must be non-null whenever either
						// property changes, because the text is rebuilt from both.
						return String.format("%s\n%s\n%s", port.getPort(),
								port.getPortParameters().toShortString(),
								((LocalXBeeModule) device)
										.operatingModeProperty().get()
										.getName());
					}, ((LocalXBeeModule) device).serialPortProperty(),
							((LocalXBeeModule) device)
									.operatingModeProperty()));

		} else if (device instanceof RemoteXBeeModule) {
			connectionImage
					.setImage(ImagesBundle.getImage("resources/graphics/etool128/network_dark.png"));

			connectionInfoLabel.textProperty()
					.bind(Bindings.createStringBinding(() -> {
						return String.format("%s\n%s",
								MessageFormat.format(
										XStudioAddon.getBundle()
												.getString("devices.id"),
										device.networkProperty().get()),
								MessageFormat.format(
										XStudioAddon.getBundle()
												.getString("devices.channel"),
										device.channelProperty().get()));
					}, device.networkProperty(), device.channelProperty()));

		} else if (device instanceof CloudXBeeModule) {
			// The initial image is set directly, and the binding below keeps it in step with
			// later changes to the connection state.
			CloudXBeeModule cloudDevice = (CloudXBeeModule) device;

			// Set the connection status image.
			connectionImage.setImage(ImagesBundle
					.getImage(cloudDevice.connectedProperty().get()
							? "resources/graphics/obj128/cloud_online.png"
							: "resources/graphics/obj128/cloud_offline.png"));

			// Set the binding for the connection status.
			connectionImage.imageProperty()
					.bind(Bindings.createObjectBinding(() -> ImagesBundle.getImage(
							cloudDevice.connectedProperty().get()
									? "resources/graphics/obj128/cloud_online.png"
									: "resources/graphics/obj128/cloud_offline.png"),
							cloudDevice.connectedProperty()));

			// Set the binding for the connection information.
			connectionInfoLabel.textProperty().bind(Bindings.createStringBinding(
					() -> {
						CloudXBeeModule cDevice = (CloudXBeeModule) device;
						// A missing account or device ID leaves an empty line, so the vendor ID
						// always stays on the third line.
						return String.format("%s\n%s\n%s",
								cDevice.cloudAccountProperty().get() != null
										? cDevice.cloudAccountProperty()
												.get().getClient()
												.getUsername()
										: "",
								cDevice.deviceIdProperty()
										.get() != null
												? cDevice.deviceIdProperty()
														.get().toShortString()
												: "",
								String.format("0x%s",
										HexUtils.longToHexString(
												cDevice.vendorIdProperty()
														.get(),
												1)));
					}, ((CloudXBeeModule) device).cloudAccountProperty(),
					((CloudXBeeModule) device).deviceIdProperty(),
					((CloudXBeeModule) device).vendorIdProperty()));
		} else {
			// Show the port of any other kind of device.
			connectionImage.setImage(ImagesBundle.getImage("resources/graphics/obj128/usb.png"));

			// Set the binding for the port.
			connectionInfoLabel.textProperty()
					.bind(device.portProperty());
		}
	}

	/**
	 * Assign the node image according to the protocol of the node.
	 */
	public void setDeviceImage() {
		if (!(device instanceof AbstractXBeeModule)) {
			deviceImage
					.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_unknown.png"));
			// Return early so non-XBee devices keep the unknown image instead of reaching the
			// protocol switch.
			return;
		}
		// The protocol must not be null, since switching on a null enum throws a
		// NullPointerException.
		switch (((AbstractXBeeModule) device).protocolProperty().get()) {
			case ZIGBEE:
			case SMART_ENERGY:
			case ZNET:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_zb.png"));
				break;
			case RAW_802_15_4:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_802.png"));
				break;
			case DIGI_MESH:
			case DIGI_POINT:
			case SX:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_dm.png"));
				break;
			case CELLULAR:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_cell.png"));
				break;
			case BLUETOOTH:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_blu.png"));
				break;
			// Any protocol not listed above gets the unknown image.
			default:
				deviceImage
						.setImage(ImagesBundle.getImage("resources/graphics/obj128/xbee_unknown.png"));
				break;
		}
	}
}
