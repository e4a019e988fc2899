package com.pelviza.xstudio.app.functions;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.view.device.settings.AbstractSpecialFunctionController;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

/**
 * General abstract class for special function.
 */
public abstract class AbstractSpecialFunction {

	// Variables.
	protected String name;
	protected String description;
	protected String extendedDescription;
	protected Image image;

	protected IPopupController popupController;

	protected AbstractXBeeModule device;

	// Eclipse handling variables.
	protected ECommandService commandService;
	protected EHandlerService handlerService;

	/**
	 * Constructor.
	 *
	 * @param name        The name.
	 * @param description The description.
	 */
	public AbstractSpecialFunction(String name, String description) {
		// Subclasses built through this constructor have no extended description and no image, so
		// any header built from them gets nulls.
		this(name, description, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param name                The name.
	 * @param description         The description.
	 * @param extendedDescription The extended description.
	 * @param image               The image associated to this function.
	 */
	public AbstractSpecialFunction(String name, String description, String extendedDescription, Image image) {
		this.name = name;
		this.description = description;
		this.extendedDescription = extendedDescription;
		this.image = image;

		// Initialize Eclipse handling fields.
		commandService = XStudioAddon.getEclipseContext().get(ECommandService.class);
		handlerService = XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}

	/**
	 * Returns the special function name.
	 *
	 * @return The special function name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the special function description.
	 *
	 * @return The special function description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the popup controller.
	 *
	 * @param popupController The popup controller to set.
	 */
	public void setPopupController(IPopupController popupController) {
		this.popupController = popupController;
	}

	/**
	 * Sets the related device for this function.
	 *
	 * @param device The device for this function.
	 */
	public void setDevice(AbstractXBeeModule device) {
		this.device = device;
	}

	/**
	 * Returns the button caption for this special function.
	 *
	 * @return The button caption.
	 */
	public abstract String getButtonCaption();

	/**
	 * Executes the special function.
	 *
	 * @param xbeeFirmware The XBee firmware containing the device parameters.
	 */
	public abstract void runFunction(XBeeFirmware xbeeFirmware);

	/**
	 * Indicates whether the given XBee profile contains settings related with this special function.
	 *
	 * @param xbeeProfile The XBee profile to check for settings compatible with this special function.
	 *
	 * @return {@code true} if the XBee profile contains this special function settings, {@code false} otherwise.
	 */
	public abstract boolean isProfileSetting(XBeeProfile xbeeProfile);

	/**
	 * Indicates whether the settings of this special function have changed.
	 *
	 * @return {@code true} if the settings of this special function have changed, {@code false} otherwise.
	 */
	public abstract boolean settingsChanged();

	/**
	 * Indicates whether the current settings of this special function are read-only.
	 *
	 * @return {@code true} if the current settings are read-only, {@code false} otherwise.
	 */
	public abstract boolean isReadOnly();

	/**
	 * Creates and open a popup dialog to edit the configuration of this special function.
	 *
	 * @param modalRoot         The root node of modal dialog.
	 * @param abstractController The controller for the modal node.
	 */
	protected void showPopup(Node modalRoot, AbstractSpecialFunctionController abstractController) {
		// setPopupController must be called before this, as the popup controller is handed to
		// TabPopup as it is.
		TabPopup popup = new TabPopup(TabPopupType.CUSTOM, popupController);

		Button okButton = new Button(TabPopupButtonType.OK.getText());
		okButton.setMinWidth(65);
		// OK stays disabled while the controller reports invalid values, so writeValues only runs
		// on values the controller accepts.
		okButton.disableProperty().bind(abstractController.validProperty().not());
		okButton.setOnMouseClicked(event -> {
			// Values are written to the device set through setDevice before the popup closes and
			// the result becomes OK.
			abstractController.writeValues(device);
			popup.close();
			popup.resultProperty().set(TabPopupButtonType.OK);
		});

		// Read-only functions show "Close" instead of "Cancel", but both report a CANCEL result.
		Button cancelButton = new Button(isReadOnly() ? TabPopupButtonType.CLOSE.getText() : TabPopupButtonType.CANCEL.getText());
		cancelButton.setMinWidth(65);
		cancelButton.setOnMouseClicked(event -> {
			popup.close();
			popup.resultProperty().set(TabPopupButtonType.CANCEL);
		});

		popup.setTitle(name);
		popup.setPopupNode(modalRoot);

		ArrayList<Button> customButtons = new ArrayList<Button>();
		// Read-only functions get no OK button, so writeValues can never be reached for them.
		if (!isReadOnly())
			customButtons.add(okButton);
		customButtons.add(cancelButton);

		popup.setCustomButtons(customButtons);
		popup.showAndWait();
	}
	
	/**
	 * Indicates whether the current settings of this special function are enabled.
	 *
	 * @return {@code true} if current special function settings are enabled, {@code false} otherwise.
	 */
	public boolean isEnabled() {
		// Enabled by default; subclasses override this to restrict it by device type.
		return true;
	}
}
