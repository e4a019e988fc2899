package com.pelviza.xstudio.app.view.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.listeners.ResettableProgressListener;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.QuickAction;
import com.pelviza.xstudio.app.models.popup.IPopupController;
import com.pelviza.xstudio.app.models.popup.QuickActionPopup;
import com.pelviza.xstudio.app.models.popup.TabPopup;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.device.quickactions.AbstractQuickActionController;
import com.pelviza.xstudio.app.view.tab.TabController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Controller class for quick action pop-up windows.
 */
public class PopupQuickActionController {
	
	// Constants.
	public static final int CONTROL_PADDING = 30;
	
	// Widgets.
	@FXML 
	private ImageView iconImageView;	
	@FXML
	private Label titleLabel;	
	@FXML
	private Text descriptionText;	
	@FXML
	private ScrollPane quickActionControlPane;	
	@FXML
	private Button applyButton;
	@FXML
	private VBox qaContentBox;
	@FXML
	private GridPane qaContentPane;
	@FXML
	private VBox loadingBox;
	@FXML
	private Label loadingTitleLabel;
	@FXML
	private Label loadingSubtitleLabel;
	@FXML
	private ProgressBar loadingProgressBar;

	// Variables.
	private QuickAction quickAction;
	private AbstractQuickActionController quickActionController;
	private QuickActionPopup popup;
	private ResettableProgressListener progressListener;
	private Task<?> xbeeTask;
	
	private boolean applyClicked;

	@FXML
	private void initialize() {
		// Leaves room beside the icon within the 600-pixel width also used for the control pane.
		// For example, a 64-pixel icon gives 600 - 64 - 30 - 40 = 466.
		descriptionText.setWrappingWidth(600 - iconImageView.getFitWidth() - CONTROL_PADDING - 40);
		applyButton.setOnMouseClicked(arg0 -> {
			// Marks that the next task comes from Apply, so hideLoadingBox closes the pop-up when
			// it ends.
			applyClicked = true;
			quickActionController.saveConfiguration();
		});
	}

	/**
	 * Sets the quick action to be shown in this pop-up.
	 * 
	 * @param quickAction The quick action to set.
	 */
	public void setQuickAction(QuickAction quickAction) {
		this.quickAction = quickAction;
		titleLabel.setText(quickAction.getTitle());
		descriptionText.setText(quickAction.getDescription());
		iconImageView.setImage(ImagesBundle.getImage(quickAction.getImagePath()));
		applyButton.setText(quickAction.getApplyText());
		drawQuickActionControl();
	}
	
	/**
	 * Returns the quick action that this pop-up is using.
	 * 
	 * @return The current quick action.
	 */
	public QuickAction getQuickAction() {
		return quickAction;
	}
	
	/**
	 * Sets the pop-up controller of this quick action.
	 * 
	 * @param controller The pop-up controller to set.
	 */
	public void setPopupController(IPopupController controller) {
		// The listener is built only once, so later calls keep the first controller for error
		// dialogs.
		createProgressListener(controller);
		// The control controller exists only after setQuickAction loaded its layout. Calls made
		// before that are dropped.
		if (quickActionController != null)
			quickActionController.setTabController((TabController) controller);
	}
	
	/**
	 * Sets the device of the quick action. 
	 * 
	 * @param device The device to set.
	 */
	public void setDevice(DigiDevice device) {
		if (quickActionController != null)
			quickActionController.setDevice(device);
	}
	
	/**
	 * Sets this quick action pop-up.
	 * 
	 * @param popup The quick action pop-up to set.
	 */
	public void setQuickActionPopup(QuickActionPopup popup) {
		this.popup = popup;
	}

	/**
	 * Returns the abstract quick action controller.
	 * 
	 * @return The abstract quick action controller.
	 */
	public AbstractQuickActionController getQuickActionController() {
		return quickActionController;
	}

	/**
	 * Returns the progress listener for the popup.
	 * 
	 * @return The operation progress listener.
	 */
	public IOperationProgressListener getOperationProgressListener() {
		return progressListener;
	}
	
	/**
	 * Schedules a task to be run.
	 * 
	 * @param xbeeTask The task to run.
	 * @param taskName The task name.
	 * @param workAmount The amount of work to do.
	 */
	public void executeTask(Task<?> xbeeTask, String taskName, int workAmount) {
		// Kept so the progress listener can report this task's cancellation. Needs
		// setPopupController and setQuickActionPopup called first.
		this.xbeeTask = xbeeTask;
		progressListener.beginTask(taskName, workAmount);
		loadingBox.setVisible(true);
		qaContentPane.setVisible(false);
		// Closing is blocked until hideLoadingBox runs.
		popup.setCloseEnabled(false);
		Thread thread = new Thread(xbeeTask);
		// Daemon, so a running task does not keep the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}
	
	/** 
	 * Hides the loading box and shows again the quick action controls.
	 */
	public void hideLoadingBox() {
		loadingBox.setVisible(false);
		qaContentPane.setVisible(true);
		popup.setCloseEnabled(true);
		// Only an Apply-driven task closes the pop-up. The flag is cleared so later tasks leave it
		// open.
		if (applyClicked) {
			popup.close();
			applyClicked = false;
		}
	}
	
	/**
	 * Draws the quick action control.
	 */
	private void drawQuickActionControl() {
		if (quickAction == null)
			return;
		
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(quickAction.getFXMLLayout()));
		fxmlLoader.setResources(XStudioAddon.getBundle());
		try {
			// If loading fails, the error is only logged and the controller keeps its previous
			// value.
			Node root = fxmlLoader.load();
			quickActionController = fxmlLoader.getController();
			quickActionController.setQuickAction(quickAction);
			// The parent is set before placing the control so onControlPlaced can call back into
			// this controller.
			quickActionController.setParentController(this);
			
			quickActionControlPane.setMaxWidth(600);
			quickActionControlPane.setContent(root);
			quickActionController.onControlPlaced(quickActionControlPane);
			quickActionController.setApplyButton(applyButton);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
	
	/**
	 * Creates the progress listener for the pop-up.
	 * 
	 * @param controller The popup controller to set.
	 */
	private void createProgressListener(IPopupController controller) {
		if (progressListener != null)
			return;
		
		progressListener = new ResettableProgressListener(controller) {
			
			private int totalWork = 0;
			private int currentWork = 0;
			private double percentProgress;

			@Override
			public void worked(int work) {
				currentWork += work;
				// Integer percent, e.g. totalWork 200 after 50 worked gives 25. beginTask must
				// have set a non-zero total.
				setProgress(100 * currentWork / totalWork);
			}

			@Override
			public void subTask(String subtask) {
				setSubtaskText(subtask);
			}

			public void startUpdate() {
				// Nothing to do.
			}
			
			@Override
			public void startProgress(String title, boolean determinate) {
				if (!title.isEmpty())
					setTaskText(title);
				// -1 shows an indeterminate bar.
				setProgress(-1);
			}

			@Override
			public boolean isCanceled() {
				// A cancel from either the listener or the running task counts.
				if (super.isCanceled())
					return true;
				if (xbeeTask != null)
					return xbeeTask.isCancelled();
	            return false;
			}

			public void finishUpdate() {
				// Nothing to do.
			}
			
			public void finishProgress() {
				setProgress(100);
			}
			
			@Override
			public void done() {
				// Nothing to do.
			}

			@Override
			public void beginTask(String name, int totalWork) {
				if (name.contains("Finishing module recovery process..."))
					// Skip the final recovery step.
					return;
				
				if (!name.isEmpty())
					setTaskText(name);
				this.totalWork = totalWork;
				currentWork = 0;
				// A total of -1 means unknown work, so the bar is indeterminate.
				if (this.totalWork == -1)
					setProgress(-1);
				else
					setProgress(0);
			}

			@Override
			public void addLogText(String text) {
				// Nothing to do.
			}

			@Override
			public void addLogLine(String text) {
				// Nothing to do.
			}

			public boolean openModemUpdateUsbDialog(boolean usbUpdateAllowed) {
				return false;
			}
			
			@Override
			public void openError(String title, String message) {
				// Listener methods are called from the task thread, so UI changes go through the
				// FX thread.
				Platform.runLater(() -> TabPopup.openError(title, message, popupController));
			}
			
			public void setTaskText(String text) {
				Platform.runLater(() -> loadingTitleLabel.setText(text));
			}
			
			public void setSubtaskText(String text) {
				Platform.runLater(() -> loadingSubtitleLabel.setText(text));
			}
			
			// Maps a percent to the bar's 0..1 range, capped at 100. Zero and -1 (indeterminate)
			// pass through unscaled, e.g. 40 becomes 0.4.
			public void setProgress(int progress) {
				percentProgress = progress;
				if (progress > 100) 
					percentProgress = 100;
				if (progress > 0) 
					percentProgress /= 100;
				Platform.runLater(() -> loadingProgressBar.setProgress(percentProgress));
			}

			public String openModemVersionDialog(XBeeFirmware hardwareFirmware, XBeeDevice device) {
				// Takes the first available version without asking, or null when there is none.
				String[] availableVersions = XBeeAddon.getAvailableModemVersions(hardwareFirmware, device);
				if (availableVersions != null && availableVersions.length > 0)
					return availableVersions[0];
				return null;
			}
		};
	}
}
