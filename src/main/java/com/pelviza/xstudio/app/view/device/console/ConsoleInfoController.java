/*
 * Fills the console's connection summary (an icon, a connection-kind label and a details line)
 * according to the runtime type of the device handed to setDevice. Serial modules, cloud modules
 * and gateways each get their own image, text and a binding whose details line recomputes whenever
 * one of the listed device properties changes. A device of any other type leaves the view as it
 * is.
 */
package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.Credentials;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class ConsoleInfoController {

	@FXML
	private ImageView connectionImageView;
	@FXML
	private Label connectionInfoLabel;
	@FXML
	private Label connectionDetailsLabel;
	
	/**
	 * Sets the DigiDevice.
	 * 
	 * @param device The DigiDevice.
	 */
	public void setDevice(DigiDevice device) {
		// The type checks run in order and only the first matching branch applies.
		if (device instanceof LocalXBeeModule) {
			connectionInfoLabel.setText(XStudioAddon.getBundle().getString("console.connection.serial"));
			connectionImageView.setImage(ImagesBundle.getImage("resources/graphics/obj128/usb.png"));
			// The details line recomputes when the serial port or the operating mode property
			// changes, and joins the port name, the short port parameters and the mode name with "
			// - ".
			connectionDetailsLabel.textProperty().bind(Bindings.createStringBinding(() -> {
				AbstractXBeeSerialPort serialPort = ((LocalXBeeModule)device).serialPortProperty().get();
				return String.format("%s - %s - %s",
						serialPort.getPort(),
						serialPort.getPortParameters().toShortString(),
						((LocalXBeeModule)device).operatingModeProperty().get().getName()); 
			}, ((LocalXBeeModule)device).serialPortProperty(), ((LocalXBeeModule)device).operatingModeProperty()));
		} else if (device instanceof CloudXBeeModule) {
			connectionInfoLabel.setText(XStudioAddon.getBundle().getString("console.connection.drm"));
			// Unlike the serial case, the icon is bound here, so it switches between the online
			// and offline images whenever the connected flag changes.
			connectionImageView.imageProperty().bind(Bindings.createObjectBinding(() -> ImagesBundle.getImage(
					((CloudXBeeModule)device).connectedProperty().get() ? "resources/graphics/obj128/cloud_online.png" : "resources/graphics/obj128/cloud_offline.png"),
					((CloudXBeeModule)device).connectedProperty()));
			// A null account or device id turns that part into an empty string, so the text can be
			// just " - ". The vendor id property is listed only as a recompute trigger; its value
			// is not shown.
			connectionDetailsLabel.textProperty().bind(Bindings.createStringBinding(() -> 
				String.format("%s - %s", 
						((CloudXBeeModule)device).cloudAccountProperty().get() != null ? 
								((CloudXBeeModule)device).cloudAccountProperty().get().getClient().getUsername() : 
									"",
									((CloudXBeeModule)device).deviceIdProperty().get() != null ? 
											((CloudXBeeModule)device).deviceIdProperty().get().toShortString() : 
												""), 
				((CloudXBeeModule)device).cloudAccountProperty(),
				((CloudXBeeModule)device).deviceIdProperty(),
				((CloudXBeeModule)device).vendorIdProperty()));
		} else if (device instanceof Gateway) {
			connectionInfoLabel.setText(XStudioAddon.getBundle().getString("console.connection.ssh"));
			connectionImageView.setImage(ImagesBundle.getImage("resources/graphics/obj128/lan.png"));
			Gateway gateway = (Gateway)device;
			// Credentials are read on each recomputation. A missing value shows "?" as the user name.
			connectionDetailsLabel.textProperty().bind(Bindings.createStringBinding(() -> {
				Credentials credentials = (Credentials)gateway.credentialsProperty().get();
				return String.format("%s - %s", 
						gateway.portProperty().get(),
						credentials != null ? credentials.getUsername() : "?");
			},
				gateway.portProperty(),
				gateway.credentialsProperty()));
		}
	}
}
