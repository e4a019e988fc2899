/*
 * Base for device network actions that run as JavaFX background work: startAction asks the
 * subclass for a Task, wraps it in a new Service and starts it, pauseAction cancels that service,
 * and resumeAction simply starts again with a fresh task.
 */
package com.pelviza.xstudio.app.models.action;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.DigiDevice;

import java.text.MessageFormat;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public abstract class AbstractNetworkAction {

	/** Display strings for network actions */
	public static final String ACTION_NWK_SCAN = MessageFormat.format(XStudioAddon.getBundle().getString("actions.scan"), "");
	public static final String ACTION_NWK_CONFIG = MessageFormat.format(XStudioAddon.getBundle().getString("actions.configure"), "");
	
	protected DigiDevice localDevice;
	protected String actionName;
	
	protected Task<Void> actionTask;
	protected Service<Void> actionService;
	
	private boolean isStarted = false;
	
	protected boolean isRunning = false;
	
	public AbstractNetworkAction(DigiDevice localDevice, String actionName) {
		this.localDevice = localDevice;
		this.actionName = actionName;
	}
	
	protected abstract Task<Void> createTask();
	
	public DigiDevice getLocalDevice() {
		return localDevice;
	}
	
	public String getActionName() {
		return actionName;
	}
	
	public void startAction() {
		actionTask = createTask();
		// A null task starts nothing and leaves isStarted unchanged.
		if (actionTask == null)
			return;
		actionService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				// The service hands back the task already built, so each start wraps it in a new
				// Service.
				return actionTask;
			}
		};
		actionService.start();
		isStarted = true;
	}
	
	public void pauseAction() {
		if (actionService == null)
			return;
		actionService.cancel();
	}
	
	public void resumeAction() {
		// Resuming builds a new task through createTask rather than continuing the cancelled one,
		// so any progress must live in subclass state.
		startAction();
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
}
