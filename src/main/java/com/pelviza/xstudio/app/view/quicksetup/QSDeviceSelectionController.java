/*
 * Drives the device-selection step of a quick-setup wizard: local devices appear in a filterable
 * list, and the user drags them onto one pane per role of the meta profile. initialize wires up
 * the list, the found-count label and the help-event subscriptions. setMetaProfile then installs
 * the filter predicate and builds the role panes, so it must run after initialize. During a drag,
 * the source cell and the role panes share draggedDevice and isDragging. A drop sets the device's
 * role and adds it to that role's list, and every role-list change runs validatePage, which checks
 * the counts against the profile and role limits and updates the wizard's next button and status
 * message.
 */
package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.metaprofile.QSRole;
import com.pelviza.xstudio.app.models.popup.TabOverlayHelp;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.models.popup.TabPopupButtonType;
import com.pelviza.xstudio.app.models.popup.TabPopupType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.File;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.NumberStringConverter;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class controls the Device Selection step of the Quick Setup wizard.
 * 
 */
public class QSDeviceSelectionController extends QSAbstractStepController {

	/**
	 * Style class added to a role pane while a compatible device is dragged over it and the role
	 * still has room; it is removed on drag exit.
	 */
	private static final String STYLE_DRAG_OVER = "qs-role-pane-drag-over";
	/**
	 * Style class added to every role pane while a drag from the device list is in progress,
	 * driven by isDragging.
	 */
	private static final String STYLE_PANE_DRAG = "qs-role-pane-drag";
	/**
	 * Marks labels that carry a tooltip: role titles with a description, and the starting-index
	 * label.
	 */
	private static final String STYLE_TOOLTIP   = "qs-tooltip";

	/**
	 * Layout passed to TabOverlayHelp in initHelp.
	 */
	private static final String FXML_OVERLAY_HELP_LAYOUT = 
			"/com/pelviza/xstudio/app/view/quicksetup/QSDeviceSelectionHelpLayout.fxml";

	// Variables.
	@FXML
	private Label devicesFoundLabel;
	@FXML
	private ToggleButton filterButton;
	@FXML
	private Button refreshButton;
	@FXML
	private ListView<DigiDevice> deviceList;
	@FXML
	private HBox rolesBox;
	@FXML
	private VBox stepContent;

	/**
	 * True from drag detection in a device cell until that drag is done; each role pane listens to
	 * it to toggle STYLE_PANE_DRAG.
	 */
	private SimpleBooleanProperty isDragging = new SimpleBooleanProperty(false);
	/**
	 * Device being dragged, read by the role panes' drag-over, drag-entered and drop handlers,
	 * because the dragboard only carries the selected index as a string. Reset to null when the
	 * drag is done.
	 */
	private DigiDevice draggedDevice = null;

	private IEventBroker eventBroker;

	/**
	 * View over initialList that deviceList displays; its predicate is replaced by setMetaProfile
	 * and by the filter button.
	 */
	private FilteredList<DigiDevice> filteredList;
	/**
	 * True only while the filter button swaps the predicate, so the role-list listeners do not
	 * treat rows hidden by the filter as removed devices.
	 */
	private boolean changingFilter = false;
	/**
	 * Set once the example module's cell has posted START_HELP, so re-rendering that cell does not
	 * post it again; cleared when CLEAR_HELP removes the module.
	 */
	private boolean helpItemAdded = false;

	/**
	 * Placeholder device shown during configuration help; it always passes the filter and is left
	 * out of the found count.
	 */
	private LocalXBeeModule exampleModule;

	/**
	 * Backing list of local devices; the example module is added to and removed from this list,
	 * not the filtered view.
	 */
	private ObservableList<DigiDevice> initialList;

	/**
	 * FXML initialize method.
	 */
	@FXML
	private void initialize() {
		// Get the event broker to subscribe to events.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// The one example instance is kept so the later contains, remove and equals checks all
		// refer to the same object.
		exampleModule = generateExampleModule();
		initialList = XStudioAddon.getLocalDevices();

		filteredList = new FilteredList<>(initialList);
		deviceList.setCellFactory(view -> new DeviceListCell());
		deviceList.setItems(filteredList);

		// Recomputes the found-devices label on any change to the visible list, subtracting the
		// example module whenever initialList holds it, e.g. 4 visible rows including the example
		// show 3.
		deviceList.getItems().addListener((ListChangeListener.Change<? extends DigiDevice> change) -> {
			// Update the amount of devices found.
			String message = XStudioAddon.getBundle().getString("qs.device_selection.devices_found");
			int counter = deviceList.getItems().size();
			if (initialList.contains(exampleModule))
				counter--;
			devicesFoundLabel.setText(MessageFormat.format(message, counter));
		});
		deviceList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		// Show the example module while the configuration help is active.
		eventBroker.subscribe("CONFIG_HELP", event -> {
			// Both subscriptions act only on events whose TAB property is this wizard's tab, and
			// they run the list change through Platform.runLater so it happens on the JavaFX
			// application thread.
			TabController tab = (TabController) event.getProperty("TAB");
			if (parentController.getTabController().equals(tab)) {
				Platform.runLater(() -> {
					// Add the example module to the list.
					if (!initialList.contains(exampleModule))
						initialList.add(exampleModule);
				});
			}
		});
		eventBroker.subscribe("CLEAR_HELP", event -> {
			TabController tab = (TabController) event.getProperty("TAB");
			if (parentController.getTabController().equals(tab)) {
				Platform.runLater(() -> {
					// Remove the example module from the list.
					if (initialList.contains(exampleModule)) {
						// The removal passes through filteredList to every role-list listener,
						// which also drops the example from any role it was dropped into.
						initialList.remove(exampleModule);
						// Reset so the next help session posts START_HELP again.
						helpItemAdded = false;
					}
				});
			}
		});
	}

	/**
	 * Generates the example module shown during the configuration help.
	 * 
	 * @return The generated Local XBee Module.
	 */
	private LocalXBeeModule generateExampleModule() {
		LocalXBeeModule example = new LocalXBeeModule();
		example.idProperty().set("-1");
		example.nameProperty().set("Example_Node");
		example.addressProperty().set("0013A24012345678");
		example.iconProperty().set(ImagesBundle.getImage("resources/graphics/obj32/device_xbee.png"));
		example.iconBigProperty().set(ImagesBundle.getImage("resources/graphics/images/navigation/xbee.png"));
		example.portProperty().set("COMX - 115200/8/N/1/N");
		return example;
	}

	/**
	 * FXML refresh button pressed handler.
	 */
	@FXML
	private void handleRefreshButtonPressed() {
		// Only posts a discovery request on the broker; the event chosen depends on whether the
		// cloud selector is active.
		if (XStudioAddon.isCloudSelectorActive())
			eventBroker.post("DISCOVER_CLOUD_DEVICES", null);
		else 
			eventBroker.post("DISCOVER_LOCAL_DEVICES", null);
	}

	/**
	 * FXML filter button pressed handler.
	 */
	@FXML
	private void handleFilterButtonPressed() {
		// The flag brackets the swap so hidden rows stay in role lists. When the button is
		// selected, only the example module and profile-compatible devices remain; a null
		// predicate shows every device.
		changingFilter = true;
		filteredList.setPredicate(filterButton.isSelected() ?
				device -> device.equals(exampleModule) || metaProfile.isDeviceCompatible(device) : null);
		changingFilter = false;
	}

	@Override
	protected void onAppearing() {
		// validatePage returns true without touching the UI while the step is not showing, so
		// running it on appearance brings the next button and status message up to date.
		super.onAppearing();
		validatePage();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.quicksetup.QSAbstractStepController#setMetaProfile(com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile)
	 */
	@Override
	protected void setMetaProfile(QSMetaProfile metaProfile) {
		// The predicate reads the button state each time it is tested, so it needs no refresh when
		// the button toggles.
		super.setMetaProfile(metaProfile);

		// Set the filter for the current meta profile.
		filteredList.setPredicate(device -> !filterButton.isSelected() || device.equals(exampleModule) || 
				metaProfile.isDeviceCompatible(device));

		// Create the panes for each role.
		createRolePanes();
	}

	@Override
	protected boolean canGoNext() {
		// When the page is below its minimums, the user is asked whether to continue anyway. YES
		// hides the warning and allows moving on; any other answer stays on the step. E.g. 1
		// assigned device selects the singular device resource, and 2 the plural.
		if (!validatePage()) {
			int totalDevices = getTotalDevices();
			boolean isSingular = (totalDevices == 1);
			String resource = XStudioAddon.getBundle().getString("qs.device_selection.device");
			if (!isSingular)
				resource = XStudioAddon.getBundle().getString("qs.device_selection.devices");
			TabPopupButtonType answer = TabPopup.openQuestion(XStudioAddon.getBundle().getString("qs.device_selection.min_devices.question.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qs.device_selection.min_devices.question.description"), getTotalDevices(), 
							resource, metaProfile.getMinDevices()), parentController.getTabController());
			if (answer == TabPopupButtonType.YES) {
				parentController.hideStatusMessage();
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void initHelp() {
		// Overlay help is attached to this wizard's tab using the step's help layout.
		overlayHelp = new TabOverlayHelp(parentController.getTabController(), FXML_OVERLAY_HELP_LAYOUT);
	}

	/**
	 * Creates the panes with the {@link QSRole}s information and
	 * adds them to the current step content.
	 */
	private void createRolePanes() {
		// One pane per role, each holding a header, the role's device list and a starting-index
		// box.
		for (QSRole role : metaProfile.getRoles()) {
			Label titleLabel = new Label(role.getName());
			titleLabel.getStyleClass().add("qs-role-name");
			if (role.getDescription() != null && !role.getDescription().isEmpty()) {
				Tooltip tooltip = new Tooltip(role.getDescription());
				Tooltip.install(titleLabel, tooltip);
				titleLabel.getStyleClass().add(STYLE_TOOLTIP);
			}
			Label minLabel = new Label(MessageFormat.format(XStudioAddon.getBundle().getString("qs.device_selection.minimum"), role.getMinDevices()));
			// A maximum of -1 means no limit and is shown with the infinity resource; the listener
			// keeps the label in step with remainingDevicesProperty.
			Label remaininglabel = new Label(MessageFormat.format(XStudioAddon.getBundle().getString("qs.device_selection.remaining"), 
					role.getMaxDevices() == -1 ? XStudioAddon.getBundle().getString("qs.device_selection.infinity") : role.getMaxDevices()));
			role.remainingDevicesProperty().addListener((observable, oldValue, newValue) -> {
				remaininglabel.setText(MessageFormat.format(XStudioAddon.getBundle().getString("qs.device_selection.remaining"), 
						newValue.intValue() == -1 ? XStudioAddon.getBundle().getString("qs.device_selection.infinity") : newValue.intValue()));
			});

			ImageView icon = null;
			// The icon path is a file-system path turned into a file URL; if the URL is malformed,
			// the pane is built without an icon.
			if (role.getIconPath() != null) {
				try {
					icon = new ImageView(new Image(new File(role.getIconPath()).toURI().toURL().toExternalForm()));
					icon.setFitWidth(32);
					icon.setPreserveRatio(true);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			// The ListView wraps role.getCurrentDevices(), so adding and removing here changes the
			// role's own list, which getTotalDevices and validatePage count.
			ListView<DigiDevice> list = new ListView<DigiDevice>(role.getCurrentDevices());
			list.getStyleClass().add("qs-role-device-list");
			// Every add or remove in this role list revalidates the page.
			list.getItems().addListener(new ListChangeListener<DigiDevice>() {
				@Override
				public void onChanged(Change<? extends DigiDevice> change) {
					validatePage();
				}
			});
			list.setCellFactory(roleList -> new DeviceRoleListCell(list));

			// Remove from the role list the devices removed from the devices list.
			deviceList.getItems().addListener((ListChangeListener.Change<? extends DigiDevice> change) -> {
				if (changingFilter)
					return;
				while (change.next()) {
					if (change.wasRemoved()) {
						for (DigiDevice removedDevice : change.getRemoved()) {
							for (Iterator<DigiDevice> iterator = list.getItems().iterator(); iterator.hasNext();) {
								DigiDevice element = iterator.next();
								if (removedDevice.equals(element)) {
									iterator.remove();
									break;
								}
							}
						}
					}
				}
			});

			VBox infoBox = new VBox(minLabel, remaininglabel);

			HBox roleBox = new HBox(titleLabel, infoBox);
			if (icon != null) 
				roleBox.getChildren().add(0, icon);
			roleBox.getStyleClass().add("qs-role-header-box");

			VBox mainBox = new VBox(roleBox, list);
			mainBox.getStyleClass().add("qs-role-box");
			VBox.setVgrow(list, Priority.ALWAYS);
			VBox.setMargin(list, new Insets(0, 0, 10, 0));

			Label indexLabel = new Label(XStudioAddon.getBundle().getString("qs.device_selection.index"));
			indexLabel.getStyleClass().add(STYLE_TOOLTIP);
			Tooltip indexTooltip = new Tooltip(XStudioAddon.getBundle().getString("qs.device_selection.index.tooltip"));
			Tooltip.install(indexLabel, indexTooltip);
			TextField indexField = new TextField();
			// The text is bound both ways to the role's starting index through
			// NumberStringConverter.
			indexField.textProperty().bindBidirectional(role.startingIndexProperty(), new NumberStringConverter());
			// Text that is not all digits is rewritten with the non-digits stripped, e.g. "1a2"
			// becomes "12"; an empty field is allowed.
			indexField.textProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue.matches("\\d*"))
					indexField.setText(newValue.replaceAll("[^\\d]", ""));
			});

			HBox indexBox = new HBox(indexLabel, indexField);
			indexBox.getStyleClass().add("qs-role-index-box");
			// The index box is visible only when the role list has at least one device and the
			// role has index settings; it is recomputed whenever the role list changes.
			indexBox.visibleProperty().bind((ObservableValue<Boolean>) Bindings.createBooleanBinding(() -> 
				!list.getItems().isEmpty() && role.hasIndexSettings() ? true : false, list.getItems()));

			BorderPane rolePane = new BorderPane(mainBox, null, null, indexBox, null);
			rolePane.getStyleClass().add("qs-role-pane");

			// Every pane listens to the shared drag flag, so all panes highlight together while
			// any drag runs.
			isDragging.addListener((observable, oldValue, newValue) -> {
				if (newValue)
					rolePane.getStyleClass().add(STYLE_PANE_DRAG);
				else
					rolePane.getStyleClass().remove(STYLE_PANE_DRAG);
			});

			// COPY is accepted only when the dragboard holds a string, the dragged device fits the
			// role, and the role has room (remaining is -1, meaning unlimited, or above 0). A role
			// with 0 remaining refuses the drop.
			rolePane.setOnDragOver(dragOver -> {
				if (dragOver.getDragboard().hasString()) {
					if (role.isDeviceCompatible(draggedDevice))
						if (role.remainingDevicesProperty().get() == -1 || role.remainingDevicesProperty().get() > 0)
							dragOver.acceptTransferModes(TransferMode.COPY);
				}

				dragOver.consume();
			});

			rolePane.setOnDragEntered(dragEntered -> {
				// The hover highlight follows the same compatibility and capacity rule as
				// drag-over.
				if (dragEntered.getDragboard().hasString() && role.isDeviceCompatible(draggedDevice)) {
					if (role.remainingDevicesProperty().get() == -1 || role.remainingDevicesProperty().get() > 0)
						rolePane.getStyleClass().add(STYLE_DRAG_OVER);
				}
			});

			rolePane.setOnDragExited(dragExited -> {
				rolePane.getStyleClass().remove(STYLE_DRAG_OVER);
			});

			// Setting the device's role disables its source cell through that cell's binding, and
			// adding it to the list triggers validatePage. Clearing the selection means the next
			// drag needs a fresh selection, since drag detection uses the selected item.
			rolePane.setOnDragDropped(dragDropped -> {
				boolean success = false;
				Dragboard dragboard = dragDropped.getDragboard();
				if (dragboard.hasString()) {
					success = true;
					draggedDevice.quickSetupRoleProperty().set(role);
					list.getItems().add(draggedDevice);
					deviceList.getSelectionModel().clearSelection();
				}
				dragDropped.setDropCompleted(success);
				dragDropped.consume();
			});

			rolesBox.getChildren().add(rolePane);
			// Panes grow horizontally to share the roles box width.
			HBox.setHgrow(rolePane, Priority.ALWAYS);
		}
	}

	/**
	 * Returns whether the current page is valid or not and updates the user interface
	 * depending on the results. For a successful validation, the current configuration
	 * should comply with the <i>Quick Setup</i> requirements for this wizard step.
	 * 
	 * @return {@code true} if the current page is valid, {@code false} otherwise.
	 * 
	 * @see #canGoNext()
	 */
	private boolean validatePage() {
		// While the step is hidden, it reports valid and leaves the wizard UI alone.
		if (!isShowing)
			return true;

		boolean valid = true;

		int totalDevicesCount = getTotalDevices();

		// Any role under its own minimum makes the page invalid, even if the profile total is met.
		for (QSRole role : metaProfile.getRoles()) 
			if (role.getCurrentDevices().size() < role.getMinDevices()) {
				valid = false;
				break;
			}

		// The device list is disabled once the total reaches the profile maximum, where -1 means
		// no maximum; e.g. a maximum of 4 with 4 assigned disables it.
		deviceList.setDisable(metaProfile.getMaxDevices() != -1 && totalDevicesCount >= metaProfile.getMaxDevices());

		// Next is disabled only when nothing is assigned; below-minimum states keep it enabled so
		// canGoNext can ask the user.
		if (totalDevicesCount == 0)
			parentController.disableNextButton();
		else
			parentController.enableNextButton();

		// Valid requires both every role minimum and the profile's total minimum.
		if (valid && totalDevicesCount >= metaProfile.getMinDevices()) {
			parentController.hideStatusMessage();
			return true;
		}

		// The count shown is the profile minimum minus the total, e.g. 5 - 3 = 2, which selects
		// the plural resource because it is above 1.
		int remainingDevicesCount = metaProfile.getMinDevices() - totalDevicesCount;
		parentController.showStatusMessage(
				MessageFormat.format(XStudioAddon.getBundle().getString("qs.device_selection.minimum_devices"), remainingDevicesCount,
						remainingDevicesCount > 1 ? XStudioAddon.getBundle().getString("qs.device_selection.devices") : XStudioAddon.getBundle().getString("qs.device_selection.device")), 
				TabPopupType.WARNING);
		return false;
	}

	/**
	 * Returns the total count of devices already added in all meta profile roles.
	 * 
	 * @return The total count of devices added in all roles.
	 */
	private int getTotalDevices() {
		// Sums the sizes of all role lists; the example module counts like any other device once
		// it is dropped into a role.
		int counter = 0;
		for (QSRole role : metaProfile.getRoles())
			counter += role.getCurrentDevices().size();
		return counter;
	}

	/**
	 * Custom implementation of {@link ListCell} that renders {@link DigiDevice} objects
	 * in the devices list.
	 */
	private class DeviceListCell extends ListCell<DigiDevice> {

		/*
		 * (non-Javadoc)
		 * @see javafx.scene.control.ListCell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		protected void updateItem(DigiDevice device, boolean empty) {
			super.updateItem(device, empty);

			// Cells are reused, so an empty cell unbinds the disable binding left by a previous
			// device and enables itself again.
			if (empty || device == null) {
				disableProperty().unbind();
				setDisable(false);
				setGraphic(null);
			} else {
				// A new graphic is built on every update, because the cell may now show a
				// different device.
				ImageView icon = new ImageView(device.iconProperty().get());
				icon.setFitWidth(48);
				icon.setPreserveRatio(true);

				Label addressLabel = new Label(device.addressProperty().get());
				addressLabel.getStyleClass().add("qs-device-title");
				Label nameLabel = new Label();
				nameLabel.textProperty().bind(Bindings.format(
						XStudioAddon.getBundle().getString("qs.device_selection.name"), 
						device.nameProperty()));
				// The name label's width follows the list width minus 80 pixels, and the label
				// drops out of layout when the name is empty.
				nameLabel.maxWidthProperty().bind(deviceList.widthProperty().subtract(80));
				nameLabel.managedProperty().bind(device.nameProperty().isNotEmpty());
				Label portLabel = new Label();
				portLabel.textProperty().bind(Bindings.format(
						XStudioAddon.getBundle().getString("qs.device_selection.port"), 
						device.portProperty()));
				Label gatewayLabel = new Label();
				gatewayLabel.textProperty().bind(Bindings.format(
						XStudioAddon.getBundle().getString("qs.device_selection.protocol"), 
						device instanceof AbstractXBeeModule ? ((AbstractXBeeModule)device).protocolProperty() : null));
				VBox labelsBox = new VBox(addressLabel, 
						nameLabel,
						portLabel, 
						gatewayLabel);
				labelsBox.setAlignment(Pos.CENTER_LEFT);
				HBox deviceBox = new HBox(icon, labelsBox);
				deviceBox.getStyleClass().add("qs-device-pane");

				// Disable the list cell when the device belongs to a role.
				disableProperty().bind(device.quickSetupRoleProperty().isNotNull());
				// The drag uses the list's selected item rather than this cell's device, and with
				// no selection the drag is cancelled. The dragboard string is the selected index,
				// which role panes only test for presence; the device itself travels through
				// draggedDevice.
				deviceBox.setOnDragDetected(eventDrag -> {
					DigiDevice currentDevice = deviceList.getSelectionModel().getSelectedItem();
					if (currentDevice == null) {
						eventDrag.consume();
						return;
					}
					ClipboardContent content = new ClipboardContent();
					content.putString(String.valueOf(deviceList.getSelectionModel().getSelectedIndex()));
					Dragboard dragBoard = deviceBox.startDragAndDrop(TransferMode.COPY);
					dragBoard.setContent(content);
					dragBoard.setDragView(deviceList.getSelectionModel().getSelectedItem().iconProperty().get(), -10, -10);
					draggedDevice = currentDevice;
					isDragging.set(true);
					eventDrag.consume();
				});

				// Resets the shared drag state whether the drop succeeded or not.
				deviceBox.setOnDragDone(dragDone -> {
					draggedDevice = null;
					isDragging.set(false);
					dragDone.consume();
				});

				// The example module's cell gets no graphic here. Instead, its deviceBox goes with
				// the source list, roles box and tab in START_HELP, which IEventBroker.send
				// delivers synchronously, and only once per help session.
				if (device.equals(exampleModule)) {
					if (helpItemAdded)
						return;
					helpItemAdded = true;

					HashMap<String, Object> argsMap = new HashMap<>();
					argsMap.put("NODE", deviceBox);
					argsMap.put("SRC_CONTAINER", deviceList);
					argsMap.put("DST_CONTAINER", rolesBox);
					argsMap.put("TAB", parentController.getTabController());
					eventBroker.send("START_HELP", argsMap);
				} else {
					setGraphic(deviceBox);
				}
			}
		}
	}

	/**
	 * Custom implementation of {@link ListCell} that renders {@link DigiDevice} objects
	 * in the Devices Roles list views.
	 */
	private class DeviceRoleListCell extends ListCell<DigiDevice> {

		/**
		 * The role's ListView, which shadows the outer deviceList inside this cell; it is used for
		 * the label width and for removal.
		 */
		private ListView<DigiDevice> deviceList;

		/**
		 * Constructor.
		 * 
		 * @param deviceList The Quick Setup Role device list.
		 */
		DeviceRoleListCell(ListView<DigiDevice> deviceList) {
			this.deviceList = deviceList;
		}

		/*
		 * (non-Javadoc)
		 * @see javafx.scene.control.ListCell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		protected void updateItem(DigiDevice device, boolean empty) {
			super.updateItem(device, empty);

			if (empty || device == null) {
				setGraphic(null);
			} else {
				ImageView icon = new ImageView(device.iconProperty().get());
				icon.setFitWidth(16);
				icon.setPreserveRatio(true);

				Label addressLabel = new Label(device.addressProperty().get());
				addressLabel.getStyleClass().add("qs-role-device-title");
				Label nameLabel = new Label();
				nameLabel.textProperty().bind(device.nameProperty());
				// The name width follows the role list width minus 70 pixels, and the label drops
				// out of layout when the name is empty.
				nameLabel.maxWidthProperty().bind(deviceList.widthProperty().subtract(70));
				nameLabel.managedProperty().bind(device.nameProperty().isNotEmpty());

				VBox labelsBox = new VBox(addressLabel, nameLabel);

				ImageView removeIcon = new ImageView();
				removeIcon.getStyleClass().add("qs-role-device-remove");
				// Clearing the role enables the device's source cell again, and removing it from
				// the role list triggers validatePage.
				removeIcon.setOnMouseClicked(event -> {
					device.quickSetupRoleProperty().set(null);
					deviceList.getItems().remove(device);
				});

				HBox cellRootPane = new HBox(icon, labelsBox, removeIcon);
				HBox.setHgrow(labelsBox, Priority.ALWAYS);
				cellRootPane.getStyleClass().add("qs-role-device-pane");

				setGraphic(cellRootPane);
			}
		}
	}
}
