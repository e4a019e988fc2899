/*
 * Lets the user limit cloud discovery to chosen device groups, with one titled panel for each DRM
 * account. The choices live in `searchGroups`, which maps an account username to its selected
 * group names. A missing key means all groups, and an empty list means none. Each account's group
 * names are fetched on a background daemon thread and put into that account's table. Every change
 * to an "all groups" box or a group checkbox edits `searchGroups` and reruns `validateOptions`.
 * That method reports an error to the listener and shows an error or warning line under the
 * panels.
 */
package com.pelviza.xstudio.app.view.devices;

import com.pelviza.xbee.cloud.models.AccountType;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.models.CloudDevice;
import com.pelviza.xbee.cloud.models.IAccount;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.IControlValidationListener;
import com.pelviza.xstudio.app.models.CloudGateway;
import com.pelviza.xstudio.app.models.CloudXBeeModule;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CloudDiscoveryOptionsControl extends VBox {

	private static final int COL_SELECT_WIDTH = 45;

	/**
	 * The checkbox listeners modify this map directly, and `getSearchGroups` returns the same map.
	 */
	private Map<String, List<String>> searchGroups;
	private IControlValidationListener validationListener;

	private HBox warningBox;
	private ImageView statusImage;
	private Label statusText;

	public CloudDiscoveryOptionsControl() {
		super();

		this.getStylesheets().add("css/default.css");
		setPadding(new Insets(10));
		setSpacing(10);

		initializeValues();
	}

	/**
	 * Rebuilds every child from the stored preferences. If a listener is set, it receives an empty
	 * message before the rebuild.
	 */
	public void initializeValues() {
		this.getChildren().clear();
		if (validationListener != null)
			validationListener.controlValidated("");
		// Add description
		Label text = new Label(XStudioAddon.getBundle().getString("discovery.options.cloud.description"));
		this.getChildren().add(text);

		searchGroups = CloudPreferencesManager.getSearchGroups();

		List<IAccount> accounts = CloudPreferencesManager.getAccounts(AccountType.DRM);
		for (IAccount a : accounts) {
			String accountUsername = ((CloudAccount)a).getClient().getUsername();
			Map<String, BooleanProperty> groups = new HashMap<>();

			CheckBox cbAll = new CheckBox(XStudioAddon.getBundle().getString("discovery.options.cloud.all_groups"));
			// Checked when the account has no entry, meaning no group restriction.
			cbAll.setSelected(!searchGroups.containsKey(accountUsername));

			cbAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				if (newValue) {
					// Clearing each group property fires its listener, which removes the group and
					// may re-create the list under the key. The key is therefore removed only
					// afterwards, so no empty list is left behind.
					groups.values().forEach(property -> property.set(false));
					searchGroups.remove(accountUsername);
				} else {
					// Unchecking puts in an empty list, which makes the account restricted to no
					// groups until some are checked.
					searchGroups.computeIfAbsent(accountUsername, s -> new ArrayList<>());
				}
				validateOptions();
			});

			TableView<String> groupsTable = new TableView<>();
			groupsTable.getStyleClass().add("dialog-table");
			groupsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			groupsTable.setEditable(true);
			groupsTable.setSelectionModel(new DiscoveryOptionsController.NoSelectionModel<>(groupsTable));

			// Column: 'Selection'.
			TableColumn<String,Boolean> colSelection = new TableColumn<>();
			colSelection.getStyleClass().add("col-selection");
			colSelection.setMaxWidth(COL_SELECT_WIDTH);
			colSelection.setPrefWidth(COL_SELECT_WIDTH);
			colSelection.setMinWidth(COL_SELECT_WIDTH);
			colSelection.setSortable(true);
			colSelection.setEditable(true);
			colSelection.setCellFactory(CheckBoxTableCell.forTableColumn(colSelection));
			// Properties are created lazily for each group row and cached in `groups`. Each starts
			// from the stored selection, and its listener keeps the username's list in step
			// without adding duplicates.
			colSelection.setCellValueFactory(data -> {
				// Get the item.
				String value = data.getValue();
				// Get the corresponding property.
				BooleanProperty property = groups.get(value);
				// Get the boolean property. If its null, create it from the selected items.
				if (property == null) {
					property = new SimpleBooleanProperty();
					List<String> groupsString = searchGroups.get(accountUsername);
					property.set(groupsString != null && groupsString.contains(value));
					property.addListener((observable, oldValue, newValue) -> {
						List<String> groupsString1 = searchGroups.get(accountUsername);
						// The list may be absent, for example while the "all groups" handler
						// clears properties after the key was removed.
						if (groupsString1 == null) {
							groupsString1 = new ArrayList<>();
							searchGroups.put(accountUsername, groupsString1);
						}
						if (newValue) {
							if (!groupsString1.contains(value)) {
								groupsString1.add(value);
							}
						} else {
							groupsString1.remove(value);
						}
						validateOptions();
					});
					groups.put(value, property);
				}
				return property;
			});

			// Column: 'Group Name'.
			TableColumn<String,String> colGroup = new TableColumn<>(XStudioAddon.getBundle().getString("discovery.options.cloud.group_name"));
			colGroup.getStyleClass().add("col-text");
			colGroup.setSortable(true);
			colGroup.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue()));

			groupsTable.getColumns().add(colSelection);
			groupsTable.getColumns().add(colGroup);

			ProgressIndicator indicator = new ProgressIndicator();
			indicator.setMaxSize(32, 32);
			Label placeHolderLbl = new Label(XStudioAddon.getBundle().getString("discovery.options.cloud.loading_groups"));
			placeHolderLbl.setGraphic(indicator);
			placeHolderLbl.setContentDisplay(ContentDisplay.TOP);
			groupsTable.setPlaceholder(placeHolderLbl);

			// Disable the table if all_groups is selected
			groupsTable.disableProperty().bind(cbAll.selectedProperty());

			VBox node = new VBox(10, cbAll, groupsTable);
			TitledPane pane = new TitledPane(MessageFormat.format(XStudioAddon.getBundle().getString("discovery.options.cloud.account"), accountUsername), node);

			this.getChildren().add(pane);

			// The listing runs off the FX thread. Task success and failure handlers run back on
			// the FX thread, and the daemon thread does not keep the JVM alive.
			Task<List<String>> task = new Task<List<String>>() {
				@Override
				protected List<String> call() throws Exception {
					return CloudUtils.listGroups((CloudAccount) a);
				}
			};

			task.setOnSucceeded(event -> {
				List<String> resultGroups = task.getValue();
				ObservableList<String> data = FXCollections.observableArrayList(resultGroups);
				groupsTable.setItems(data);
				// An empty result replaces the spinner placeholder with a "no groups" text.
				if (resultGroups.isEmpty()) {
					placeHolderLbl.setText(XStudioAddon.getBundle().getString("discovery.options.cloud.no_groups"));
					placeHolderLbl.setGraphic(null);
					groupsTable.setPlaceholder(placeHolderLbl);
				}
				validateOptions();
			});

			// A failed listing replaces the spinner placeholder with the error message.
			task.setOnFailed(event -> {
				Throwable error = task.getException();
				placeHolderLbl.setText(error != null && error.getMessage() != null ? error.getMessage() : String.valueOf(error));
				placeHolderLbl.setGraphic(null);
				groupsTable.setPlaceholder(placeHolderLbl);
				validateOptions();
			});

			Thread groupsThread = new Thread(task);
			groupsThread.setDaemon(true);
			groupsThread.start();
		}

		// `validateOptions` uses these fields. They are set here, before any task handler or
		// checkbox listener queued on the FX thread can run.
		statusImage = new ImageView(ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
		statusText = new Label(XStudioAddon.getBundle().getString("discovery.options.warning"));
		statusText.setWrapText(true);
		statusText.setMinHeight(Control.USE_PREF_SIZE);

		warningBox = new HBox(5, statusImage, statusText);
		warningBox.setVisible(false);
		// Binding managed to visible makes the hidden box take no layout space.
		warningBox.managedProperty().bind(warningBox.visibleProperty());
		this.getChildren().add(warningBox);
	}

	public void setValidationListener(IControlValidationListener validationListener) {
		this.validationListener = validationListener;
	}

	public Map<String, List<String>> getSearchGroups() {
		return searchGroups;
	}

	/**
	 * Two stages: an error check, then, if there is no error, a warning check. Returns true when
	 * neither applies. Only the error (or null) reaches the listener, because the listener is
	 * called before warnings are looked for.
	 */
	private boolean validateOptions() {

		String message = null;

		// Error only when every account is restricted and none has a selected group
		if (!searchGroups.isEmpty()
			&& searchGroups.size() == CloudPreferencesManager.getAccounts(AccountType.DRM).size()) {
			// The error stands only if every list is null or empty. Example: two accounts with
			// lists [] and [] give the error, while [] and ["g1"] give null.
			for (String acc : searchGroups.keySet()) {
				List<String> value = searchGroups.get(acc);
				if (value != null && !value.isEmpty()) {
					message = null;
					break;
				}
				message = XStudioAddon.getBundle().getString("discovery.error.groups");
				statusImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_error.png"));
			}
		}

		if (validationListener != null)
			validationListener.controlValidated(message);

		if (message == null) {
			// Checks already discovered cloud XBee modules against the new restrictions.
			List<DigiDevice> xbees = XStudioAddon.getCloudDevices();
			for (DigiDevice xbee : xbees) {
				if (xbee instanceof CloudXBeeModule) {
					CloudDevice cloudDevice = ((CloudXBeeModule) xbee).getCloudDevice();
					List<String> groups = searchGroups.get(cloudDevice.getAccount().getClient().getUsername());
					// A device whose account has no entry is never flagged. A restricted account
					// is flagged when the device's group is not in its list.
					if (groups != null && !groups.contains(cloudDevice.getGroup())) {
						message = XStudioAddon.getBundle().getString("discovery.options.warning");
						break;
					}
				} else if (xbee instanceof CloudGateway) {

				}
			}
			if (message != null) {
				statusText.setText(message);
				statusImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
			}
		} else {
			statusText.setText(message);
			statusImage.setImage(ImagesBundle.getImage("resources/graphics/obj16/status_error.png"));
		}

		// The box shows for either an error or a warning.
		warningBox.setVisible(message != null);
		return message == null;
	}
}
