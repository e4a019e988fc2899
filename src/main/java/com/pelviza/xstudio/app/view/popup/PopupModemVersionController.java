package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.DisplayPolicy;
import com.pelviza.xctung.firmware.models.ModemVersionNote;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.utils.VersionUtils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

public class PopupModemVersionController {

	// Variables.
	// FXML variables.
	@FXML
	private ComboBox<String> modemVersionsCombo;
	@FXML
	private Label warningLabel;
	// Model variables.
	private XBeeFirmware targetFirmware;
	// Aux variables.
	private ObservableList<String> modemVersions;
	private String selectedModemVersion;
	private boolean isUpgrade;
	private boolean isDowngrade;

	/* *********************************
	 *        FXML Controller          *
	 * *********************************/

	/**
	 * Initialize the controller class.
	 */
	@FXML
	private void initialize() {
		modemVersions = FXCollections.observableArrayList();

		// Set the list in the combo.
		modemVersionsCombo.setItems(modemVersions);
		// Selection changes drive the warning text; the select(0) in configure triggers it.
		modemVersionsCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldVal, newVal) -> {
			selectedModemVersion = newVal;
			updateModemHelpText();
		});
	}

	/* *********************************
	 *       Controller   methods      *
	 * *********************************/

	/**
	 * Configures the popup with the information about the given firmware and
	 * modem to be updated.
	 * 
	 * @param targetFirmware XBee target firmware.
	 * @param modem The modem to be updated.
	 */
	public void configure(XBeeFirmware targetFirmware, XBeeDevice modem) {
		this.targetFirmware = targetFirmware;

		// With no modem, both upgrade and downgrade notes count as applicable.
		if (modem == null) {
			isUpgrade = true;
			isDowngrade = true;
		} else {
			// A comparison result of 2 sets isUpgrade and 1 sets isDowngrade. Any other result
			// sets neither.
			isUpgrade = VersionUtils.compareHexVersions(modem.getFirmwareVersion(), targetFirmware.getFirmwareVersion()) == 2;
			isDowngrade = VersionUtils.compareHexVersions(modem.getFirmwareVersion(), targetFirmware.getFirmwareVersion()) == 1;
		}

		// Must come after targetFirmware and the flags are set, because selecting the first item
		// calls updateModemHelpText, which reads them.
		modemVersions.clear();
		modemVersions.addAll(XBeeAddon.getAvailableModemVersions(targetFirmware, modem));

		// Select by default the first item on the list.
		if (modemVersions.size() > 0)
			modemVersionsCombo.getSelectionModel().select(0);
	}

	/**
	 * Retrieves the selected modem version.
	 * 
	 * @return The selected modem version.
	 */
	public String getSelectedModemVersion() {
		return selectedModemVersion;
	}

	/**
	 * Updates the info label according to the current selected modem and target firmware.
	 */
	private void updateModemHelpText() {
		warningLabel.setText("");
		// Returns with the label emptied but its visibility left unchanged.
		if (!targetFirmware.hasModemVersionNotes())
			return;

		ModemVersionNote versionNote = targetFirmware.getModemVersionNote(selectedModemVersion);
		if (versionNote != null) {
			// ALWAYS notes show regardless of direction. UPGRADE and DOWNGRADE notes show only
			// when the comparison matches.
			boolean showHelpText = versionNote.getDisplay() == DisplayPolicy.ALWAYS ||
					(isUpgrade && versionNote.getDisplay() == DisplayPolicy.UPGRADE) ||
					(isDowngrade && versionNote.getDisplay() == DisplayPolicy.DOWNGRADE);
			warningLabel.setVisible(showHelpText);
			// Unmanaged so that a hidden label takes no layout space.
			warningLabel.setManaged(showHelpText);
			warningLabel.setText(showHelpText ? versionNote.getText() : "");
		} else {
			warningLabel.setVisible(false);
			warningLabel.setManaged(false);
		}
	}
}
