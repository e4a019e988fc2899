/*
 * Quick-action panel that registers the shown device with one of the stored remote manager
 * accounts. When FXML loads the panel, initialize adds a link that asks the plug-in to open the
 * account wizard and subscribes to account added and removed events so the panel refreshes itself.
 * refreshConfiguration reloads the account list and then checks in a background task whether any
 * stored account already holds the device, showing either the already-registered box or the
 * registration box. The apply button stays disabled until an account is selected.
 * saveConfiguration then registers the device with that account in a task and reports the outcome
 * in a popup.
 */
package com.pelviza.xstudio.app.view.device.quickactions;

import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.xbee.cloud.models.CloudAccount;
import com.pelviza.xbee.cloud.utils.CloudUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.LocalXBeeModule;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.preferences.CloudPreferencesManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class QADrmRegistrationController extends AbstractQuickActionController {

	@FXML private VBox registrationBox;
	@FXML private ListView<CloudAccount> accountsListView;
	@FXML private VBox alreadyRegisteredBox;
	@FXML private Label alreadyRegisteredLabel;

	/**
	 * Set in initialize from the Eclipse context, and used both to post the wizard event and to
	 * subscribe to account events.
	 */
	private IEventBroker eventBroker;

	@FXML @SuppressWarnings("unused")
	private void initialize() {
		// Retrieve the event broker.
		eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);

		// Set the placeholder of the accounts list (visible when it is empty).
		accountsListView.setPlaceholder(new Label(XStudioAddon.getBundle().getString("wizard.remote_manager.accounts.no_account")));

		// Create the add Digi Remote Manager account link.
		HyperlinkText addAccount = new HyperlinkText(XStudioAddon.getBundle().getString("qa.drm_registration.add"));
		// The map names the wizard FXML and the page inside it to open, and whichever handler
		// listens on WIZARD_LOAD_PAGE reads these two keys.
		addAccount.setOnLinkClicked((event) -> {
			// Notify the plug-in to show the Remote Manager Wizard and to move to the manage accounts page.
			HashMap<String, String> data = new HashMap<>();
			data.put("WIZARD_URL", "/com/pelviza/xstudio/app/view/wizards/remotemanager/RemoteManagementWizard.fxml");
			data.put("PAGE_URL", "/com/pelviza/xstudio/app/view/wizards/remotemanager/ManageAccountsWizard.fxml");
			eventBroker.post("WIZARD_LOAD_PAGE", data);
		});
		registrationBox.getChildren().add(addAccount);

		// Subscribe to the cloud accounts events to refresh the accounts list.
		EventHandler eventHandler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				// Both subscribed topics lead to the same full refresh, and any other topic
				// reaching this handler is ignored.
				switch (event.getTopic()) {
				case "CLOUD_ACCOUNT_ADDED":
				case "CLOUD_ACCOUNT_REMOVED":
					refreshConfiguration();
					break;
				default:
					break;
				}
			}
		};
		// One handler instance is subscribed to both topics, and its switch tells them apart.
		eventBroker.subscribe("CLOUD_ACCOUNT_ADDED", eventHandler);
		eventBroker.subscribe("CLOUD_ACCOUNT_REMOVED", eventHandler);
	}

	@Override
	public void onControlPlaced(Region control) {}

	@Override
	protected void configurationSaved() {}

	@Override
	protected void configurationRead() {}

	@Override
	public void setApplyButton(Button applyButton) {
		// The base class is given the button first, and then its disabled state is tied to the
		// list having a selected item.
		super.setApplyButton(applyButton);

		// Bind the disable button property to the accounts list view selected item property.
		applyButton.disableProperty().bind(accountsListView.getSelectionModel().selectedItemProperty().isNull());
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getReadSettings() {
		// No device settings are read for this action, so callers get null rather than a list.
		return null;
	}

	@Override
	protected ArrayList<AbstractXBeeSetting> getWriteSettings() {
		return null;
	}

	/**
	 * Returns false without touching the view when the dashboard refuses a new process for this
	 * device. Otherwise it returns true once the lookup task is handed off, before the lookup has
	 * finished.
	 */
	@Override
	public boolean refreshConfiguration() {
		// Return if the device is in process.
		if (!dashboardController.canStartProcess(device))
			return false;

		// Initalize the view.
		registrationBox.setVisible(false);
		// Both boxes stay hidden while the lookup runs. On success exactly one of them is shown,
		// and on failure neither is shown.
		alreadyRegisteredBox.setVisible(false);
		// Clearing the selection also disables the apply button through the binding set in
		// setApplyButton.
		accountsListView.getSelectionModel().clearSelection();

		// Synchronize the available Digi Remote Manager accounts list.
		syncCloudAccountsList();

		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// The ID depends on both the device address and whether the device is a
				// LocalXBeeModule.
				String deviceId = CloudUtils.getDeviceId(device.addressProperty().get(), device instanceof LocalXBeeModule);
				// Accounts are checked in stored order and the first match wins. For example, if
				// the device is registered under the second and third accounts, the second
				// account's username is returned.
				for (CloudAccount account : CloudPreferencesManager.getCloudAccounts())
					if (CloudUtils.isDeviceRegistered(deviceId, account))
						return account.getClient().getUsername();
				// A null result means no stored account has the device, which is also the result
				// when there are no accounts at all.
				return null;
			}
		};
		// JavaFX runs this handler on the application thread, so the label and boxes can be
		// updated here.
		task.setOnSucceeded((event) -> {
			String result = task.getValue();
			if (result != null) {
				alreadyRegisteredLabel.setText(MessageFormat.format(
						XStudioAddon.getBundle().getString("qa.drm_registration.already_registered"), result));
				alreadyRegisteredBox.setVisible(true);
			} else
				registrationBox.setVisible(true);
			parentController.hideLoadingBox();
		});
		// On failure only the loading box is hidden, so the panel shows neither registration
		// state.
		task.setOnFailed((event) -> {
			parentController.hideLoadingBox();
		});
		parentController.executeTask(task, XStudioAddon.getBundle().getString("qa.refresh_data"), -1);
		return true;
	}

	/**
	 * Fills the accounts list with the stored Digi Remote Manager accounts.
	 */
	private void syncCloudAccountsList() {
		// A new observable copy is built on each refresh, so accounts removed from the preferences
		// disappear from the list.
		ObservableList<CloudAccount> accounts = FXCollections.observableArrayList(CloudPreferencesManager.getCloudAccounts());
		accountsListView.setItems(accounts);
	}

	/**
	 * Expects an account to be selected, which the apply-button binding requires. Its username is
	 * read while the loading message is built.
	 */
	@Override
	public void saveConfiguration() {
		// Retrieve the selected account.
		CloudAccount selectedAccount = accountsListView.getSelectionModel().getSelectedItem();
		// Retrieve the device ID.
		String deviceId = CloudUtils.getDeviceId(device.addressProperty().get(), device instanceof LocalXBeeModule);

		// The account and device ID are captured before the task starts, so changing the selection
		// later does not alter the registration.
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				CloudUtils.registerDevice(deviceId, selectedAccount);
				return null;
			}
		};
		task.setOnSucceeded((event) -> {
			parentController.hideLoadingBox();

			// Show registered successfully information message.
			TabPopup.openInformation(XStudioAddon.getBundle().getString("qa.drm_registration.info.title"),
					MessageFormat.format(XStudioAddon.getBundle().getString("qa.drm_registration.info.description"),
							deviceId, selectedAccount.getClient().getUsername()),
					tabController);
		});
		// The error popup shows the message of the exception's cause, not the message of the task
		// exception itself.
		task.setOnFailed((event) -> {
			parentController.hideLoadingBox();

			// Show error information message.
			TabPopup.openError(XStudioAddon.getBundle().getString("qa.drm_registration.error.title"),
					task.getException().getCause().getMessage(), tabController);
		});
		// Call the registration of the device.
		parentController.executeTask(task, MessageFormat.format(
				XStudioAddon.getBundle().getString("qa.drm_registration.registering"), selectedAccount.getClient().getUsername()),
				-1);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#loadSettings()
	 */
	@Override
	public void loadSettings() {}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController#synchronizeSettings()
	 */
	@Override
	public void synchronizeSettings() {}
}
