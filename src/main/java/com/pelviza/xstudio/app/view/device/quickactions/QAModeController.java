/*
 * Lets the user choose the AP value of an XBee module from a combo box and write it to the device.
 * synchronizeSettings takes the AP setting from the module's firmware description and puts it in
 * the one list that serves both reads and writes. loadSettings calls it first, fills the combo
 * with a FilteredList and turns each choice into the setting's value; configurationRead turns a
 * value read from the device back into a selection. Each selection change, read or save ends in
 * validateConfiguration, which marks the combo and reports any error to the validation listener.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Region;

public class QAModeController extends AbstractQuickActionController {

	private static final String SETTING_AP = "AP";

	// Variables.
	@FXML private ComboBox<String> apComboBox;

	private XBeeSettingCombo apSetting;

	private ArrayList<AbstractXBeeSetting> updateSettings;

	private FilteredList<String> filteredApList;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {
		synchronizeSettings();
		if (apSetting == null)
			return;

		// Load AP options.
		if (apComboBox.getItems().isEmpty()) {
			// The list is built only when the combo is still empty, so a later load keeps the
			// existing items and filter.
			filteredApList = createFilteredList(apSetting.getItems());
			apComboBox.setItems(filteredApList);
		}

		apComboBox.valueProperty().addListener((property, oldValue, newValue) -> {
			// A cleared selection, or the value already chosen, changes nothing.
			if (newValue == null || (oldValue != null && oldValue.equals(newValue)))
				return;
			// The value is the item's index in the unfiltered source list, not its visible
			// position, written in hex; so with some items hidden, the item at source index 10
			// still gives "A".
			apSetting.setCurrentValue(CloudUtils.replaceLeadingZeros(
					ParsingUtils.integerToHexString(filteredApList.getSourceIndex(apComboBox.getItems().indexOf(newValue)),
					1)));
			validateConfiguration();
		});

		// Set the cell factories of the AP mode combobox.
		apComboBox.setCellFactory(comboBoxCellFactory);
		apComboBox.setButtonCell(createComboBoxListCell());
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
		return updateSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
		// The selection is changed on the JavaFX application thread.
		Platform.runLater(() -> {
			// Reverses the mapping in the selection listener: the hex value picks an item from the
			// full list, and that item is then looked up in the filtered list.
			apComboBox.getSelectionModel().select(filteredApList.indexOf(
					apSetting.getItems().get(ParsingUtils.hexStringToInt(apSetting.getCurrentValue()))));
			validateConfiguration();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		// Refresh device info.
		if (!(device instanceof AbstractXBeeModule)) return;
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		// The refresh flag is set before the update, so the update reloads the module's info.
		XStudioAddon.updateDevice(device);
		validateConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region mainRegion) {
		// Do nothing.
	}

	/**
	 * Validates the configuration setting the corresponding error styles.
	 */
	private void validateConfiguration() {
		// Clear error fields.
		clearErrorStyles();
		// Validate the AP value.
		String errorMessage = null;
		if (!apSetting.validateSetting()) {
			errorMessage = apSetting.getValidationErrorMessage();
			// clearErrorStyles runs first, so this class is present at most once.
			apComboBox.getStyleClass().add("qa-error-field");
		}
		if (quickActionValidationListener != null) quickActionValidationListener.controlValidated(errorMessage);
	}

	/**
	 * Clears the error styles of the configuration.
	 */
	private void clearErrorStyles() {
		if (apComboBox.getStyleClass().contains("qa-error-field"))
			apComboBox.getStyleClass().remove("qa-error-field");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
		// Get the AP setting.
		if (!(device instanceof AbstractXBeeModule)) return;
		// The cast takes the AP setting to be a combo setting; if the firmware has none, the read
		// and write list stays empty.
		apSetting = (XBeeSettingCombo) XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
				.getXBeeFirmware((AbstractXBeeModule) device).getAtSetting(SETTING_AP);

		// A new list on each sync keeps only the current AP setting in it.
		updateSettings = new ArrayList<>();
		if (apSetting != null) {
			updateSettings.add(apSetting);
		}
	}
}
