package com.pelviza.xstudio.app.models;

import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;

/**
 * Contract for a long operation run by a JavaFX Service. It exposes observable title and message
 * texts for a progress dialog.
 */
public interface IBackgroundTask {

	/**
	 * The information to show to the user, usually the dialog title if the
	 * task runs under a dialog task. Usually, this data is the operation name.
	 * 
	 * @return The info to show to the user or the dialog title.
	 */
	public StringProperty getDialogTitle();
	
	/**
	 * The message to show to the user as title.
	 * 
	 * @return The message to show to the user as title.
	 */
	public StringProperty getDialogMessage();
	
	/**
	 * Returns the task service.
	 * 
	 * @return The task service.
	 */
	public Service<Void> getTaskService();
}
