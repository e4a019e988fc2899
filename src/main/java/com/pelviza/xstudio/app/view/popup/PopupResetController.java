package com.pelviza.xstudio.app.view.popup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ResetType;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.utils.TimeUtils;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Reset popup. For AUTO resets it shows a progress bar counting down resetTimeout.
 */
public class PopupResetController {

	@FXML
	private VBox root;

	@FXML
	private VBox progressBox;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private ImageView actionImage;

	@FXML
	private ImageView resetImage;

	@FXML
	private Text descriptionText;

	@FXML
	private Text estimatedTimeText;

	private int resetTimeout;

	private Task<Void> updateRemainingTimeTask;

	private volatile boolean taskRunning = false;

	@FXML
	private void initialize() {
		// Bind nodes.
		descriptionText.wrappingWidthProperty().bind(root.widthProperty().subtract(30));
		estimatedTimeText.wrappingWidthProperty().bind(root.widthProperty().subtract(30));
		// Create and bind the progress bar task.
		createProgressTask();
		// The task is created once and bound here. A JavaFX Task runs only once, so the countdown
		// can start only once per popup.
		progressBar.progressProperty().bind(updateRemainingTimeTask.progressProperty());
		estimatedTimeText.textProperty().bind(updateRemainingTimeTask.messageProperty());
	}

	/**
	 * Sets the reset type.
	 * 
	 * @param resetType The reset type.
	 */
	public void setResetType(final ResetType resetType) {
		// Also unmanaged, so the hidden box leaves no gap in the layout.
		progressBox.setManaged(resetType == ResetType.AUTO);
		progressBox.setVisible(resetType == ResetType.AUTO);
		descriptionText.setText(resetType.getDescription());
		actionImage.setImage(ImagesBundle.getImage(resetType.getHeaderImagePath()));
		resetImage.setImage(ImagesBundle.getImage(resetType.getBodyImagePath()));
	}

	/**
	 * Sets the reset time out in milliseconds.
	 * 
	 * <p>
	 * The progress bar will show the remaining time for the reset timeout.
	 * </p>
	 * 
	 * @param resetTimeout The reset timeout in milliseconds.
	 */
	public void setResetTimeout(final int resetTimeout) {
		this.resetTimeout = resetTimeout;
	}

	/**
	 * Starts the progress bar task.
	 */
	public void startRemainingTimeTask() {
		Thread t = new Thread(updateRemainingTimeTask);
		t.start();
	}

	/**
	 * Stops the progress bar task.
	 */
	public void stopRemainingTimeTask() {
		// Ends the loop at the next 100 ms tick. call() sets the flag true on entry, so stopping
		// before call() begins has no effect.
		taskRunning = false;
	}

	/**
	 * Creates the progress task.
	 */
	private void createProgressTask() {
		updateRemainingTimeTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				taskRunning = true;
				int remaining = resetTimeout;
				while (taskRunning && remaining > 0) {
					// Ticks every 100 ms. A 5000 ms timeout gives 50 ticks; after the first,
					// progress is 100/5000 = 0.02 and 4900 / 1000 = 4 seconds remain.
					Thread.sleep(100);
					remaining -= 100;
					final int progress = resetTimeout - remaining, remainingSeconds = remaining / 1000;
					final String estimatedTime = TimeUtils.formatTime(remainingSeconds, false);
					Platform.runLater(() -> {
						updateProgress(progress, resetTimeout);
						updateMessage(MessageFormat
								.format(XStudioAddon.getBundle().getString("reset.auto.remaining"), estimatedTime));
					});
				}
				return null;
			}
		};
	}
}
