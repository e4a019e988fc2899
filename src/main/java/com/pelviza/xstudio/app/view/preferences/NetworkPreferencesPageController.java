/*
 * JavaFX controller for a preferences page that edits network discovery settings for three
 * technologies ("raw802.15.4", "digimesh", "zigbee"), graph appearance options, and two editable
 * tables of connection quality ranges. initialize wires listeners that mark the page dirty, keep
 * only digits in the numeric fields and revalidate them. loadSettings fills the controls from
 * NetworkPreferencesManager and GraphPreferencesManager, restoreDefaults fills them from the
 * default getters, and applySettings writes them back. The shared sendUpdateGraphEvent flag is set
 * by appearance and range edits and by restoreDefaults; applySettings posts "REFRESH_GRAPH" when
 * it is set, and loadSettings and applySettings clear it. Each ranges table stores its technology
 * key in its user data, set in initialize and read by the range load and save helpers.
 */
package com.pelviza.xstudio.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ConnectionQuality;
import com.pelviza.xstudio.app.models.MarkerLabelType;
import com.pelviza.xstudio.app.preferences.GraphPreferencesManager;
import com.pelviza.xstudio.app.preferences.NetworkPreferencesManager;
import com.pelviza.xstudio.app.utils.ControlUtils;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Preferences page controller whose FXML-injected controls are wired in initialize and then driven
 * through the load, apply, restore and validate hooks of AbstractPreferencesPageController.
 */
public class NetworkPreferencesPageController extends AbstractPreferencesPageController {

	/**
	 * Bounds used by validatePage and the tooltips: the first pair covers the 802.15.4 and
	 * DigiMesh discovery timeouts, the ZigBee pair only the ZigBee timeout, and the TIME_BT_NODES
	 * pair covers the time between scans and both time-between-requests fields.
	 */
	private final static int MAXIMUM_DISCOVERY_TIMEOUT = 2400;
	private final static int MINIMUM_DISCOVERY_TIMEOUT = 5;
	private final static int MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 1800;
	private final static int MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE = 5;
	private final static int MAXIMUM_TIME_BT_NODES = 300;
	private final static int MINIMUM_TIME_BT_NODES = 0;

	@FXML
	private CheckBox removeUnreachableNodesCheckBox;
	@FXML
	private ImageView timeBetweenScansImage;
	@FXML
	private TextField timeBetweenScansText;
	@FXML
	private ImageView discoveryTimeout802Image;
	@FXML
	private TextField discoveryTimeout802Text;
	@FXML
	private ImageView discoveryModeDmImage;
	@FXML
	private ComboBox<String> discoveryModeDmCombo;
	@FXML
	private ImageView discoveryTimeoutDmImage;
	@FXML
	private TextField discoveryTimeoutDmText;
	@FXML
	private ImageView timeRequestDmImage;
	@FXML
	private TextField timeRequestsDmText;
	@FXML
	private ImageView discoveryModeZbImage;
	@FXML
	private ComboBox<String> discoveryModeZbCombo;
	@FXML
	private ImageView discoveryTimeoutZbImage;
	@FXML
	private TextField discoveryTimeoutZbText;
	@FXML
	private ImageView timeRequestZbImage;
	@FXML
	private TextField timeRequestsZbText;
	@FXML
	private ComboBox<MarkerLabelType> markerTypeCombo;
	@FXML
	private CheckBox showConnectionLabelsCheckBox;
	@FXML
	private CheckBox showConnectionArrowsCheckBox;
	@FXML
	private CheckBox showColoredConnectionsCheckBox;
	@FXML
	private ImageView colorsImageView;
	@FXML
	private TableView<ConnectionQuality> dmRangesTable;
	@FXML
	private TableColumn<ConnectionQuality, String> dmQualityColumn;
	@FXML
	private TableColumn<ConnectionQuality, Integer> dmMaxColumn;
	@FXML
	private TableColumn<ConnectionQuality, Integer> dmMinColumn;
	@FXML
	private TableColumn<ConnectionQuality, String> dmUnitsColumn;
	@FXML
	private TableColumn<ConnectionQuality, Color> dmColorColumn;
	@FXML
	private TableView<ConnectionQuality> zbRangesTable;
	@FXML
	private TableColumn<ConnectionQuality, String> zbQualityColumn;
	@FXML
	private TableColumn<ConnectionQuality, Integer> zbMaxColumn;
	@FXML
	private TableColumn<ConnectionQuality, Integer> zbMinColumn;
	@FXML
	private TableColumn<ConnectionQuality, String> zbUnitsColumn;
	@FXML
	private TableColumn<ConnectionQuality, Color> zbColorColumn;

	/**
	 * Shared by every instance and loaded once when the class initialises; it supplies all
	 * tooltip, error and combo texts.
	 */
	private static ResourceBundle resources = XStudioAddon.getBundle();

	/**
	 * Taken from the Eclipse context in initialize; applySettings uses it to post the graph
	 * refresh event.
	 */
	private IEventBroker eventBroker;
	/**
	 * True when a change affecting graph drawing is pending; only the three connection checkboxes,
	 * range minimum edits, colour changes and restoreDefaults raise it, so a marker type change
	 * alone posts no refresh.
	 */
	private boolean sendUpdateGraphEvent;

	@FXML
	public void initialize() {
		// The broker is looked up before any listener is added, so it is available by the time
		// applySettings can run.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		setTooltips();
		fillCombos();

		removeUnreachableNodesCheckBox.selectedProperty().addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> setDirty(true));

		// Specific listener for number text fields.
		ChangeListener<String> textListener = new ChangeListener<String>() {
			// One listener shared by all six numeric fields; the casts hold because it is only
			// added to TextField text properties. For "12a3", setText("123") fires this listener
			// again with the cleaned text, which passes the digit check. A minus sign is stripped
			// too, so "-5" becomes "5". Empty text matches \d* and is left for validatePage to
			// report.
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				TextField bean = (TextField) ((StringProperty) observable).getBean();
				if (!newValue.matches("\\d*")) { // $NON-NLS-1$
					bean.setText(newValue.replaceAll("[^\\d]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				setDirty(true);
				validatePage();
			}
		};

		// All numeric fields get the same listener, so every keystroke marks the page dirty and
		// re-runs the whole page validation.
		timeBetweenScansText.textProperty().addListener(textListener);
		discoveryTimeout802Text.textProperty().addListener(textListener);
		discoveryTimeoutDmText.textProperty().addListener(textListener);
		timeRequestsDmText.textProperty().addListener(textListener);
		discoveryTimeoutZbText.textProperty().addListener(textListener);
		timeRequestsZbText.textProperty().addListener(textListener);

		// The pop-over text is rebuilt on each selection with the mode name and a description.
		// Index 0 is the flood entry because fillCombos adds flood first; every other index,
		// including -1 when nothing is selected, gets the cascade description.
		discoveryModeDmCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			ControlUtils.addPopOver(discoveryModeDmImage, MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_mode"), //$NON-NLS-1$
					newValue, discoveryModeDmCombo.getSelectionModel().getSelectedIndex() == 0
					? resources.getString("preferences.network.tooltip.flood_description") //$NON-NLS-1$
							: resources.getString("preferences.network.tooltip.cascade_description"))); //$NON-NLS-1$
		});
		discoveryModeZbCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			ControlUtils.addPopOver(discoveryModeZbImage, MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_mode"), //$NON-NLS-1$
					newValue, discoveryModeZbCombo.getSelectionModel().getSelectedIndex() == 0
					? resources.getString("preferences.network.tooltip.flood_description") //$NON-NLS-1$
							: resources.getString("preferences.network.tooltip.cascade_description"))); //$NON-NLS-1$
		});
		// Cells show the enum's description rather than its toString, and a blank string for empty
		// cells so that reused cells drop stale text.
		Callback<ListView<MarkerLabelType>, ListCell<MarkerLabelType>> callback = param -> {
			return new ListCell<MarkerLabelType>() {
				@Override
				protected void updateItem(MarkerLabelType item, boolean empty) {
					super.updateItem(item, empty);
					setText(item == null || empty ? "" : item.getDescription()); //$NON-NLS-1$
				}
			};
		};
		markerTypeCombo.setCellFactory(callback);
		// The button cell reuses the same factory; the lambda ignores its ListView argument, so
		// passing null is harmless and the closed combo shows the description too.
		markerTypeCombo.setButtonCell(callback.call(null));
		markerTypeCombo.valueProperty().addListener((observable, oldValue, newValue) -> setDirty(true));
		// These three checkboxes affect graph drawing, so besides marking the page dirty they
		// raise the refresh flag.
		showConnectionLabelsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			sendUpdateGraphEvent = true;
		});
		showConnectionArrowsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			sendUpdateGraphEvent = true;
		});
		showColoredConnectionsCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			sendUpdateGraphEvent = true;
		});

		// These keys are how loadQualityRanges and applyQualityRanges know which technology each
		// table belongs to; they must match the keys passed to the preference managers.
		dmRangesTable.setUserData("digimesh"); //$NON-NLS-1$
		zbRangesTable.setUserData("zigbee"); //$NON-NLS-1$
		configureRangesColumns(dmQualityColumn, dmMaxColumn, dmMinColumn, dmUnitsColumn, dmColorColumn);
		configureRangesColumns(zbQualityColumn, zbMaxColumn, zbMinColumn, zbUnitsColumn, zbColorColumn);
	}

	@Override
	protected void loadSettings() {
		// Setting the controls here fires their listeners, which mark the page dirty and may raise
		// the graph refresh flag; the flag is cleared again once everything is loaded.
		removeUnreachableNodesCheckBox.setSelected(NetworkPreferencesManager.isRemoveUnreachableNodesEnabled());
		timeBetweenScansText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenScans()));
		discoveryTimeout802Text.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("raw802.15.4"))); //$NON-NLS-1$
		// Discovery mode is stored as a combo index, so the item order in fillCombos must stay
		// flood then cascade for stored values to keep their meaning.
		discoveryModeDmCombo.getSelectionModel().select(NetworkPreferencesManager.getDiscoveryMode("digimesh")); //$NON-NLS-1$
		discoveryTimeoutDmText.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("digimesh"))); //$NON-NLS-1$
		timeRequestsDmText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenRequests("digimesh"))); //$NON-NLS-1$
		discoveryModeZbCombo.getSelectionModel().select(NetworkPreferencesManager.getDiscoveryMode("zigbee")); //$NON-NLS-1$
		discoveryTimeoutZbText.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("zigbee"))); //$NON-NLS-1$
		timeRequestsZbText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenRequests("zigbee"))); //$NON-NLS-1$
		markerTypeCombo.getSelectionModel().select(NetworkPreferencesManager.getMarkerLabelType());
		showConnectionLabelsCheckBox.setSelected(NetworkPreferencesManager.getShowConnectionLabels());
		showConnectionArrowsCheckBox.setSelected(NetworkPreferencesManager.getShowConnectionArrows());
		showColoredConnectionsCheckBox.setSelected(NetworkPreferencesManager.getShowColoredConnections());
		// false loads the saved ranges rather than the defaults, and does not mark the page dirty.
		loadQualityRanges(dmRangesTable, false);
		loadQualityRanges(zbRangesTable, false);
		// Reset the flag.
		sendUpdateGraphEvent = false;
	}

	@Override
	protected void applySettings() {
		NetworkPreferencesManager.removeUnreachableNodes(removeUnreachableNodesCheckBox.isSelected());
		// Integer.parseInt relies on the text listener keeping only digits and on validatePage
		// rejecting empty or out-of-range text before the page can be applied.
		NetworkPreferencesManager.setTimeBetweenScans(Integer.parseInt(timeBetweenScansText.getText()));
		NetworkPreferencesManager.setDiscoveryTimeout("raw802.15.4", Integer.parseInt(discoveryTimeout802Text.getText())); //$NON-NLS-1$
		// The selected index is saved, matching how loadSettings selects by index.
		NetworkPreferencesManager.setDiscoveryMode("digimesh", discoveryModeDmCombo.getSelectionModel().getSelectedIndex()); //$NON-NLS-1$
		NetworkPreferencesManager.setDiscoveryTimeout("digimesh", Integer.parseInt(discoveryTimeoutDmText.getText())); //$NON-NLS-1$
		NetworkPreferencesManager.setTimeBetweenRequests("digimesh", Integer.parseInt(timeRequestsDmText.getText())); //$NON-NLS-1$
		NetworkPreferencesManager.setDiscoveryMode("zigbee", discoveryModeZbCombo.getSelectionModel().getSelectedIndex()); //$NON-NLS-1$
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", Integer.parseInt(discoveryTimeoutZbText.getText())); //$NON-NLS-1$
		NetworkPreferencesManager.setTimeBetweenRequests("zigbee", Integer.parseInt(timeRequestsZbText.getText())); //$NON-NLS-1$
		NetworkPreferencesManager.setMarkerLabelType(markerTypeCombo.getSelectionModel().getSelectedItem());
		NetworkPreferencesManager.setShowConnectionLabels(showConnectionLabelsCheckBox.isSelected());
		NetworkPreferencesManager.setShowConnectionArrows(showConnectionArrowsCheckBox.isSelected());
		NetworkPreferencesManager.setShowColoredConnections(showColoredConnectionsCheckBox.isSelected());
		// Saves each table's current rows, including minimum and colour edits made in its cells,
		// under the technology key held in the table's user data.
		applyQualityRanges(dmRangesTable);
		applyQualityRanges(zbRangesTable);

		// Posting once after all values are stored lets the graph redraw from the new settings;
		// clearing the flag prevents a repeat refresh on the next apply with no graph changes.
		if (sendUpdateGraphEvent) {
			eventBroker.post("REFRESH_GRAPH", null); //$NON-NLS-1$
			sendUpdateGraphEvent = false;
		}
	}

	@Override
	protected void restoreDefaults() {
		// Only updates the controls; nothing is stored until applySettings runs.
		removeUnreachableNodesCheckBox.setSelected(NetworkPreferencesManager.getDefaultRemoveUnreachableNodes());
		discoveryTimeout802Text.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("raw802.15.4"))); //$NON-NLS-1$
		timeBetweenScansText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenScans()));
		discoveryModeDmCombo.getSelectionModel().select(NetworkPreferencesManager.getDefaultDiscoveryMode("digimesh")); //$NON-NLS-1$
		discoveryTimeoutDmText.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("digimesh"))); //$NON-NLS-1$
		timeRequestsDmText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenRequests("digimesh"))); //$NON-NLS-1$
		discoveryModeZbCombo.getSelectionModel().select(NetworkPreferencesManager.getDefaultDiscoveryMode("zigbee")); //$NON-NLS-1$
		discoveryTimeoutZbText.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("zigbee"))); //$NON-NLS-1$
		timeRequestsZbText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenRequests("zigbee"))); //$NON-NLS-1$
		markerTypeCombo.getSelectionModel().select(NetworkPreferencesManager.getDefaultMarkerLabelType());
		showConnectionLabelsCheckBox.setSelected(NetworkPreferencesManager.getDefaultShowConnectionLabels());
		showConnectionArrowsCheckBox.setSelected(NetworkPreferencesManager.getDefaultShowConnectionArrows());
		showColoredConnectionsCheckBox.setSelected(NetworkPreferencesManager.getDefaultShowColoredConnections());
		// true swaps in the default ranges and marks the page dirty, because replacing table items
		// fires none of the control listeners.
		loadQualityRanges(dmRangesTable, true);
		loadQualityRanges(zbRangesTable, true);
		// Raised unconditionally because controls whose value already equals the default fire no
		// listener, yet the stored settings may still differ.
		sendUpdateGraphEvent = true;
	}

	@Override
	protected void validatePage() {

		// Fields are checked in order and the first failure sets its own error and marks the page
		// invalid, so only one message shows at a time. The error is cleared and the page marked
		// valid only when all six pass.
		if (!validateTimeout(timeBetweenScansText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES,
				resources.getString("preferences.network.error.time_between_scans_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.time_between_scans_invalid"))) //$NON-NLS-1$
			return;

		if (!validateTimeout(discoveryTimeout802Text.getText(), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT,
				resources.getString("preferences.network.error.discovery_timeout_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.discovery_timeout_invalid"))) //$NON-NLS-1$
			return;

		// DigiMesh shares the generic discovery bounds of 5 to 2400, while ZigBee below uses its
		// own 5 to 1800.
		if (!validateTimeout(discoveryTimeoutDmText.getText(), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT,
				resources.getString("preferences.network.error.discovery_timeout_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.discovery_timeout_invalid"))) //$NON-NLS-1$
			return;

		if (!validateTimeout(timeRequestsDmText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES,
				resources.getString("preferences.network.error.time_requests_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.time_requests_invalid"))) //$NON-NLS-1$
			return;

		if (!validateTimeout(discoveryTimeoutZbText.getText(), MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE,
				resources.getString("preferences.network.error.discovery_timeout_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.discovery_timeout_invalid"))) //$NON-NLS-1$
			return;

		if (!validateTimeout(timeRequestsZbText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES,
				resources.getString("preferences.network.error.time_requests_empty"), //$NON-NLS-1$
				resources.getString("preferences.network.error.time_requests_invalid"))) //$NON-NLS-1$
			return;

		setError(null);
		setPageValid(true);
	}

	/**
	 * Validates the given timeout value.
	 *
	 * @param timeoutString The text to validate.
	 * @param minTimeout The timeout minimum value.
	 * @param maxTimeout The timeout maximum value.
	 * @param emptyErrorMessage The error message to show when the text is empty.
	 * @param invalidErrorMessage The error message to show when the timeout is invalid.
	 * @return True if there is no error validating the timeout, false otherwise.
	 */
	private boolean validateTimeout(String timeoutString, int minTimeout, int maxTimeout, String emptyErrorMessage, String invalidErrorMessage) {
		// Null or empty text gets the empty message, while unparsable or out-of-range text gets
		// the invalid message with {0} set to the minimum and {1} to the maximum.
		if (timeoutString == null || timeoutString.isEmpty()) {
			setError(emptyErrorMessage);
			setPageValid(false);
			return false;
		}
		try {
			// A digits-only string can still overflow int, such as "99999999999"; parseInt then
			// throws and the catch below reports it as invalid.
			int time = Integer.parseInt(timeoutString);
			if (time < minTimeout || time > maxTimeout) {
				// For "2500" against 5..2400 the message receives 5 and 2400; MessageFormat
				// applies locale number formatting, so 2400 may appear as "2,400".
				setError(MessageFormat.format(invalidErrorMessage, minTimeout, maxTimeout));
				setPageValid(false);
				return false;
			}
		} catch (NumberFormatException e) {
			setError(MessageFormat.format(invalidErrorMessage, minTimeout, maxTimeout));
			setPageValid(false);
			return false;
		}
		return true;
	}

	/**
	 * Sets the pop-overs.
	 */
	private void setTooltips() {
		// Each pop-over text is formatted with the field's minimum and maximum plus a third number
		// that fills one more placeholder of the resource string.
		ControlUtils.addPopOver(timeBetweenScansImage, MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_scans"), //$NON-NLS-1$
				MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5));
		ControlUtils.addPopOver(discoveryTimeout802Image, MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout"), //$NON-NLS-1$
				MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 40));
		ControlUtils.addPopOver(discoveryTimeoutDmImage, MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout"), //$NON-NLS-1$
				MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 40));
		ControlUtils.addPopOver(timeRequestDmImage, MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_nodes"), //$NON-NLS-1$
				MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5));
		ControlUtils.addPopOver(discoveryTimeoutZbImage, MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout_zigbee"), //$NON-NLS-1$
				MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE, 30));
		ControlUtils.addPopOver(timeRequestZbImage, MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_nodes"), //$NON-NLS-1$
				MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5));
		ControlUtils.addPopOver(colorsImageView, resources.getString("preferences.network_appearance.tooltip.modify_values_colors")); //$NON-NLS-1$
	}

	/**
	 * Fills the combos with the values to show.
	 */
	private void fillCombos() {
		// One array feeds both combos, so both list the same modes in the same order; index 0 is
		// flood and index 1 is cascade, which the tooltips and the index-based load and save rely
		// on.
		String[] discoveryModes = new String[] {
				resources.getString("preferences.network.flood"), //$NON-NLS-1$
				resources.getString("preferences.network.cascade") //$NON-NLS-1$
		};
		discoveryModeDmCombo.getItems().addAll(discoveryModes);
		discoveryModeZbCombo.getItems().addAll(discoveryModes);
		// Lists every MarkerLabelType constant in declaration order.
		markerTypeCombo.getItems().addAll(MarkerLabelType.values());
	}

	/**
	 * Configures the given columns for the ranges table view.
	 *
	 * @param qualityColumn The quality column.
	 * @param maxColumn The maximum column.
	 * @param minColumn The minimum column.
	 * @param unitsColumn The units column.
	 * @param colorColumn The color column.
	 */
	private void configureRangesColumns(TableColumn<ConnectionQuality, String> qualityColumn,
			TableColumn<ConnectionQuality, Integer> maxColumn,
			TableColumn<ConnectionQuality, Integer> minColumn,
			TableColumn<ConnectionQuality, String> unitsColumn,
			TableColumn<ConnectionQuality, Color> colorColumn) {
		// Each column binds directly to a ConnectionQuality property, so changes made to a range
		// object show in the table without a refresh.
		qualityColumn.setCellValueFactory((features) -> features.getValue().nameProperty());
		// asObject adapts the IntegerProperty, an ObservableValue<Number>, to the
		// ObservableValue<Integer> the column type needs.
		maxColumn.setCellValueFactory((features) -> features.getValue().maximumProperty().asObject());
		minColumn.setCellValueFactory((features) -> features.getValue().minimumProperty().asObject());
		unitsColumn.setCellValueFactory((features) -> features.getValue().unitsProperty());
		colorColumn.setCellValueFactory((features) -> features.getValue().colorProperty());

		// Only the minimum column gets an editing cell; the other columns keep the default
		// read-only cells.
		minColumn.setCellFactory(param -> new TextFieldTableCell<ConnectionQuality, Integer>(new StringConverter<Integer>() {
			@Override
			public String toString(Integer value) {
				return value.toString();
			}

			@Override
			public Integer fromString(String value) {
				// A non-numeric entry becomes null, which commitEdit treats as a rejected edit.
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}) {
			@Override
			public void startEdit() {
				// The row whose name matches ZIGBEE_WEAK_RANGE cannot have its minimum edited; the
				// edit is cancelled before it opens.
				ConnectionQuality range = getTableRow().getItem();
				if (range.getName().equals(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE.getName())) {
					cancelEdit();
					return;
				}
				super.startEdit();
			}

			@Override
			public void commitEdit(Integer newValue) {
				ConnectionQuality range = getTableRow().getItem();
				// A new minimum is accepted only if it is not above the row's own maximum and not
				// below the last row's minimum, which acts as the floor of the table.
				if (newValue != null && newValue <= range.getMaximum()) {
					ObservableList<ConnectionQuality> rangesList = getTableView().getItems();
					if (newValue < rangesList.get(rangesList.size() - 1).getMinimum()) {
						cancelEdit();
						return;
					}
					range.setMinimum(newValue);
					super.commitEdit(newValue);

					// Change now the maximum for the next ranges.
					int next = rangesList.indexOf(range) + 1;
					for (int i = next; i < rangesList.size(); i++) {
						rangesList.get(i).setMaximum(newValue);

						// If the minimum is greater than the maximum, set it to maximum also.
						if (((rangesList.get(i).getMinimum() > newValue)))
							rangesList.get(i).setMinimum(newValue);
						// The next row's maximum is taken from this row's minimum after clamping,
						// so the chain stays contiguous.
						newValue = rangesList.get(i).getMinimum();
					}

					// The table rows change, so the page is dirty and the graph colours need a
					// refresh on apply.
					setDirty(true);
					sendUpdateGraphEvent = true;
				} else
					cancelEdit();
			}
		});

		// The range color column.
		colorColumn.setCellFactory(param -> {
			// Each cell owns one picker and one listener holder for its whole life; the
			// AtomicReference is a mutable slot the anonymous cell can read and replace as the
			// cell is reused for other rows.
			ColorPicker colorPicker = new ColorPicker();
			AtomicReference<ChangeListener<Color>> listener = new AtomicReference<>();
			return new TableCell<ConnectionQuality, Color>() {
				@Override
				protected void updateItem(Color item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					if (item != null && !empty) {
						// The old listener goes first, or it would write this row's color into the
						// range the cell showed before.
						if (listener.get() != null)
							colorPicker.valueProperty().removeListener(listener.get());
						// The value is set before the new listener is attached, so showing a row's
						// colour does not write it back or mark the page dirty.
						colorPicker.setValue(item);

						// The listener captures the range this cell shows now; without a row, the
						// picker is shown but its changes are not stored.
						if (getTableRow() != null) {
							ConnectionQuality range = getTableRow().getItem();
							listener.set((value, oldColor, newColor) -> {
								range.setColor(newColor);
								setDirty(true);
								sendUpdateGraphEvent = true;
							});
							colorPicker.valueProperty().addListener(listener.get());
						}
						setGraphic(colorPicker);
					} else {
						// Empty rows show no picker.
						setGraphic(null);
					}
				}
			};
		});
	}

	/**
	 * Loads the network quality ranges for the given table view.
	 *
	 * @param rangesTable The ranges table view.
	 * @param reset Flag to indicate if it must reset to default values.
	 */
	private void loadQualityRanges(TableView<ConnectionQuality> rangesTable, boolean reset) {
		// The technology key comes from the user data set in initialize.
		String technology = (String) rangesTable.getUserData();
		List<ConnectionQuality> ranges = reset ? GraphPreferencesManager.getDefaultConnectionQualities(technology)
				: GraphPreferencesManager.getConnectionQualities(technology);
		// The items are cleared before adding, so the table holds only the loaded list and reloads
		// never duplicate rows.
		rangesTable.getItems().clear();
		rangesTable.getItems().addAll(ranges);
		// Only a reset marks the page dirty, because it makes the table differ from what is saved.
		if (reset) setDirty(true);
	}

	/**
	 * Saves the network quality ranges on the given table view.
	 *
	 * @param rangesTable The ranges table view.
	 */
	private void applyQualityRanges(TableView<ConnectionQuality> rangesTable) {
		// The table's live item list is passed, so the saved ranges are the rows as edited in the
		// table cells.
		GraphPreferencesManager.setConnectionQualities((String) rangesTable.getUserData(), rangesTable.getItems());
	}
}
