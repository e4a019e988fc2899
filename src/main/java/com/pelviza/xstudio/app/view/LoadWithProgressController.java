package com.pelviza.xstudio.app.view;

import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.IBackgroundTask;

import java.util.LinkedHashMap;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

public class LoadWithProgressController {
	private static final int TEXTS_MAX_WIDTH = 350;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Text statusText;

	@FXML
	private Text subTextText;

	private SimpleDoubleProperty percentDoubleProperty = new SimpleDoubleProperty(0);
	private SimpleStringProperty statusTextProperty = new SimpleStringProperty();
	private SimpleStringProperty subTextProperty = new SimpleStringProperty();

	private double percentProgress;
	
	private IOperationProgressListener progressListener;
	
	@FXML
	public void initialize() {
		statusText.textProperty().bind(statusTextProperty);
		subTextText.textProperty().bind(subTextProperty);
		progressBar.progressProperty().bind(percentDoubleProperty);
		// Long messages wrap at 350 px instead of widening the dialog.
		statusText.setWrappingWidth(TEXTS_MAX_WIDTH);
		subTextText.setWrappingWidth(TEXTS_MAX_WIDTH);
	}
	
    /**
     * Returns the percentage property of this progress dialog.
     * 
     * @return The percentage property of this progress dialog.
     */
    public DoubleProperty percentDoubleProperty() {
    	return percentDoubleProperty;
    }
    
    /**
     * Returns the title property of this progress dialog.
     * 
     * @return The title property of this progress dialog.
     */
    public StringProperty statusTextProperty() {
    	return statusTextProperty;
    }
    
    /**
     * Returns the sub text property of this progress dialog.
     * 
     * @return The sub text property of this progress dialog.
     */
    public StringProperty subTextProperty() {
    	return subTextProperty;
    }
    
    /**
     * Sets the current percentage progress of the progress dialog.
     * 
     * @param percentProgress Percentage to set the progress dialog.
     */
    public void setProgress(int percentProgress) {
    	// -1 is kept as is, which a ProgressBar shows as indeterminate. Other values become a 0..1
    	// fraction: 45 gives 0.45, and 150 is capped to 100, giving 1.0. Zero and other negatives
    	// pass through unchanged.
    	this.percentProgress = percentProgress;
    	
    	if (percentProgress != -1) {
	    	if (percentProgress > 100)
	    		this.percentProgress = 100;
	    	
	    	if (percentProgress > 0)
	    		this.percentProgress /= 100d;
    	}

    	// Callers may run on background threads, and this property is bound to the bar, so the
    	// change is posted to the FX application thread.
    	final double progress = this.percentProgress;
    	Platform.runLater(() -> percentDoubleProperty.set(progress));
    }
    
    /**
     * Sets the current status text of the progress dialog.
     * 
     * @param statusText Status text to set.
     */
    public void setStatusText(String statusText) {
    	Platform.runLater(() -> statusTextProperty.set(statusText));
    }
    
    /**
     * Sets the sub text of the progress dialog.
     * 
     * @param subText Sub text to set.
     */
    public void setSubText(String subText) {
    	Platform.runLater(() -> subTextProperty.set(subText));
    }
	
	/**
	 * Returns the progress listener of this controller.
	 * 
	 * @return The progress listener of this controller.
	 */
	public IOperationProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Sets the given progress listener to this controller.
	 * 
	 * @param progressListener The {@code IOperationProgressListener} to set.
	 */
	public void setProgressListener(IOperationProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Formats the dialog with the given background tasks.
	 * 
	 * @param tasks The background tasks to load.
	 */
	public void formatDialog(LinkedHashMap<IBackgroundTask, String> tasks) {
		if (this == null || tasks.isEmpty())
			return;
		
		// LinkedHashMap keeps insertion order, so this is the first task added.
		IBackgroundTask task = (IBackgroundTask) tasks.keySet().toArray()[0];
		if (tasks.size() > 1) {
			// With several tasks the title is a generic bundle text with its periods removed. It
			// recomputes only when the first task's title changes.
			statusTextProperty().bind(Bindings.createStringBinding(() -> {
				return XStudioAddon.getBundle().getString("task.multiple_running").replace(".", "");
            }, task.getDialogTitle()));
			
			// Lists every task's message as "- message" lines, with the trailing newline trimmed.
			// It recomputes when any task's message changes.
			subTextProperty().bind(Bindings.createStringBinding(() -> {
				String text = "";
				for (IBackgroundTask individualTask: tasks.keySet()) {
					text += String.format("- %s\n", individualTask.getDialogMessage().get());
				}
				return text.trim();
			}, tasks.keySet().stream().map(IBackgroundTask::getDialogMessage).toArray(Observable[]::new)));
			
			// A bound property throws on set, so it is unbound before being made indeterminate.
			percentDoubleProperty.unbind();
			percentDoubleProperty().set(-1);
		} else {
			statusTextProperty().bind(task.getDialogTitle());
			subTextProperty().bind(task.getDialogMessage());
			percentDoubleProperty().bind(task.getTaskService().progressProperty());
		}
	}
}
