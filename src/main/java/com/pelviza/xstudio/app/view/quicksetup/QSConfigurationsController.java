/*
 * Builds the Quick Setup configurations page as a two-column grid with one row per configuration
 * of the meta profile. Each row holds a label and either one shared value control or a titled pane
 * of per-device controls, and may add a second row with a checklist of target devices. Text fields
 * are bound both ways to the configuration's current value, while checkboxes and combos write back
 * through listeners. Every edit re-runs validatePage, which enables or disables Next on the parent
 * controller. setMetaProfile builds the grid once; onAppearing rebuilds the per-device controls
 * and target lists from the current devices, re-binds dependencies and validates again.
 */
package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.metaprofile.QSConfiguration;
import com.pelviza.xstudio.app.models.metaprofile.QSConfigurationDependence;
import com.pelviza.xstudio.app.models.metaprofile.QSConfigurationDependenceAction;
import com.pelviza.xstudio.app.models.metaprofile.QSConfigurationValue;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.popup.TabPopupType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Controller for the Configurations section of the Quick Setup wizard.
 */
public class QSConfigurationsController extends QSAbstractStepController {

	// Constants.
	private static final String STYLE_CONFIGURATION = "qs-configuration";
	/**
	 * Added to a control that fails validation and removed when it passes or when its
	 * configuration is disabled; validateConfig checks contains first, so the class is never added
	 * twice.
	 */
	private static final String STYLE_INVALID = "qs-configuration-invalid";

	// Elements.
	@FXML
	private StackPane configurationsContainer;

	/**
	 * Holds only configurations that use individual values, each mapped to the box that
	 * updateIndividualValues empties and refills with one label and control per device.
	 */
	private HashMap<QSConfiguration,VBox> individualValuesBox = new HashMap<QSConfiguration,VBox>();
	/**
	 * Holds only configurations that use individual targets; updateIndividualTargets replaces each
	 * list's items with the meta profile's current devices.
	 */
	private HashMap<QSConfiguration,ListView<DigiDevice>> individualTargetsList = new HashMap<QSConfiguration,ListView<DigiDevice>>();

	@Override
	protected void onAppearing() {
		super.onAppearing();
		// false keeps the values already stored per device and only rebuilds the controls for the
		// current device list.
		updateIndividualValues(false);
		updateIndividualTargets();
		// The per-device controls just rebuilt carry no disable binding until dependencies are
		// applied again.
		applyDependencies();
		validatePage();
	}

	@Override
	protected boolean canGoNext() {
		// Always true; whether Next can be pressed is handled by validatePage through the parent
		// controller.
		return true;
	}

	@Override
	protected void setMetaProfile(QSMetaProfile metaProfile) {
		super.setMetaProfile(metaProfile);
		// Runs after super.setMetaProfile so that createConfigurationsPane can read the
		// configurations from metaProfile.
		createConfigurationsPane();
	}

	@Override
	protected void initHelp() {
	}

	/*
	 * Creates and configures all the configurations of the meta profile inside a
	 * grid pane.
	 */
	private void createConfigurationsPane() {
		// The first column holds right-aligned labels; the second holds left-aligned value
		// controls and takes any extra width.
		GridPane grid = new GridPane();
		grid.getStyleClass().add("qs-configurations-grid");
		ColumnConstraints colConstraints1 = new ColumnConstraints();
		colConstraints1.setHalignment(HPos.RIGHT);
		ColumnConstraints colConstraints2 = new ColumnConstraints();
		colConstraints2.setHalignment(HPos.LEFT);
		colConstraints2.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(colConstraints1, colConstraints2);

		// Advances once per configuration and once more for each target list, so two
		// configurations where only the first uses individual targets fill rows 0, 1 and 2.
		int row = 0;
		for (QSConfiguration configuration : metaProfile.getConfigurations()) {
			// Create row constraint.
			RowConstraints rowConstraint = new RowConstraints();
			grid.getRowConstraints().add(rowConstraint);

			// Create label with the configuration name.
			Label lblConfiguration = new Label(new StringBuilder(!configuration.isOptional() ? "* " : "")
					.append(configuration.getName()).append(":").toString());
			// The text built above gets a leading "* " only for non-optional configurations, so a
			// required configuration named X reads "* X:".
			lblConfiguration.getStyleClass().add(STYLE_CONFIGURATION);

			// The tooltip and its style class are added only when the description is non-null and
			// non-empty.
			if (configuration.getDescription() != null && !configuration.getDescription().isEmpty()) {
				lblConfiguration.getStyleClass().add("qs-tooltip");
				Tooltip tooltip = new Tooltip(configuration.getDescription());
				Tooltip.install(lblConfiguration, tooltip);
			}
			grid.add(lblConfiguration, 0, row);

			// A shared value gets one control stored as the configuration's single control;
			// individual values get per-device controls inside a titled pane.
			if (!configuration.useIndividualValues()) {
				Control control = getValueControl(configuration, null);
				configuration.setControl(control);
				grid.add(control, 1, row);
			} else {
				VBox containerBox = new VBox();
				TitledPane titledPane = new TitledPane(XStudioAddon.getBundle().getString("qs.configurations.in_values"),
						containerBox);
				individualValuesBox.put(configuration, containerBox);
				// Rebuilds every box registered so far, so on each call earlier individual-value
				// configurations are reset again to their default, or to null when they have none.
				updateIndividualValues(true);
				grid.add(titledPane, 1, row);
			}
			
			row++;
			// The target list takes its own extra row, in the value column under the
			// configuration's controls.
			if (configuration.useIndividualTargets()) {
				// Create row constraint for the targets list.
				RowConstraints listRowConstraint = new RowConstraints();
				grid.getRowConstraints().add(listRowConstraint);

				// The cell factory receives the configuration so each cell's checkbox writes into
				// that configuration's individual targets map.
				ListView<DigiDevice> targetsList = new ListView(FXCollections.observableArrayList());
				targetsList.setCellFactory(list -> new InTargetsListCell(configuration));
				targetsList.getStyleClass().add("qs-in-targets-list");
				individualTargetsList.put(configuration, targetsList);
				updateIndividualTargets();
				TitledPane titledPane = new TitledPane(XStudioAddon.getBundle().getString("qs.configurations.in_target_devices"),
						                               targetsList);
				grid.add(titledPane, 1, row);
				row++;
			}
		}
		// Runs after every control exists, because a dependence is skipped while the configuration
		// it depends on has no control.
		applyDependencies();
		configurationsContainer.getChildren().add(grid);
	}

	/*
	 * Returns the corresponding value control for the given configuration/device.
	 */
	private Control getValueControl(QSConfiguration configuration, DigiDevice device) {
		// A null device means the shared value; the device overloads read and write that device's
		// own value. Types other than TEXT, CHECKBOX and COMBO return null.
		switch (configuration.getType()) {
		case TEXT:
			TextField txtValue = new TextField();
			txtValue.getStyleClass().add(STYLE_CONFIGURATION);
			((TextField) txtValue).textProperty().bindBidirectional(
					device == null ? configuration.currentValueProperty() : configuration.currentValueProperty(device));
			txtValue.textProperty().addListener((observable, oldValue, newValue) -> validatePage());
			return txtValue;
		case CHECKBOX:
			CheckBox checkBox = new CheckBox();
			checkBox.getStyleClass().add(STYLE_CONFIGURATION);
			QSConfigurationValue selectedValue = device == null ? configuration.getSelectedConfigurationValue()
					: configuration.getSelectedConfigurationValue(device);
			// The box starts checked only when the selected value's text parses as true, ignoring
			// case; no selected value leaves it unchecked.
			if (selectedValue != null)
				checkBox.setSelected(Boolean.parseBoolean(selectedValue.getValue()));
			// Attached after the initial selection, so the preselection writes nothing back into
			// the configuration.
			checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				// Looks up the configuration value keyed by "true" or "false" and stores its id,
				// not the boolean text.
				String currentValue = configuration.getConfigurationValue(String.valueOf(newValue)).getId();
				if (device == null)
					configuration.setCurrentValue(currentValue);
				else
					configuration.setCurrentValue(device, currentValue);
				validatePage();
			});
			return checkBox;
		case COMBO:
			ComboBox combo = new ComboBox(FXCollections.observableArrayList());
			combo.getStyleClass().add(STYLE_CONFIGURATION);
			combo.setMaxWidth(Double.MAX_VALUE);
			((ComboBox) combo).getItems().addAll(configuration.getValues());
			QSConfigurationValue currentValue = device == null ? configuration.getSelectedConfigurationValue()
					: configuration.getSelectedConfigurationValue(device);
			// Preselects the stored value or else the first item; the listener below is added
			// afterwards, so neither choice is written into the configuration.
			if (currentValue != null)
				combo.getSelectionModel().select(currentValue);
			else
				combo.getSelectionModel().selectFirst();
			combo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				String value = ((QSConfigurationValue) newValue).getId();
				if (device == null)
					configuration.setCurrentValue(value);
				else
					configuration.setCurrentValue(device, value);
				validatePage();
			});
			return combo;
		}

		return null;
	}

	/*
	 * Updates the individual values for each configuration and each device.
	 */
	private void updateIndividualValues(boolean setDefaultValues) {
		List<DigiDevice> currentDevices = metaProfile.getCurrentDevices();
		for (QSConfiguration configuration : individualValuesBox.keySet()) {
			// Clear previous values.
			final VBox containerBox = individualValuesBox.get(configuration);
			// Old children and controls are dropped so the rebuilt ones replace them instead of
			// piling up.
			containerBox.getChildren().clear();
			configuration.clearControls();

			// An explicit iterator lets hasNext tell whether the current device is the last one,
			// which decides the bottom margin.
			Iterator<DigiDevice> devIt = currentDevices.iterator();
			while (devIt.hasNext()) {
				DigiDevice device = devIt.next();
				if (setDefaultValues)
					configuration.setCurrentValue(device, configuration.hasDefaultValue() ? configuration.getDefaultValue() : null);
				// Create the label with device address and optionally name.
				Label lblTargetDevice = new Label(new StringBuilder(String.valueOf(device.addressProperty().get()))
						.append(device.nameProperty().get() != null ? String.format(" - %s", device.nameProperty().get()) : "").toString());
				// Shows the address, followed by " - " and the name when the name is not null, so
				// address A with name N gives "A - N".
				containerBox.getChildren().add(lblTargetDevice);

				// Create the control and add it to the container box.
				Control control = getValueControl(configuration, device);
				configuration.setControl(device, control);
				containerBox.getChildren().add(control);

				// Add a small margin at the bottom only if this is not the last device.
				if (devIt.hasNext())
					VBox.setMargin(control, new Insets(0, 0, 10, 0));
			}
		}
	}
	
	/*
	 * Updates the individual targets for each configuration.
	 */
	private void updateIndividualTargets() {
		List<DigiDevice> currentDevices = metaProfile.getCurrentDevices();
		for (QSConfiguration configuration : individualTargetsList.keySet()) {
			ListView<DigiDevice> listView = individualTargetsList.get(configuration);
			listView.getItems().clear();
			listView.getItems().addAll(currentDevices);
		}
	}

	/*
	 * Applies the configuration dependencies.
	 */
	private void applyDependencies() {
		// Traverse each configuration and check its dependences.
		for (QSConfiguration configuration : metaProfile.getConfigurations()) {
			if (!configuration.hasDependences())
				continue;
			
			// Now traverse the dependences to link controls.
			List<Control> controls = configuration.getAllControls();

			for (QSConfigurationDependence dependence : configuration.getDependences()) {
				QSConfiguration dependsOnConfig = metaProfile.getConfiguration(dependence.getDependsOn());
				// Dependences on a configuration that is not found or has no single control are
				// ignored.
				if (dependsOnConfig == null || dependsOnConfig.getControl() == null)
					continue;

				// Only the two enable actions are handled; any other action binds nothing.
				switch (dependence.getDependenceAction()) {
				case SET_ENABLED_TRUE:
				case SET_ENABLED_FALSE:
					// Bind the disableProperty of the given controls to the value
					// of the configuration in the current dependence.
					for (Control control : controls) {
						// bind replaces any earlier binding, so repeated calls do not stack. The
						// result recomputes on each change of the other configuration's value:
						// with expression "1" and SET_ENABLED_TRUE, a value of "0" gives equals
						// false and the control is disabled; SET_ENABLED_FALSE inverts this. A
						// null value never equals the expression.
						control.disableProperty()
								.bind(Bindings.createBooleanBinding(() -> {
									Boolean equals = dependence.getExpression()
											.equals(dependsOnConfig.getCurrentValue());
									return dependence
											.getDependenceAction() == QSConfigurationDependenceAction.SET_ENABLED_TRUE
													? !equals : equals;
								}, dependsOnConfig.currentValueProperty()));
					}
					break;
				}
			}
		}
	}

	/*
	 * Validates the page and returns whether it is valid.
	 */
	private boolean validatePage() {
		// While the page is hidden, edits neither validate nor change the Next button.
		if (!isShowing)
			return true;
		if (metaProfile == null) {
			parentController.disableNextButton();
			return false;
		}
		boolean isValid = true;
		List<DigiDevice> currentDevices = metaProfile.getCurrentDevices();

		// Order is important here, call validateConfig for each configuration first.
		for (QSConfiguration configuration : metaProfile.getConfigurations()) {
			// Disabled configurations lose their invalid style and are left out of validation.
			if (!configuration.isEnabled()) {
				for (Control control : configuration.getAllControls())
					control.getStyleClass().remove(STYLE_INVALID);
				continue;
			}
			// &= rather than && makes validateConfig run for every device and configuration, so
			// each control gets its style even after an earlier failure.
			if (configuration.useIndividualValues())
				for (DigiDevice device : currentDevices)
					isValid &= validateConfig(configuration, device);
			else
					isValid &= validateConfig(configuration, null);
		}
		// On failure, the last status message shown by validateConfig stays on screen.
		if (isValid) {
			parentController.enableNextButton();
			parentController.hideStatusMessage();
		} else
			parentController.disableNextButton();
		return isValid;
	}

	/*
	 * Returns whether the given configuration is valid.
	 */
	private boolean validateConfig(QSConfiguration configuration, DigiDevice device) {
		Control control = device == null ? configuration.getControl() : configuration.getControl(device);
		boolean hasValue = device == null ? configuration.hasCurrentValue() : configuration.hasCurrentValue(device);
		boolean isValid = true;
		// An empty optional value is valid and skips the setting check; an empty required one
		// fails.
		if (!configuration.isOptional() && !hasValue) {
			isValid = false;
			parentController.showStatusMessage(XStudioAddon.getBundle().getString("qs.configurations.empty_value"), TabPopupType.ERROR);
		} else if (hasValue) {
			// Validate the value according to its AT command and its parameters.
			AbstractXBeeSetting xbSetting = null;
			try {
				// The value is checked on a clone of the AT command's setting; if cloning throws,
				// xbSetting stays null and the value counts as valid.
				xbSetting = metaProfile.getXBeeSetting(configuration.getAtCommand()).cloneSetting(null, null);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if (xbSetting != null && hasValue) {
				xbSetting.setCurrentValue(device == null ? configuration.getCurrentValue() : configuration.getCurrentValue(device));
				boolean valid = true;
				switch (xbSetting.getType()) {
				case 0: // Number setting.
					XBeeSettingNumber xbs = (XBeeSettingNumber) xbSetting;
					// Number settings whose units hold a multiplier, such as " x 100 ms" or "*2",
					// are validated through validateSetting(true).
					if (xbs.getUnits() != null && Pattern.matches(" ?(\\*|x|X) ?([0-9]+) ?(.*)", xbs.getUnits()))
						valid = xbs.validateSetting(true);
					else
						valid = xbs.validateSetting();
					break;
				default:
					valid = xbSetting.validateSetting();
					break;
				}
				if (!valid) {
					isValid = false;
					parentController.showStatusMessage(xbSetting.getValidationErrorMessage(), TabPopupType.ERROR);
				}
			}
		}
		// The style class always follows the result, whatever message was shown.
		if (isValid)
			control.getStyleClass().remove(STYLE_INVALID);
		else if (!control.getStyleClass().contains(STYLE_INVALID))
			control.getStyleClass().add(STYLE_INVALID);

		return isValid;
	}

	/*
	 * Private custom List Cell for the individual target devices with a checkbox.
	 */
	private class InTargetsListCell extends ListCell<DigiDevice> {

		/**
		 * The configuration whose individual targets map this cell reads and writes.
		 */
		private QSConfiguration configuration;

		InTargetsListCell(QSConfiguration configuration) {
			this.configuration = configuration;
		}

		@Override
		protected void updateItem(DigiDevice item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				// The label shows the address, followed by the name in parentheses when the name
				// is not null.
				CheckBox checkBox = new CheckBox(new StringBuilder(String.valueOf(item.addressProperty().get()))
						.append(item.nameProperty().get() != null ? String.format(" (%s)", item.nameProperty().get()) : "").toString());
				checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
					configuration.getIndividualTargets().put(item, newValue);
				});
				// Set after the listener, so the initial state is also written to the map; a
				// device with no entry starts checked and gets true stored.
				checkBox.setSelected(configuration.getIndividualTargets().containsKey(item) ? configuration.getIndividualTargets().get(item) : true);
				// A new checkbox is made on each update; empty cells clear the graphic so a reused
				// cell shows no stale checkbox.
				setGraphic(checkBox);
			}
			else 
				setGraphic(null);
		}
	}
}
