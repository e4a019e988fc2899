/*
 * Edits the network settings of an XBee module as a quick action: PAN ID (ID), security enable
 * (EE) with its link key (KY), and, depending on the firmware protocol, access (CE), channel (CH)
 * and coordinator verification (JV). synchronizeSettings picks the firmware setting objects for
 * the protocol and shows or hides the matching controls. loadSettings wires listeners that copy
 * each control's value into its setting and revalidate. configurationRead pushes values read from
 * the device back into the controls. validateConfiguration is the shared step that marks bad
 * fields, sets the description text and enables or disables the apply button. Network discovery
 * scans on a background thread and shows a popover whose selection fills in the PAN ID and
 * channel.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingCombo;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.XBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;

/**
 * Relies on the inherited device, applyButton, tabController, comboBoxCellFactory and
 * quickActionValidationListener members of the base controller.
 */
public class QANetworkController extends AbstractQuickActionController {

	// Constants.
	private static final String SETTING_CE = "CE";
	/**
	 * Together with SETTING_CE, these are the AT setting names that synchronizeSettings looks up
	 * in the device firmware.
	 */
	private static final String SETTING_ID = "ID";
	private static final String SETTING_CH = "CH";
	private static final String SETTING_JV = "JV";
	private static final String SETTING_EE = "EE";
	private static final String SETTING_KY = "KY";

	// Variables.
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label accessLabel;
	@FXML
	private Label channelLabel;
	@FXML
	private Label linkKeyLabel;

	@FXML
	private ComboBox<String> accessComboBox;

	@FXML
	private TextField panIdTextField;
	@FXML
	private TextField channelTextField;
	@FXML
	private TextField linkKeyTextField;

	@FXML
	private CheckBox coordinatorVerificationCheckbox;
	@FXML
	private CheckBox securityEnableCheckBox;

	@FXML
	private PasswordField linkKeyField;

	@FXML
	private ToggleButton linkKeyToggle;

	@FXML
	private Button discoverNetworksButton;

	@FXML
	private ProgressIndicator discoverNetworksProgressIndicator;

	/**
	 * CE and JV are non-null only for Zigbee and CH only for 802.15.4 or DigiMesh, which is why so
	 * many later steps test them for null.
	 */
	private XBeeSettingCombo ceSetting;
	private XBeeSettingNumber idSetting;
	private XBeeSettingNumber chSetting;
	private XBeeSettingCombo jvSetting;
	private XBeeSettingCombo eeSetting;
	private XBeeSettingText kySetting;

	/**
	 * Built from the CE items by createFilteredList, so a position in this list can differ from
	 * the position of the same item in the source items.
	 */
	private FilteredList<String> filteredCeList;

	/**
	 * Message of the last failed check in validateConfiguration, or null when every checked
	 * setting is valid.
	 */
	private String errorMessage = null;

	/**
	 * Created once and reused for every scan; its content control is built on the first successful
	 * scan.
	 */
	private PopOver nearbyNetworksPopover = new PopOver();
	private NearbyNetworksControl nearbyNetworksControl;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {
		// Synchronize settings.
		synchronizeSettings();

		// Load values.
		accessComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Validate null or changed change.
			if (newValue == null || oldValue != null && oldValue.equals(newValue))
				return;
			// Convert the filtered index to the source one.
			String value = CloudUtils.replaceLeadingZeros(ParsingUtils.integerToHexString(
					filteredCeList.getSourceIndex(accessComboBox.getItems().indexOf(newValue)), 1));
			// The stored value comes from the source index, not the combo index: if the source
			// items are A, B, C and B is filtered out, picking C gives filtered index 1 but source
			// index 2, which is converted to hex and passed through replaceLeadingZeros.
			ceSetting.setCurrentValue(value);
			// Discovery stays off when the access value is "1" or when the device is not a local
			// module.
			discoverNetworksButton.setDisable(value.equals("1") || !(device instanceof LocalXBeeModule));
			validateConfiguration();
		});

		accessComboBox.setCellFactory(comboBoxCellFactory);
		accessComboBox.setButtonCell(createComboBoxListCell());

		panIdTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Validate null or changed change.
			if (oldValue != null && oldValue.equals(newValue))
				return;
			// Raw text is stored even when invalid; validateConfiguration reports the problem
			// instead of blocking input.
			idSetting.setCurrentValue(newValue);
			validateConfiguration();
		});

		channelTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Validate null or changed change.
			if (oldValue != null && oldValue.equals(newValue))
				return;
			// This listener is registered for every protocol, but on Zigbee there is no CH setting
			// to update.
			if (chSetting != null)
				chSetting.setCurrentValue(newValue);
			validateConfiguration();
		});

		coordinatorVerificationCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// JV is not part of validation, so this listener only maps the check state to "1" or
			// "0".
			jvSetting.setCurrentValue(newValue ? "1" : "0");
		});

		linkKeyToggle.setOnAction(event -> {
			// Both link key fields share one text value through the binding below, so swapping
			// which one is visible keeps the typed key; the tooltip names the action the next
			// click will take.
			boolean selected = linkKeyToggle.isSelected();
			linkKeyTextField.setVisible(selected);
			linkKeyField.setVisible(!selected);
			Tooltip.install(linkKeyToggle, new Tooltip(XStudioAddon.getBundle()
					.getString(selected ? "settings.authentication.hide_pwd.tooltip"
							: "settings.authentication.show_pwd.tooltip")));
		});

		// The key controls are off whenever security is unchecked or the security checkbox itself
		// is disabled, as happens during a network scan.
		linkKeyLabel.disableProperty().bind(securityEnableCheckBox.selectedProperty().not());
		linkKeyTextField.disableProperty()
				.bind(securityEnableCheckBox.selectedProperty().not().or(securityEnableCheckBox.disabledProperty()));
		linkKeyField.disableProperty()
				.bind(securityEnableCheckBox.selectedProperty().not().or(securityEnableCheckBox.disabledProperty()));
		linkKeyToggle.disableProperty()
				.bind(securityEnableCheckBox.selectedProperty().not().or(securityEnableCheckBox.disabledProperty()));

		securityEnableCheckBox.selectedProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Link key validation depends on EE, so toggling security must revalidate.
					eeSetting.setCurrentValue(newValue ? "1" : "0");
					validateConfiguration();
				});

		// Because of this binding, one listener on linkKeyField sees edits made in either field.
		linkKeyField.textProperty().bindBidirectional(linkKeyTextField.textProperty());

		linkKeyField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Validate null or changed change.
			if (oldValue != null && oldValue.equals(newValue))
				return;
			kySetting.setCurrentValue(newValue);
			validateConfiguration();
		});

		// The spinner is visible exactly while the discover button is hidden, that is, during a
		// scan.
		discoverNetworksProgressIndicator.visibleProperty().bind(discoverNetworksButton.visibleProperty().not());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.
	 * AbstractQuickActionController#getReadSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// KY is never read back, so the link key field keeps whatever the user typed.
		ArrayList<AbstractXBeeSetting> list = new ArrayList<AbstractXBeeSetting>();

		list.add(idSetting);
		list.add(eeSetting);

		if (ceSetting != null)
			list.add(ceSetting);
		if (chSetting != null)
			list.add(chSetting);
		if (jvSetting != null)
			list.add(jvSetting);

		return list;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.
	 * AbstractQuickActionController#getWriteSettings()
	 */
	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		ArrayList<AbstractXBeeSetting> list = new ArrayList<AbstractXBeeSetting>();

		list.add(idSetting);
		list.add(eeSetting);

		if (ceSetting != null)
			list.add(ceSetting);
		if (chSetting != null)
			list.add(chSetting);
		if (jvSetting != null)
			list.add(jvSetting);
		// The link key is written only when security is enabled, matching validateConfiguration,
		// which checks KY only in that case.
		if (securityEnableCheckBox.isSelected())
			list.add(kySetting);


		return list;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.
	 * AbstractQuickActionController#configurationRead()
	 */
	@Override
	protected void configurationRead() {
		// May be called off the FX thread, so control updates are queued. Setting a control fires
		// the listeners above, which store the same value back into its setting.
		Platform.runLater(() -> {
			// PAN ID.
			panIdTextField.setText(idSetting.getCurrentValue());
			// EE (Security enable).
			securityEnableCheckBox.setSelected(ParsingUtils.hexStringToInt(eeSetting.getCurrentValue()) == 1);
			// CE.
			if (ceSetting != null) {
				// The CE value is a hex index into the source items; that item is then located in
				// the filtered list. For example, value "2" with one earlier item filtered out
				// selects combo position 1.
				accessComboBox.getSelectionModel().select(filteredCeList
						.indexOf(ceSetting.getItems().get(ParsingUtils.hexStringToInt(ceSetting.getCurrentValue()))));
			}
			// CH.
			if (chSetting != null) {
				channelTextField.setText(chSetting.getCurrentValue());
			}
			// JV.
			if (jvSetting != null) {
				coordinatorVerificationCheckbox
						.setSelected(ParsingUtils.hexStringToInt(jvSetting.getCurrentValue()) == 1);
			}

			validateConfiguration();
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.
	 * AbstractQuickActionController#configurationSaved()
	 */
	@Override
	protected void configurationSaved() {
		((AbstractXBeeModule) device).setShouldRefreshDeviceInfo(true);
		// Flags the device so its information is refreshed, then tells the application the device
		// changed.
		XStudioAddon.updateDevice(device);

		validateConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.
	 * AbstractQuickActionController#onControlPlaced(javafx.scene.layout.Region)
	 */
	@Override
	public void onControlPlaced(Region region) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {
		// Load the settings.
		XBeeFirmware xBeeFirmware = XStudioAddon.getResourcesManager().getXBeeFirmwaresManager()
				.getXBeeFirmware((AbstractXBeeModule) device);
		// The protocol is derived from the firmware, not read from the device.
		XBeeProtocol protocol = XStudioAddon.getXBeeFirmwaresManager().getFirmwareProtocol(xBeeFirmware);

		// Get the proper settings for the protocol.
		switch (protocol) {
		// Zigbee uses CE and JV but has no channel setting.
		case ZIGBEE:
			ceSetting = (XBeeSettingCombo) xBeeFirmware.getAtSetting(SETTING_CE);
			jvSetting = (XBeeSettingCombo) xBeeFirmware.getAtSetting(SETTING_JV);
			chSetting = null;
			break;
		// 802.15.4 and DigiMesh use a channel setting but neither CE nor JV.
		case RAW_802_15_4:
		case DIGI_MESH:
			chSetting = (XBeeSettingNumber) xBeeFirmware.getAtSetting(SETTING_CH);
			ceSetting = null;
			jvSetting = null;
			break;
		// Other protocols leave the CE, JV and CH fields as they were; on the first call all three
		// stay null.
		default:
			break;
		}
		// ID, EE and KY are fetched for every protocol; the casts expect the firmware to define
		// them with these setting types.
		idSetting = (XBeeSettingNumber) xBeeFirmware.getAtSetting(SETTING_ID);
		eeSetting = (XBeeSettingCombo) xBeeFirmware.getAtSetting(SETTING_EE);
		kySetting = (XBeeSettingText) xBeeFirmware.getAtSetting(SETTING_KY);

		// Must run after the fields above are assigned, since visibility is derived from which of
		// them are null.
		setSettingsVisibility();

		if (ceSetting != null) {
			// The filtered list and combo items are rebuilt on every synchronization.
			filteredCeList = createFilteredList(ceSetting.getItems());
			accessComboBox.setItems(filteredCeList);
		}
	}

	/**
	 * Validates the current configuration and enables or disables the controls
	 * according to its validity.
	 */
	private void validateConfiguration() {
		// Styles and message are reset first so the result reflects only the current values.
		clearErrorStyles();
		errorMessage = null;

		// Checks run ID, then CH, then KY. Each failure highlights its field, but a later failure
		// overwrites the message, so with ID and KY both invalid both fields are marked and KY's
		// message is shown.
		if (!idSetting.validateSetting()) {
			errorMessage = idSetting.getValidationErrorMessage();
			panIdTextField.getStyleClass().add("qa-error-field");
		}

		if (chSetting != null && !chSetting.validateSetting()) {
			errorMessage = chSetting.getValidationErrorMessage();
			channelTextField.getStyleClass().add("qa-error-field");
		}

		// The key is validated only while security is selected.
		if (securityEnableCheckBox.isSelected() && !kySetting.validateSetting()) {
			errorMessage = kySetting.getValidationErrorMessage();
			linkKeyField.getStyleClass().add("qa-error-field");
			linkKeyTextField.getStyleClass().add("qa-error-field");
		}

		// Update description label.
		descriptionLabel
				.setText(errorMessage == null ? XStudioAddon.getBundle().getString("qa.network.description")
						: errorMessage);
		// Update description label error style.
		if (errorMessage != null && !descriptionLabel.getStyleClass().contains("label-error")) {
			// The contains checks keep the style class list, which allows duplicates, from gaining
			// repeated entries.
			descriptionLabel.getStyleClass().add("label-error");
		} else if (errorMessage == null && descriptionLabel.getStyleClass().contains("label-error")) {
			descriptionLabel.getStyleClass().remove("label-error");
		}

		// A null message tells the listener the configuration is valid.
		if (quickActionValidationListener != null)
			quickActionValidationListener.controlValidated(errorMessage);

		// Apply is available only when no check failed.
		applyButton.setDisable(errorMessage != null);
	}

	/**
	 * Clears all error style sheet classes on the quick action controls.
	 */
	private void clearErrorStyles() {
		if (panIdTextField.getStyleClass().contains("qa-error-field"))
			panIdTextField.getStyleClass().remove("qa-error-field");
		if (channelTextField.getStyleClass().contains("qa-error-field"))
			channelTextField.getStyleClass().remove("qa-error-field");
		if (linkKeyField.getStyleClass().contains("qa-error-field"))
			linkKeyField.getStyleClass().remove("qa-error-field");
		if (linkKeyTextField.getStyleClass().contains("qa-error-field"))
			linkKeyTextField.getStyleClass().remove("qa-error-field");
	}

	/**
	 * Sets the visibility of the settings according to the firmware protocol.
	 */
	private void setSettingsVisibility() {
		// Managed is switched together with visibility so hidden controls take no layout space.
		accessLabel.setVisible(ceSetting != null);
		accessLabel.setManaged(ceSetting != null);
		accessComboBox.setVisible(ceSetting != null);
		accessComboBox.setManaged(ceSetting != null);
		channelLabel.setVisible(chSetting != null);
		channelLabel.setManaged(chSetting != null);
		channelTextField.setVisible(chSetting != null);
		channelTextField.setManaged(chSetting != null);
		coordinatorVerificationCheckbox.setVisible(jvSetting != null);
		coordinatorVerificationCheckbox.setManaged(jvSetting != null);
	}

	/**
	 * Enables or disables the controls from this window according to the given
	 * value.
	 * 
	 * @param disabled - {@code true} to disable the controls, {@code false} to
	 *                 enable them.
	 */
	private void enableDisableControls(boolean disabled) {
		// The link key controls are not listed; they follow through their bindings to the security
		// checkbox's disabled state.
		accessComboBox.setDisable(disabled);
		panIdTextField.setDisable(disabled);
		discoverNetworksButton.setDisable(disabled);
		channelTextField.setDisable(disabled);
		coordinatorVerificationCheckbox.setDisable(disabled);
		securityEnableCheckBox.setDisable(disabled);
	}

	/** Event Handling **/

	@FXML
	private void handleDiscoverNetworks() {
		// Hiding the button also shows the progress indicator through its binding.
		enableDisableControls(true);
		discoverNetworksButton.setVisible(false);
		applyButton.setDisable(true);

		// The scan blocks, so it runs on its own thread and every UI change goes back through
		// Platform.runLater. The finally block is queued after the success block, so the popover
		// is shown before the controls are re-enabled.
		new Thread(() -> {
			try {
				// Scan networks.
				ArrayList<NetworkBeacon> networks = ((XBeeModule) device).getXBeeDevice().scanNetworks(true);
				Platform.runLater(() -> {
					// The selection callback writes the extended PAN as hex and, only when the
					// channel field is shown, the channel. Setting the text fires the field
					// listeners, which update the settings and revalidate.
					if (nearbyNetworksControl == null) {
						nearbyNetworksControl = new NearbyNetworksControl(network -> {
							panIdTextField.setText(HexUtils.byteArrayToHexString(network.getExtendedPan()));
							if (channelTextField.isVisible())
								channelTextField.setText(HexUtils.integerToHexString(network.getChannel(), 1));
							nearbyNetworksPopover.hide();
						});
						// Configure the pop over.
						nearbyNetworksPopover.setContentNode(nearbyNetworksControl);
						nearbyNetworksPopover.setDetachable(false);
						nearbyNetworksPopover.setAnimated(false);
						nearbyNetworksPopover.setArrowLocation(PopOver.ArrowLocation.RIGHT_CENTER);
						nearbyNetworksPopover.setCornerRadius(5);
						nearbyNetworksPopover.setHeaderAlwaysVisible(false);
						nearbyNetworksPopover.setConsumeAutoHidingEvents(false);
						nearbyNetworksPopover.setAutoHide(true);
					}
					// Configure and show the popover.
					nearbyNetworksControl.setNetworks(networks);
					// Anchors the popover to the discover button with a small negative offset.
					nearbyNetworksPopover.show(discoverNetworksButton, -5);
				});
			} catch (XBeeException e) {
				// A failed scan shows an error popup with the exception message; the finally block
				// still restores the controls.
				Platform.runLater(() -> TabPopup.openErrorAsync(XStudioAddon.getBundle()
						.getString("qa.network.networks.error.title"), e.getMessage(), tabController));
			} finally {
				Platform.runLater(() -> {
					enableDisableControls(false);
					discoverNetworksButton.setVisible(true);
					// Revalidation recomputes the apply button state, which was forced off when
					// the scan began.
					validateConfiguration();
				});
			}
		}).start();
	}

	/**
	 * Callback invoked with the beacon the user picks in the nearby networks table.
	 */
	private interface INetworkSelectedListener {
		void networkSelected(NetworkBeacon network);
	}

	/**
	 * Inner class, the custom pop over control to show nearby networks.
	 */
	private class NearbyNetworksControl extends VBox {

		/**
		 * Single table whose rows are replaced on every scan through setNetworks.
		 */
		private TableView<NetworkBeacon> tableView;

		/**
		 * Constructs a {@code NearbyNetworksControl} with the given parameter.
		 * 
		 * @param listener - The listener to handle network selection events.
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public NearbyNetworksControl(INetworkSelectedListener listener) {
			super();
			getStylesheets().add("css/default.css");
			getStyleClass().add("nearby-networks-popup");
			// Set up controls.
			getChildren().add(new Label(XStudioAddon.getBundle().getString("qa.network.networks.title")));
			tableView = new TableView<>(FXCollections.observableArrayList());
			tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			// Clearing the items in setNetworks clears the selection and fires this listener with
			// null, so null must be ignored.
			tableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null)
					listener.networkSelected(newValue);
			});
			// Rows for networks that do not allow joining are disabled so they cannot be picked.
			// Rows are reused, so empty rows reset both properties.
			tableView.setRowFactory(param -> new TableRow<NetworkBeacon>() {
				@Override
				protected void updateItem(NetworkBeacon item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						setDisable(!item.allowsJoining());
						setCursor(item.allowsJoining() ? Cursor.HAND : null);
					} else {
						setDisable(false);
						setCursor(null);
					}
				}
			});
			// Raw column types with cast callbacks explain the suppressed warnings. Extended PAN
			// and channel are shown as hex, and RSSI as a decimal number.
			TableColumn column = new TableColumn<>(XStudioAddon.getBundle().getString("qa.network.networks.pan"));
			column.setCellValueFactory((Callback<CellDataFeatures<NetworkBeacon, String>, ObservableValue<String>>) p -> {
				String value = HexUtils.byteArrayToHexString(p.getValue().getExtendedPan());
				return new SimpleStringProperty(value);
			});
			TableColumn column2 = new TableColumn<>(XStudioAddon.getBundle().getString("qa.network.networks.channel"));
			column2.setCellValueFactory((Callback<CellDataFeatures<NetworkBeacon, String>, ObservableValue<String>>) p -> {
				String value = HexUtils.integerToHexString(p.getValue().getChannel(), 1);
				return new SimpleStringProperty(value);
			});
			TableColumn column3 = new TableColumn<>(XStudioAddon.getBundle().getString("qa.network.networks.rssi"));
			column3.setCellValueFactory((Callback<CellDataFeatures<NetworkBeacon, String>, ObservableValue<String>>) p -> {
				String value = String.valueOf(p.getValue().getRssi());
				return new SimpleStringProperty(value);
			});
			tableView.getColumns().add(column);
			tableView.getColumns().add(column2);
			tableView.getColumns().add(column3);
			getChildren().add(tableView);
		}

		/**
		 * Replaces the previous scan's results and scrolls back to the first row.
		 */
		public void setNetworks(ArrayList<NetworkBeacon> networks) {
			tableView.getItems().clear();
			tableView.getItems().addAll(networks);
			tableView.scrollTo(0);
		}
	}
}
