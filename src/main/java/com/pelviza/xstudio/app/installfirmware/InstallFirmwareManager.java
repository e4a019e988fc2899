/*
 * Adapts the shared firmware-install process to the application as a background task. Each stage
 * callback goes through updateTaskMessage, which updates the shared status text shown by the task
 * manager and the dialog title. The process can record the software it loaded with
 * setLoadedSoftware; processFinished then recomputes firmware flags for all local and cloud
 * devices and, if software was loaded, reports success. Questions and information dialogs block
 * the calling worker thread until the JavaFX thread answers, using the shared lock and the result
 * field.
 */
package com.pelviza.xstudio.app.installfirmware;

import com.pelviza.efx.installfirmware.AbstractInstallFirmwareManager;
import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xstudio.app.BackgroundTaskManager;
import com.pelviza.xstudio.app.DigiDeviceManager;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.IBackgroundTask;
import com.pelviza.xstudio.app.models.NotificationData;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.installfirmware.FwSummaryDialogController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.controlsfx.control.action.Action;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Manager class used to install the latest firmware.
 */
@SuppressWarnings("deprecation")
public class InstallFirmwareManager extends AbstractInstallFirmwareManager implements IBackgroundTask {
	// Constants.
	private static final String FXML_SUMMARY_DIALOG = "/com/pelviza/xstudio/app/view/installfirmware/FwSummaryDialogLayout.fxml"; //$NON-NLS-1$

	// Variables.
	private boolean result = false;

	/**
	 * Set by start; false makes processStarted pass the stage from getStage() as owner.
	 */
	private boolean inBackground = true;
	/**
	 * One monitor shared by openInfo, openQuestion and the yes/no notification handlers.
	 */
	private Object lock = new Object();

	private IEventBroker eventBroker = (IEventBroker) XStudioAddon.getEclipseContext().get(IEventBroker.class);
	/**
	 * Current stage text; updateProgress appends the percentage to whatever updateTaskMessage last
	 * stored.
	 */
	private String statusMessage;
	private BackgroundTaskManager backgroundTaskManager;
	// Task data
	private StringProperty title = new SimpleStringProperty(XStudioAddon.getBundle().getString("install_fw.install_dialog_title"));
	private StringProperty message = new SimpleStringProperty(XStudioAddon.getBundle().getString("install_fw.install_dialog_message"));

	// Software loaded when opening the summary dialog.
	private LoadedSoftware loadedSoftware;

	@Override
	public void start(boolean background) {
		super.start(background);
		inBackground = background;
		backgroundTaskManager = XStudioAddon.getBackgroundTaskManager();
		// Cleared on each run so only software recorded during this run makes processFinished show
		// the installed message and summary.
		loadedSoftware = null;
	}

	@Override
	public Service<Void> getTaskService() {
		return getService();
	}

	@Override
	public StringProperty getDialogTitle() {
		return title;
	}

	@Override
	public StringProperty getDialogMessage() {
		return message;
	}

	@Override
	public void processStarted() {
		statusMessage = XStudioAddon.getBundle().getString("install_fw.checking_fw");
		// backgroundTaskManager is used without a null check, so start must have run first.
		backgroundTaskManager.onStartTask(this, statusMessage, inBackground ? null : getStage());
		updateMessage(statusMessage);
	}

	@Override
	public void updateProgress(int progress) {
		if (backgroundTaskManager != null)
			backgroundTaskManager.updateMessage(this, String.format("%s %d%%", statusMessage, progress)); //$NON-NLS-1$
		updateMessage(statusMessage);
	}

	@Override
	public void updateTitle(final String title) {
		Platform.runLater(() -> {
			this.title.set(title);
		});
	}

	@Override
	public void updateMessage(final String message) {
		Platform.runLater(() -> {
			this.message.set(message);
		});
	}

	@Override
	public void processFinished() {
		// The stage text goes to the task manager and the dialog title, not the message property.
		updateTaskMessage(XStudioAddon.getBundle().getString("task.parsing_xbee_products"));
		XStudioAddon.getResourcesManager().getXBeeProductsManager().readXBeeProducts();

		// Refresh devices firmware.
		List<DigiDevice> devicesWithAvailableFw = new ArrayList<>();
		// Local and cloud devices are merged into one list so each gets the same refresh.
		for (DigiDevice device : Stream.concat(XStudioAddon.getLocalDevices().stream(), XStudioAddon.getCloudDevices().stream()).collect(Collectors.toList())) {
			// The supported and excluded flags are recomputed only while false, so once true they
			// stay true; available firmware is recomputed on every pass.
			if (!device.fwSupportedProperty().get())
				device.fwSupportedProperty().set(DigiDeviceManager.fwSupportedForDevice(device));
			if (!device.fwExcludedProperty().get())
				device.fwExcludedProperty().set(DigiDeviceManager.fwExcludedForDevice(device));
			device.hasAvailableFwProperty().set(DigiDeviceManager.availableFwForDevice(device));
			if (device.fwExcludedProperty().get() && device.hasAvailableFwProperty().get())
				devicesWithAvailableFw.add(device);
		}
		XStudioAddon.getXBeesManager().refreshDevicesFirmware();

		// Runs only when setLoadedSoftware stored a non-null value during this run.
		if (loadedSoftware != null)
			showInfo(XStudioAddon.getBundle().getString("install_fw.fw_installed_title"), XStudioAddon.getBundle().getString("install_fw.fw_installed_message"));

		if (backgroundTaskManager != null)
			backgroundTaskManager.onFinishTask(this);
	}

	@Override
	public void updateError(String title, String message) {
		eventBroker.post("SHOW_BACKGROUND_ERROR", message);
		// Because this runs the full finish, an error after software was loaded also leads to the
		// installed message.
		processFinished();
	}

	@Override
	public void checkRemoteServerStarted() {
		updateTaskMessage(XStudioAddon.getBundle().getString("install_fw.checking_remote_fw"));
	}

	@Override
	public void installStarted() {
		updateTaskMessage(XStudioAddon.getBundle().getString("install_fw.install_downloaded"));
	}

	@Override
	public void downloadFirmware() {
		updateTaskMessage(XStudioAddon.getBundle().getString("install_fw.downloading"));
	}

	@Override
	public ArrayList<XBeeFirmware> loadXBeeFirmware(String firmwareLocation, boolean locationIsRemote) {
		// The stored status becomes this stage text, and the error path below reports it as the
		// error message.
		updateTaskMessage(XStudioAddon.getBundle().getString("install_fw.process_downloaded_fw"));
		try {
			// On a parse failure the error is logged, updateError runs the whole finish, and null
			// is returned, so callers must handle a null list.
			return XStudioAddon.getResourcesManager().loadXBeeFirmwares(firmwareLocation, locationIsRemote, null);
		} catch (ParsingException e) {
			AppLogger.logError(("Error loading XBee firmware:" + e.getMessage()), this.getClass());
			e.printStackTrace();
			updateError(XStudioAddon.getBundle().getString("general.error"), statusMessage);
		}
		return null;
	}

	@Override
	public void showInfo(String title, String message) {
		if (backgroundTaskManager == null)
			return;
		backgroundTaskManager.hideMessage(this);
		if (backgroundTaskManager.isDialogShowing())
			openInfo(title, message);
		else
			openNotification(message, true);
	}

	@Override
	public boolean showQuestion(String title, String message) {
		// With no manager the question counts as accepted without asking.
		if (backgroundTaskManager == null)
			return true;
		backgroundTaskManager.hideMessage(this);
		// Always asks through a blocking dialog, whether or not the task is in the background.
		return openQuestion(title, message);
	}

	@Override
	public void setLoadedSoftware(LoadedSoftware loadedSoftware) {
		this.loadedSoftware = loadedSoftware;
	}

	@Override
	public void addXBeeFirmwareTemplate(XBeeFirmware firmware) {
		XStudioAddon.getResourcesManager().getXBeeFirmwaresManager().addXBeeFirmwareTemplate(firmware);
	}

	@Override
	public boolean getUseRegulatoryFirmwarePreference() {
		return GeneralPreferencesManager.getUseRegulatoryFirmwarePreference();
	}

	@Override
	public Stage getOwnerStage() {
		return XStudioAddon.getMainStage();
	}

	/**
	 * Updates the task message.
	 * 
	 * @param message The message to show.
	 */
	private void updateTaskMessage(String message) {
		// Storing the text first means later progress percentages are appended to this stage's
		// text.
		statusMessage = message;
		if (backgroundTaskManager != null)
			backgroundTaskManager.updateMessage(this, statusMessage);
		updateTitle(statusMessage);
	}

	/**
	 * Opens information dialog with the given message on
	 * the application thread.
	 * 
	 * @param title The dialog title.
	 * @param message The dialog message.
	 */
	private void openInfo(String title, String message) {
		boolean[] done = {false};
		Platform.runLater(() -> {
			// When software was loaded, the summary dialog replaces the plain information dialog.
			if (loadedSoftware != null)
				openSummaryDialog();
			else
				XStudioAddon.openInformation(title, message);
			synchronized (lock) {
				done[0] = true;
				lock.notify();
			}
		});
		synchronized (lock) {
			try {
				// The flag guards against a notify that arrives before wait and against spurious
				// wakeups; calling this on the JavaFX thread would block forever.
				while (!done[0])
					lock.wait();
			} catch (InterruptedException e) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Opens a question dialog with the given message on
	 * the application thread and returns whether the
	 * question was accepted.
	 * 
	 * @param title The dialog title.
	 * @param message The dialog message.
	 * 
	 * @return {@code true} if the question was accepted.
	 */
	private boolean openQuestion(String title, String message) {
		// Reset so that an interrupted wait returns false unless the answer already came.
		result = false;
		boolean[] answered = {false};
		Platform.runLater(() -> {
			// result is written before the synchronized hand-off, so the waiting thread sees the
			// answer after it gets the lock.
			result = XStudioAddon.openQuestion(title, message);
			synchronized (lock) {
				answered[0] = true;
				lock.notify();
			}
		});
		synchronized (lock) {
			try {
				while (!answered[0])
					lock.wait();
			} catch (InterruptedException e) {
				// Nothing to do.
			}
		}
		return result;
	}

	/**
	 * Opens a summary dialog with the installed software data.
	 */
	private void openSummaryDialog() {
		// If both firmware and bootloader lists are empty, only an error is shown. Both callers
		// reach this only with loadedSoftware set.
		if (loadedSoftware != null && loadedSoftware.getLoadedFirmware().isEmpty() && loadedSoftware.getLoadedBootloaders().isEmpty()) {
			XStudioAddon.openErrorAsync(XStudioAddon.getBundle().getString("install_fw.error.no_valid_firmware_title"), XStudioAddon.getBundle().getString("install_fw.error.no_valid_firmware_message"));
			return;
		}
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_SUMMARY_DIALOG));
		// The application bundle lets the layout resolve its keys before the controller gets the
		// loaded software.
		loader.setResources(XStudioAddon.getBundle());
		Node content = null;
		try {
			content = loader.load();
			FwSummaryDialogController controller = (FwSummaryDialogController) loader.getController();
			controller.processLoadedSoftware(loadedSoftware);
		} catch (IOException e) {
			// On failure content stays null and the dialog below still opens.
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
		// Dialog with no alert icon and only an OK button, owned by the main stage.
		XStudioAddon.openDialog(XStudioAddon.getBundle().getString("install_fw.summary.title"), content, Alert.AlertType.NONE, null, XStudioAddon.getMainStage(), ButtonType.OK);
	}

	/**
	 * Opens computer notification with the given message.
	 * 
	 * @param message The message to show.
	 * @param info {@code true} for an information notification,
	 *             {@code false} for a yes/no question that waits for the answer.
	 * 
	 * @return The answer to the question, {@code false} for information.
	 */
	private boolean openNotification(String message, boolean info) {
		result = false;
		ArrayList<Action> actions = new ArrayList<Action>();
		if (info) {
			// Added only if software was loaded when the notification is built; the handler checks
			// again because the field can be cleared by a later start.
			Action showLoadedFiles = new Action(XStudioAddon.getBundle().getString("install_fw.show_installed_fw"), new Consumer<ActionEvent>() {
				@Override
				public void accept(ActionEvent event) {
					if (loadedSoftware == null)
						return;
					openSummaryDialog();
				}
			});
			Action ok = new Action(XStudioAddon.getBundle().getString("general.ok"), new Consumer<ActionEvent>() {
				@Override
				public void accept(ActionEvent event) {
					eventBroker.send("HIDE_NOTIFICATION", null);
				}
			});
			if (loadedSoftware != null)
				actions.add(showLoadedFiles);
			actions.add(ok);
		} else {
			Action yes = new Action(XStudioAddon.getBundle().getString("general.yes"), new Consumer<ActionEvent>() {
				@Override
				public void accept(ActionEvent event) {
					// Each answer handler stores result before notify, so the waiting thread reads
					// the chosen value; the notification is then hidden.
					result = true;
					synchronized (lock) {
						lock.notify();
					}
					eventBroker.send("HIDE_NOTIFICATION", null);
				}
			});
			Action no = new Action(XStudioAddon.getBundle().getString("general.no"), new Consumer<ActionEvent>() {
				@Override
				public void accept(ActionEvent event) {
					result = false;
					synchronized (lock) {
						lock.notify();
					}
					eventBroker.send("HIDE_NOTIFICATION", null);
				}
			});
			actions.add(yes);
			actions.add(no);
		}

		HashMap<String, NotificationData> dataMap = new HashMap<String, NotificationData>();
		dataMap.put("NOTIFICATION_DATA", new NotificationData(message, ImagesBundle.getImage("resources/graphics/images/app_update.png"), true, false, actions));
		eventBroker.send("SHOW_NOTIFICATION", dataMap);
		if (!info) {
			synchronized (lock) {
				try {
					// In question mode the calling thread waits for a yes or no handler to notify;
					// an interrupt returns the current result.
					lock.wait();
				} catch (InterruptedException e) {
					// Nothing to do.
				}
			}
		}
		return result;
	}
}
