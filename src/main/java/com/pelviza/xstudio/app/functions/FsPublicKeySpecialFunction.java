/*
 * Shows the "FK" setting of a device in a modal popup loaded from FXML, where it can be viewed or
 * configured. Read-only mode follows from the device set through setDevice. That mode decides the
 * button caption, the extended description, whether the initial FK value is backed up, and whether
 * the controller allows editing. runFunction stores the firmware and the starting FK value, loads
 * the view, wires its controller and opens the popup through the inherited showPopup.
 * settingsChanged then compares the current FK value with the stored one.
 */
package com.pelviza.xstudio.app.functions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.RemoteXBeeModule;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.device.settings.FsPublicKeyController;

import java.io.IOException;
import java.text.MessageFormat;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * This class represents a FS Public Key function.
 */
public class FsPublicKeySpecialFunction extends AbstractSpecialFunction {

	// Constants.
	private static final String FXML_PUBLIC_KEY = "/com/pelviza/xstudio/app/view/device/settings/FsPublicKey.fxml";

	// Variables.
	private XBeeFirmware xbeeFirmware;

	/**
	 * The FK value captured when the popup opens. It is null before any run and in read-only mode,
	 * and settingsChanged then reports no change.
	 */
	private String initialFk;

	/**
	 * Constructor.
	 */
	public FsPublicKeySpecialFunction() {
		super(XStudioAddon.getBundle().getString("special_function.public_key.name"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("special_function.public_key.description"), //$NON-NLS-1$
				XStudioAddon.getBundle().getString("special_function.public_key.ext_description"), //$NON-NLS-1$
				ImagesBundle.getImage("resources/graphics/images/security_config.png"));
	}

	@Override
	public void setDevice(AbstractXBeeModule device) {
		super.setDevice(device);
		// Rebuilt on every device change because the chosen template (view or configure) depends
		// on isReadOnly, which depends on the device. The generic extended description is
		// substituted into that template.
		extendedDescription = MessageFormat.format(
				XStudioAddon.getBundle().getString(isReadOnly() ? "special_function.public_key.ext_description_view"
						: "special_function.public_key.ext_description_configure"),
				XStudioAddon.getBundle().getString("special_function.public_key.ext_description"));
	}

	@Override
	public String getButtonCaption() {
		return isReadOnly() ? XStudioAddon.getBundle().getString("general.view")
				: XStudioAddon.getBundle().getString("general.configure");
	}

	@Override
	public void runFunction(XBeeFirmware xbeeFirmware) {
		this.xbeeFirmware = xbeeFirmware;

		// Backup initial values.
		if (!isReadOnly())
			initialFk = xbeeFirmware.getAtSetting("FK").getCurrentValue();
		else
			initialFk = null;

		// Get the modal root node.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_PUBLIC_KEY));
		fxmlLoader.setResources(XStudioAddon.getBundle());

		try {
			// If loading fails, the IOException is only logged and no popup is shown.
			Node modalRoot = fxmlLoader.load();

			// Get the controller.
			FsPublicKeyController abstractController = fxmlLoader.getController();
			abstractController.setDevice(device);
			abstractController.setReadOnly(isReadOnly());
			abstractController.setPopupController(popupController);
			abstractController.setHeader(extendedDescription, image);
			abstractController.setFirmware(xbeeFirmware);

			// Open the modal window.
			showPopup(modalRoot, abstractController);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	@Override
	public boolean isProfileSetting(XBeeProfile xbeeProfile) {
		if (xbeeProfile.getATSetting("FK") == null)
			return false;

		return true;
	}

	@Override
	public boolean settingsChanged() {
		// Also covers the case where runFunction never ran, so the null xbeeFirmware field is not
		// dereferenced.
		if (initialFk == null)
			return false;

		if (!xbeeFirmware.getAtSetting("FK").getCurrentValue().equals(initialFk))
			return true;

		return false;
	}
	
	@Override
	public boolean isReadOnly() {
		// Any device that is not a remote module, including a null device, counts as editable.
		return device instanceof RemoteXBeeModule;
	}
}
