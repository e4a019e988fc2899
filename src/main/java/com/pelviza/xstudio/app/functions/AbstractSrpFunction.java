package com.pelviza.xstudio.app.functions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.view.device.settings.SRPAuthenticationController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * Abstract class to configure the different SRP options.
 */
public abstract class AbstractSrpFunction extends AbstractSpecialFunction {

	// Constants.
	protected static final String FXML_SRP_AUTH ="/com/pelviza/xstudio/app/view/device/settings/SRPAuthentication.fxml";
	
	// Variables.
	private XBeeFirmware xbeeFirmware;

	/**
	 * Snapshot of the five SRP values taken in runFunction; settingsChanged compares the firmware
	 * against these.
	 */
	private String initialSalt;
	private String initialVerifier1;
	private String initialVerifier2;
	private String initialVerifier3;
	private String initialVerifier4;

	/**
	 * Constructor.
	 *
	 * @param name                The name.
	 * @param description         The description.
	 * @param extendedDescription The extended description.
	 * @param image               The image associated to this function.
	 */
	public AbstractSrpFunction(String name, String description, String extendedDescription, Image image) {
		super(name, description, extendedDescription, image);
	}

	/**
	 * Returns the SRP username setting for this SRP instance.
	 *
	 * @return The SRP username setting.
	 */
	protected abstract String getSRPUsername();

	/**
	 * Returns the 'SRP username' salt AT command.
	 *
	 * @return Salt AT command.
	 */
	protected abstract String getSaltATCommand();

	/**
	 * Returns the 'SRP username' verifier 1 AT command.
	 *
	 * @return Verifier 1 AT command.
	 */
	protected abstract String getVerifier1ATCommand();

	/**
	 * Returns the 'SRP username' verifier 2 AT command.
	 *
	 * @return Verifier 2 AT command.
	 */
	protected abstract String getVerifier2ATCommand();

	/**
	 * Returns the 'SRP username' verifier 3 AT command.
	 *
	 * @return Verifier 3 AT command.
	 */
	protected abstract String getVerifier3ATCommand();

	/**
	 * Returns the 'SRP username' verifier 4 AT command.
	 *
	 * @return Verifier 4 AT command.
	 */
	protected abstract String getVerifier4ATCommand();

	@Override
	public String getButtonCaption() {
		return XStudioAddon.getBundle().getString("general.configure");
	}

	@Override
	public void runFunction(XBeeFirmware xbeeFirmware) {
		// Kept for settingsChanged, which must only be called after runFunction because it reads
		// this firmware and the snapshots.
		this.xbeeFirmware = xbeeFirmware;

		// Backup initial values.
		initialSalt = xbeeFirmware.getAtSetting(getSaltATCommand()).getCurrentValue();
		initialVerifier1 = xbeeFirmware.getAtSetting(getVerifier1ATCommand()).getCurrentValue();
		initialVerifier2 = xbeeFirmware.getAtSetting(getVerifier2ATCommand()).getCurrentValue();
		initialVerifier3 = xbeeFirmware.getAtSetting(getVerifier3ATCommand()).getCurrentValue();
		initialVerifier4 = xbeeFirmware.getAtSetting(getVerifier4ATCommand()).getCurrentValue();

		// Get the modal root node.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_SRP_AUTH));
		fxmlLoader.setResources(XStudioAddon.getBundle());

		try {
			Node modalRoot = fxmlLoader.load();

			// Get the controller.
			SRPAuthenticationController abstractController = fxmlLoader.getController();
			abstractController.setPopupController(popupController);
			abstractController.setHeader(extendedDescription, image);
			abstractController.setFirmware(xbeeFirmware);
			// The controller receives the username, then the AT command names for salt and
			// verifiers 1 to 4, in that order.
			abstractController.setSrpValues(getSRPUsername(),
					getSaltATCommand(),
					getVerifier1ATCommand(),
					getVerifier2ATCommand(),
					getVerifier3ATCommand(),
					getVerifier4ATCommand());

			// Open the modal window.
			showPopup(modalRoot, abstractController);
		} catch (IOException e) {
			// A load failure is only logged; no dialog opens and the snapshots stay as just taken,
			// so settingsChanged reports no change.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}

	@Override
	public boolean isProfileSetting(XBeeProfile xbeeProfile) {
		// A profile holds SRP settings if any one of the five commands is present; false only when
		// all five are absent.
		if (xbeeProfile.getATSetting(getSaltATCommand()) == null 
				&& xbeeProfile.getATSetting(getVerifier1ATCommand()) == null
				&& xbeeProfile.getATSetting(getVerifier2ATCommand()) == null
				&& xbeeProfile.getATSetting(getVerifier3ATCommand()) == null
				&& xbeeProfile.getATSetting(getVerifier4ATCommand()) == null)
			return false;

		return true;
	}

	@Override
	public boolean settingsChanged() {
		// A change in any one of the five values counts; each current value is compared with
		// equals, so it must not be null.
		if (!xbeeFirmware.getAtSetting(getSaltATCommand()).getCurrentValue().equals(initialSalt)
				|| !xbeeFirmware.getAtSetting(getVerifier1ATCommand()).getCurrentValue().equals(initialVerifier1)
				|| !xbeeFirmware.getAtSetting(getVerifier2ATCommand()).getCurrentValue().equals(initialVerifier2)
				|| !xbeeFirmware.getAtSetting(getVerifier3ATCommand()).getCurrentValue().equals(initialVerifier3)
				|| !xbeeFirmware.getAtSetting(getVerifier4ATCommand()).getCurrentValue().equals(initialVerifier4))
			return true;

		return false;
	}
}
