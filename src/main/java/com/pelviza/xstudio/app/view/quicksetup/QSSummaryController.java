/*
 * Builds the read-only final page of the quick-setup wizard, which lists the devices chosen for
 * each role and the configuration values that will be applied. setMetaProfile stores the meta
 * profile and builds the layout once inside the FXML-injected container: a roles box, plus a
 * configurations grid only when the meta profile has configurations. onAppearing rebuilds both
 * from the meta profile's current state each time the step is shown and asks the parent for the
 * Start button; onDisappearing asks for the Next button again. Each device cell asks the meta
 * profile for a new node id for its role and device.
 */
package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.metaprofile.QSConfiguration;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.metaprofile.QSRole;

import java.text.MessageFormat;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.SimpleListProperty;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The summary wizard step controller class. In this step the user will find a summary of the
 * selected devices and configurations in previous steps.
 *
 */
public class QSSummaryController extends QSAbstractStepController {

    // Constants.
    private final static int LIST_CELL_HEIGHT = 25;

    /**
     * CSS style classes given to the nodes this controller creates, one per kind of node.
     */
    private final static String STYLE_SECTION = "qs-summary-section";
    private final static String STYLE_CONTENT_PANE = "qs-summary-content-pane";
    private final static String STYLE_CONFIGS = "qs-summary-configs";
    private final static String STYLE_CONFIGS_TITLE = "qs-summary-configs-title";
    private final static String STYLE_CONFIGS_VALUES = "qs-summary-configs-values";
    private final static String STYLE_LIST = "qs-summary-dev-list";
    private final static String STYLE_CELL_LABEL = "qs-summary-cell-label";

    /**
     * Injected by the FXML loader; createSummaryPane appends to it, so the FXML must be loaded
     * before setMetaProfile is called.
     */
    @FXML private VBox summaryContainer;
    @FXML private Label titleLabel;

    // Variables.
    private VBox rolesBox;
    /**
     * Stays null when the meta profile has no configurations; updateConfigurationsPane checks
     * hasConfigurations before touching it.
     */
    private GridPane configurationsPane;

    /*
     * (non-Javadoc)
     * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#setMetaProfile(com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile)
     */
    @Override
    protected void setMetaProfile(QSMetaProfile metaProfile) {
        // Must run first because createSummaryPane reads the metaProfile field that the superclass
        // sets.
        super.setMetaProfile(metaProfile);
        // Appends section labels and panes to summaryContainer without clearing it.
        createSummaryPane();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#onAppearing()
     */
    @Override
    protected void onAppearing() {
        super.onAppearing();

        // Show Start button.
        if (parentController != null)
            parentController.showStartButton();

        // Update panes.
        updateRolesPane();
        // Both panes are rebuilt because roles, devices and values may have been changed in
        // earlier steps since the panes were first filled.
        updateConfigurationsPane();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#onDisappearing()
     */
    @Override
    protected void onDisappearing() {
        super.onDisappearing();

        // Show Next button.
        if (parentController != null)
            parentController.showNextButton();
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#canGoNext()
     */
    @Override
    protected boolean canGoNext() {
        // Always true on this step, where the parent shows Start instead of Next.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#initHelp()
     */
    @Override
    protected void initHelp() {
    }

    /**
     * Creates and populates the summary pane.
     */
    private void createSummaryPane() {

        // Set title.
        titleLabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("qs.summary.title"),
                metaProfile.getTitle()));

        // Create and populate the roles pane.
        Label rolesLabel = new Label(XStudioAddon.getBundle().getString("qs.summary.devices"));
        rolesLabel.getStyleClass().add(STYLE_SECTION);
        summaryContainer.getChildren().add(rolesLabel);
        rolesBox = new VBox();
        rolesBox.getStyleClass().add(STYLE_CONTENT_PANE);
        summaryContainer.getChildren().add(rolesBox);
        // Fills the box right away; onAppearing refills it with later state.
        updateRolesPane();

        // Create configurations grid pane.
        if (metaProfile.hasConfigurations()) {
            Label configurationsLabel = new Label(XStudioAddon.getBundle().getString("qs.summary.configurations"));
            configurationsLabel.getStyleClass().add(STYLE_SECTION);
            summaryContainer.getChildren().add(configurationsLabel);
            configurationsPane = new GridPane();
            configurationsPane.getStyleClass().add(STYLE_CONFIGS);
            summaryContainer.getChildren().add(configurationsPane);
            ColumnConstraints nameConstraints = new ColumnConstraints();
            nameConstraints.setHalignment(HPos.LEFT);
            ColumnConstraints valueConstraints = new ColumnConstraints();
            valueConstraints.setHalignment(HPos.LEFT);
            valueConstraints.setHgrow(Priority.ALWAYS);
            // Column 0 holds configuration names and device labels; column 1 holds values and
            // grows to take any extra width.
            configurationsPane.getColumnConstraints().addAll(nameConstraints, valueConstraints);
        }
        // Returns at once when there are no configurations, so the null grid is never used.
        updateConfigurationsPane();
    }

    /**
     * Updates the devices box.
     */
    private void updateRolesPane() {
        // Clearing first keeps repeated calls from stacking old entries.
        rolesBox.getChildren().clear();
        for (QSRole role: metaProfile.getRoles()) {
            // A role with no devices at rebuild time gets no entries, and if it gains devices
            // later it appears only after the next rebuild.
            if (role.getCurrentDevices().isEmpty())
                continue;
            Label roleLabel = new Label(role.getName());
            // Binding to whether the device list is empty makes the label hide if the role
            // loses all its devices while shown.
            roleLabel.visibleProperty().bind(Bindings.isNotEmpty(role.getCurrentDevices()));
            // The list view is backed by the role's observable list itself, so additions and
            // removals show without a rebuild.
            ListView<DigiDevice> devicesList = new ListView<>(role.getCurrentDevices());
            devicesList.getStyleClass().add(STYLE_LIST);
            devicesList.setCellFactory(cell -> new DevicesListCell(role));
            devicesList.setFixedCellSize(LIST_CELL_HEIGHT);
            // With a fixed cell size the height follows the device count exactly: 3 devices give 3
            // * 25 + 2 = 77 pixels, so the list never scrolls.
            IntegerBinding delta = Bindings.size(role.getCurrentDevices()).multiply(LIST_CELL_HEIGHT).add(2);
            devicesList.minHeightProperty().bind(delta);
            devicesList.prefHeightProperty().bind(delta);
            // Purely a display: no clicks, selection or keyboard focus.
            devicesList.setMouseTransparent(true);
            devicesList.setFocusTraversable(false);
            devicesList.visibleProperty().bind(Bindings.isNotEmpty(role.getCurrentDevices()));
            rolesBox.getChildren().addAll(roleLabel, devicesList);
            // Ten pixels below each list separate one role group from the next.
            VBox.setMargin(devicesList, new Insets(0, 0, 10, 0));
        }
    }

    /**
     * Updates the configurations grid pane.
     */
    private void updateConfigurationsPane() {
        if (!metaProfile.hasConfigurations())
            return;

        configurationsPane.getChildren().clear();
        // Next free grid row, shared by every configuration in the loop.
        int rowIndex = 0;
        // Fetched once and reused for every configuration with per-device values.
        List<DigiDevice> devices = metaProfile.getCurrentDevices();
        for (QSConfiguration configuration: metaProfile.getConfigurations()) {
            if (!configuration.isEnabled())
                continue;
            // Discard optional configurations without any value.
            if (configuration.isOptional() && !configuration.hasAnyCurrentValue())
                continue;
            // Do not include individual configurations without targets.
            if (configuration.useIndividualTargets() && !configuration.hasIndividualTargets())
                continue;
            // Create configuration name label.
            Label nameLabel = new Label(configuration.getName() + ":");
            nameLabel.getStyleClass().add(STYLE_CONFIGS_TITLE);
            configurationsPane.add(nameLabel, 0, rowIndex);
            // With per-device values the name row holds only the name, and each device that has a
            // value gets its own row below with its label in column 0 and the value in column 1;
            // otherwise the single value sits beside the name on the same row.
            if (configuration.useIndividualValues()) {
                for (DigiDevice device: devices) {
                    if (!configuration.hasCurrentValue(device))
                        continue;
                    rowIndex++;
                    Label deviceAddressLabel = new Label(String.format("- %s (%s)", device.nameProperty().get(), device.addressProperty().get()));
                    deviceAddressLabel.getStyleClass().add(STYLE_CONFIGS_VALUES);
                    configurationsPane.add(deviceAddressLabel, 0, rowIndex);
                    configurationsPane.add(getValueField(configuration, device), 1, rowIndex);
                }
            } else
                configurationsPane.add(getValueField(configuration, null), 1, rowIndex);
            // Set targets.
            if (configuration.useIndividualTargets()) {
                // Example starting at row 0 with two valued devices and individual targets: name
                // on row 0, devices on rows 1 and 2, this caption on row 3, the target box on row
                // 4.
                rowIndex++;
                configurationsPane.add(new Label(XStudioAddon.getBundle().getString("qs.summary.applies_to")), 1, rowIndex);
                rowIndex++;
                VBox targets = new VBox();
                targets.getStyleClass().add(STYLE_CONFIGS_VALUES);
                // Only devices mapped to true are listed; devices mapped to false are skipped.
                for (DigiDevice device: configuration.getIndividualTargets().keySet()) {
                    if (!configuration.getIndividualTargets().get(device))
                        continue;
                    Label deviceAddressLabel = new Label(String.format("- %s (%s)", device.nameProperty().get(), device.addressProperty().get()));
                    targets.getChildren().add(deviceAddressLabel);
                }
                configurationsPane.add(targets, 1, rowIndex);
            }
            // Steps past the last used row and leaves one empty row as a gap, so the example above
            // ends with the next configuration at row 6 and row 5 blank; a single shared value
            // without targets moves from row 0 to row 2.
            rowIndex += 2;
        }
    }

    /**
     * Creates and returns a read only TextField to display the given configuration value.
     *
     * @param configuration The configuration to get the text field for.
     * @param device The target device of the configuration if it uses individual devices. Null
     *               otherwise.
     *
     * @return A read only TextField with the given configuration value.
     */
    private TextField getValueField(QSConfiguration configuration, DigiDevice device) {
        TextField field = new TextField();
        String value = "";
        // TEXT shows the raw current value; CHECKBOX and COMBO show the value of the selected
        // option. A type without a case here leaves the field empty. A null device selects the
        // shared value, otherwise that device's own value.
        switch (configuration.getType()) {
            case TEXT:
                value = (device == null) ? configuration.getCurrentValue() :
                            configuration.getCurrentValue(device);
                break;
            case CHECKBOX:
            case COMBO:
                value = (device == null) ? configuration.getSelectedConfigurationValue().getValue() :
                            configuration.getSelectedConfigurationValue(device).getValue();
                break;
        }
        field.setText(value);
        // Read-only so the summary cannot change any setting.
        field.setEditable(false);
        return field;
    }

    /**
     * List cell displaying a device of a role.
     */
    private class DevicesListCell extends ListCell<DigiDevice> {

        /**
         * The role whose list this cell belongs to; it is needed to look up a new node id for the
         * device.
         */
        private QSRole role;

        public DevicesListCell(QSRole role) {
            this.role = role;
        }

        /*
         * (non-Javadoc)
         * @see javafx.scene.control.ListCell#updateItem(java.lang.Object, boolean)
         */
        @Override
        protected void updateItem(DigiDevice item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused as the list changes, so an empty cell must drop the graphic left by
            // its previous device.
            if (empty || item == null) {
                setGraphic(null);
                return;
            }

            // Create and add the device image.
            ImageView deviceImageView = new ImageView(item.iconProperty().get());
            deviceImageView.setPreserveRatio(true);
            // Scaled to 16 pixels wide with its aspect ratio kept, so it fits inside the fixed
            // 25-pixel cell.
            deviceImageView.setFitWidth(16);

            // Create and add the device address.
            Label deviceAddressLabel = new Label(item.addressProperty().get());
            deviceAddressLabel.getStyleClass().add(STYLE_CELL_LABEL);

            // Create and add the device name.
            Label deviceNameLabel = new Label(item.nameProperty().get());
            deviceNameLabel.getStyleClass().add(STYLE_CELL_LABEL);

            // Create base cell container.
            HBox cell = new HBox(5, deviceImageView, deviceAddressLabel, deviceNameLabel);

            // Add new node id label if device is affected.
            String newNodeId = metaProfile.getNewNodeId(role, item);
            // A null id means nothing extra is shown for this device in this role; otherwise the
            // formatted id is appended after the name.
            if (newNodeId != null) {
                Label newNodeIdLabel = new Label(MessageFormat.format(XStudioAddon.getBundle().getString("qs.summary.new_node_id"), newNodeId));
                cell.getChildren().add(newNodeIdLabel);
            }

            // A new HBox is built on every update instead of changing the nodes of the previous
            // one.
            setGraphic(cell);
        }

    }

}
