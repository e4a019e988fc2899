package com.pelviza.xstudio.app.listeners;

/**
 * Follows a hardware refresh through its stages: start, each task, progress updates, errors and
 * successful finish.
 */
public interface IHardwareRefreshListener {

	/**
	 * Called when the refresh process starts.
	 */
	public void processStarted();

	/**
	 * Called when the refresh process is executing a task.
	 * 
	 * @param taskName Name of the task that is being executed.
	 */
	public void taskStarted(String taskName);

	/**
	 * Called when the progress of the task that is being executed needs to be updated.
	 * 
	 * @param percent Percentage increase to achieve.
	 */
	public void updateProgress(int percent);

	/**
	 * Called in case of error during the process.
	 * 
	 * @param errorMessage Error message string, typically the exception message.
	 */
	public void showError(final String errorMessage);

	/**
	 * Called when the refresh process finishes successfully.
	 */
	public void processFinished();

}
