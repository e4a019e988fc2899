/*
 * Binds three combo boxes to the BD, NB and SB firmware settings and one checkbox to the D6 and D7
 * settings, so that each user choice is stored in the setting as text and the form is revalidated.
 * loadSettings calls synchronizeSettings first, so the setting fields are filled before any
 * listener or control uses them. After a read, configurationRead moves the setting values into the
 * controls and records the original D6 and D7 values. getWriteSettings may ask the user to confirm
 * a flow control change. configurationSaved then sets the flow control of a local serial port to
 * match the checkbox.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Region;

/**
 * X-Studio quick action controller to configure port parameters.
 * 
 */
public class QAPortConfigurationController extends AbstractQuickActionController {

	/**
	 * AT setting names that synchronizeSettings looks up in the device's firmware.
	 */
	private static final String SETTING_BD = "BD";
	private static final String SETTING_NB = "NB";
	private static final String SETTING_SB = "SB";

	private static final String SETTING_D6 = "D6";
	private static final String SETTING_D7 = "D7";

	/**
	 * The checkbox counts as checked only when D6 and D7 both hold 1. Checking it writes 1 to
	 * both.
	 */
	private static final int RTS_D6_VALUE = 1;
	private static final int CTS_D7_VALUE = 1;

	/**
	 * Flow control argument that configurationSaved passes to setPortParameters: 3 when the
	 * checkbox is selected, 0 when it is cleared.
	 */
	private static final int FLOW_CONTROL_NONE = 0;
	private static final int FLOW_CONTROL_HW = 3;

	// Variables.
	@FXML private ComboBox<String> bdComboBox;
	@FXML private ComboBox<String> nbComboBox;
	@FXML private ComboBox<String> sbComboBox;

	@FXML private CheckBox hwFlowControlCheckBox;

	private XBeeSettingCombo bdSetting;
	private XBeeSettingCombo nbSetting;
	private XBeeSettingCombo sbSetting;
	private XBeeSettingCombo d6Setting;
	private XBeeSettingCombo d7Setting;

	/**
	 * One list serves as both the read set and the write set. synchronizeSettings rebuilds it on
	 * each call and leaves out any setting the firmware lacks.
	 */
	private ArrayList<AbstractXBeeSetting> updateSettings;

	// Variables for verification.
	private String errorMessage = null;

	/**
	 * Makes the first checkbox event after a read, the one fired by configurationRead's
	 * setSelected(true), be ignored as a user change. configurationRead sets this flag itself when
	 * the box stays cleared, because a box that is already cleared fires no event.
	 */
	private boolean hwFlowControlReadForFirstTime = false;
	/**
	 * True when the user has toggled the checkbox since the last read and D6/D7 no longer match
	 * their originals. Cleared by configurationRead and by the listener.
	 */
	private boolean configurationChangedHwFlowControl = false;

	/**
	 * D6 and D7 values captured at the end of each read. The checkbox listener and
	 * getWriteSettings compare against them.
	 */
	private String originalD6Value;
	private String originalD7Value;
	private String rtsSetValue;
	private String ctsSetValue;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {

		// Obtain the device's command settings.
		synchronizeSettings();
		// Set the combo boxes items.
		if (bdComboBox.getItems().isEmpty())
			bdComboBox.setItems(FXCollections.observableArrayList(bdSetting.getItems()));
		// Items are set only while the list is empty, as with BD, so calling loadSettings again
		// does not replace lists that are already filled.
		if (nbComboBox.getItems().isEmpty())
			nbComboBox.setItems(FXCollections.observableArrayList(nbSetting.getItems()));
		if (sbComboBox.getItems().isEmpty())
			sbComboBox.setItems(FXCollections.observableArrayList(sbSetting.getItems()));

		// The value 1 converted once, in the same text form used to write D6 and D7. The equals
		// checks below can then compare against current values directly.
		rtsSetValue = CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(RTS_D6_VALUE, 1));
		ctsSetValue = CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(CTS_D7_VALUE, 1));

		// BD combo box.
		bdComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			// A repeated value is skipped. A first selection, with a null old value, passes
			// through.
			if (oldV != null && oldV.equals(newV)) return;

			// The item's position becomes the setting value. For example, picking the third item
			// gives index 2, which is written as integerToHexString(2, 1) after
			// replaceLeadingZeros. configurationRead reverses this with hexStringToInt, so item
			// order must match the setting's value order.
			bdSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
					ParsingUtils.integerToHexString(bdComboBox.getItems().indexOf(newV), 1)));

			validateConfiguration();
		});
		bdComboBox.setCellFactory(comboBoxCellFactory);
		bdComboBox.setButtonCell(createComboBoxListCell());

		// NB combo box.
		nbComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (oldV != null && oldV.equals(newV)) return;

			nbSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
					ParsingUtils.integerToHexString(nbComboBox.getItems().indexOf(newV), 1)));

			validateConfiguration();
		});
		nbComboBox.setCellFactory(comboBoxCellFactory);
		nbComboBox.setButtonCell(createComboBoxListCell());

		// SB combo box.
		sbComboBox.valueProperty().addListener((obs, oldV, newV) -> {
			if (oldV != null && oldV.equals(newV)) return;

			sbSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
					ParsingUtils.integerToHexString(sbComboBox.getItems().indexOf(newV), 1)));

			validateConfiguration();
		});
		sbComboBox.setCellFactory(comboBoxCellFactory);
		sbComboBox.setButtonCell(createComboBoxListCell());

		// Register the callback method to detect changes on the 'Enable Hardware Flow Control' checkbox.
		hwFlowControlCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (obs, oldV, newV) -> {

			if (oldV != null && oldV.equals(newV)) return;

			if (newV) {
				d6Setting.setCurrentValue(rtsSetValue);
				d7Setting.setCurrentValue(ctsSetValue);
			} else {
				// Restore the default values only if the current values are the RTS and CTS ones.
				if (d6Setting.getCurrentValue().equals(rtsSetValue) && d7Setting.getCurrentValue().equals(ctsSetValue)) {
					// Each default is the setting's default selected index, converted like the
					// combo values. If only one of D6 or D7 holds the RTS/CTS value, both stay as
					// they are.
					d6Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(d6Setting.getDefaultSelectedIndex(), 1)));
					d7Setting.setCurrentValue(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(d7Setting.getDefaultSelectedIndex(), 1)));
				}
			}
			validateConfiguration();

			// The first event only marks the read as seen. Every later event counts as a user
			// change.
			if (hwFlowControlReadForFirstTime)
				configurationChangedHwFlowControl = true;
			else
				hwFlowControlReadForFirstTime = true;

			// Toggling back to the state that was read clears the change mark. For example, a read
			// of D6=1 and D7=1 checks the box. Unchecking writes the defaults and sets the mark.
			// Checking again writes 1 and 1, which equal the originals, so the mark returns to
			// false.
			if (configurationChangedHwFlowControl && originalD6Value != null && originalD6Value.equals(d6Setting.getCurrentValue()) &&
					originalD7Value != null && originalD7Value.equals(d7Setting.getCurrentValue()))
				configurationChangedHwFlowControl = false;
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		return updateSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		// When the flow control box was changed after the last read, a question is shown if, with
		// the box checked, original D6 or D7 differs from its default, or, with it cleared,
		// original D6 or D7 does not hold the RTS/CTS value. Any answer but YES returns null
		// instead of the settings.
		if ((configurationChangedHwFlowControl && 
				((hwFlowControlCheckBox.isSelected() && 
						(!originalD6Value.equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(d6Setting.getDefaultSelectedIndex(), 1))) ||
						!originalD7Value.equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(d7Setting.getDefaultSelectedIndex(), 1)))))
				|| (!hwFlowControlCheckBox.isSelected() && (!originalD6Value.equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(RTS_D6_VALUE, 1))) ||
						!originalD7Value.equals(CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(CTS_D7_VALUE, 1)))))))
				&& TabPopup.openQuestion(XStudioAddon.getBundle().getString("qa.serial_port.hw_flow_control.title"), 
						XStudioAddon.getBundle().getString("qa.serial_port.hw_flow_control.description"), tabController) != TabPopupButtonType.YES ) {
			return null;
		}

		return updateSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {

		// The control updates are queued on the JavaFX application thread, where JavaFX requires
		// live controls to be changed.
		Platform.runLater(() -> {
			// Each selection is the index parsed from the setting's text. If it differs from the
			// current selection, the combo listener fires, writes the same value back and
			// revalidates.
			bdComboBox.getSelectionModel().select(ParsingUtils.hexStringToInt(bdSetting.getCurrentValue()));
			nbComboBox.getSelectionModel().select(ParsingUtils.hexStringToInt(nbSetting.getCurrentValue()));
			sbComboBox.getSelectionModel().select(ParsingUtils.hexStringToInt(sbSetting.getCurrentValue()));

			int d6val = ParsingUtils.hexStringToInt(d6Setting.getCurrentValue());
			int d7val = ParsingUtils.hexStringToInt(d7Setting.getCurrentValue());
			// Checked only when both lines hold 1. For example, D6=1 and D7=0 leaves the box
			// cleared.
			hwFlowControlCheckBox.setSelected(d6val == RTS_D6_VALUE && d7val == CTS_D7_VALUE);
			if (!hwFlowControlCheckBox.isSelected())
				hwFlowControlReadForFirstTime = true;

			validateConfiguration();

			// Restore value.
			configurationChangedHwFlowControl = false;
			// These are captured after the listeners fired by the selections above have run. They
			// then hold the values the next write compares against.
			originalD6Value = d6Setting.getCurrentValue();
			originalD7Value = d7Setting.getCurrentValue();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		// Settings and refresh apply only to AbstractXBeeModule devices. Other devices return
		// without changes.
		if (!(device instanceof AbstractXBeeModule))
			return;
		// Set new port parameters values, only for local XBee modules.
		if (device instanceof XBeeModule && !((XBeeModule)device).getXBeeDevice().isRemote() &&
				((XBeeModule)device).getXBeeDevice().getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			// This applies only to a local module reached through a serial port. Baud rate, data
			// bits, stop bits and parity are passed back unchanged, so only the flow control
			// follows the checkbox.
			AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)((XBeeModule)device).getXBeeDevice().getXBeeInterface();
			XBeeSerialPortParameters portParameters = serialPort.getPortParameters();
			try {
				serialPort.setPortParameters(portParameters.baudrate, portParameters.dataBits, portParameters.stopBits,
						portParameters.parity, hwFlowControlCheckBox.isSelected() ? FLOW_CONTROL_HW : FLOW_CONTROL_NONE);
			} catch (XBeeException e) {
				// A failure is only logged. The device refresh and revalidation below still run.
				AppLogger.logError("Error re-configuring the serial port parameters.", e, QAPortConfigurationController.class);
			}
		}
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		// The device is flagged for a fresh info read before it is handed to updateDevice.
		XStudioAddon.updateDevice(device);
		validateConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced()
	 */
	@Override
	public void onControlPlaced(Region ownerNode) {
		// Nothing to do here.
	}

	/**
	 * Validate the configuration and notifies if there are invalid settings.
	 */
	private void validateConfiguration() {
		// Styles are cleared first, so only settings that fail this pass stay marked.
		clearErrorStyles();
		errorMessage = null;

		// Each failing setting marks its combo and adds its message. Messages after the first are
		// joined with ", ". For example, if NB and SB fail, the message is the NB message followed
		// by ", " and the SB message.
		if (!bdSetting.validateSetting()) {
			errorMessage = bdSetting.getValidationErrorMessage();
			bdComboBox.getStyleClass().add("qa-error-field");
		}
		if (!nbSetting.validateSetting()) {
			errorMessage = errorMessage != null && !errorMessage.isEmpty() ?
					errorMessage + ", " + nbSetting.getValidationErrorMessage() :
					nbSetting.getValidationErrorMessage();
			nbComboBox.getStyleClass().add("qa-error-field");
		}
		if (!sbSetting.validateSetting()) {
			errorMessage = errorMessage != null && !errorMessage.isEmpty() ?
					errorMessage + ", " + sbSetting.getValidationErrorMessage() :
					sbSetting.getValidationErrorMessage();
			sbComboBox.getStyleClass().add("qa-error-field");
		}

		// Set the validation error message to the listener.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);

		// Any non-null message disables Apply, even an empty one.
		applyButton.setDisable(errorMessage != null);
	}

	/**
	 * Clears all the quick action view error fields style classes 
	 * from the associated View.
	 */
	private void clearErrorStyles() {
		if (bdComboBox.getStyleClass().contains("qa-error-field"))
			bdComboBox.getStyleClass().remove("qa-error-field");
		if (nbComboBox.getStyleClass().contains("qa-error-field"))
			nbComboBox.getStyleClass().remove("qa-error-field");
		if (sbComboBox.getStyleClass().contains("qa-error-field"))
			sbComboBox.getStyleClass().remove("qa-error-field");
	}

	/**
	 * Obtain the XBee settings for controller read and write actions.
	 */
	@Override
	public void synchronizeSettings() {
		if (!(device instanceof AbstractXBeeModule))
			return;

		// The casts assume the firmware defines each of these settings as a combo setting.
		XBeeFirmware firmware = XStudioAddon.getResourcesManager()
				.getXBeeFirmwaresManager().getXBeeFirmware((AbstractXBeeModule)device);
		bdSetting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_BD);
		nbSetting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_NB);
		sbSetting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_SB);
		d6Setting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_D6);
		d7Setting = (XBeeSettingCombo)firmware.getAtSetting(SETTING_D7);
		updateSettings = new ArrayList<>();
		// Settings the firmware does not define are left out of the read/write list.
		if (bdSetting != null)
			updateSettings.add(bdSetting);
		if (nbSetting != null)
			updateSettings.add(nbSetting);
		if (sbSetting != null)
			updateSettings.add(sbSetting);
		if (d6Setting != null)
			updateSettings.add(d6Setting);
		if (d7Setting != null)
			updateSettings.add(d7Setting);
	}

}
