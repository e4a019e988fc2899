package com.pelviza.xstudio.app.listeners;

import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

/**
 * This class is a specialized progress listener that is able to handle device resets.
 * 
 * <p>It provides methods to show and hide reset dialogs and perform some actions at reset start and
 * finish, among others.</p>
 */
public abstract class ResetProgressListener implements IOperationProgressListener {
	// Variables.
	private DeviceRecoverer deviceRecoverer;

	/**
	 * Milliseconds waited so far for the automatic reset, compared against the device reset
	 * timeout.
	 */
	private int resetWork = 0;
	/**
	 * Task name and total work saved by beginTask, so finishAction can restart the task after a
	 * reset.
	 */
	private int lastWork = -1;
	private String lastTaskName;

	private boolean showAutoReset = true;

	// Lock for device reset wait
	private Object resetLock = new Object();
	// Set by finishAction once the current reset action is finished.
	private volatile boolean actionFinished = false;

	// Constructors.

	/**
	 * Constructor.
	 */
	public ResetProgressListener() {
		this(true);
	}

	/**
	 * Constructor.
	 */
	public ResetProgressListener(boolean showAutoReset) {
		this.showAutoReset = showAutoReset;
	}

	// Methods.

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelviza.xctung.xbee.listeners.IOperationProgressListener#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String name, int totalWork) {
		// Tasks begun during a recovery are not saved, so finishAction restores the task that was
		// running before it.
		if (deviceRecoverer == null) {
			lastTaskName = name;
			lastWork = totalWork;
		}
	}

	@Override
	public void startProgress(String name, boolean activity) {
		// Check if this was the Module Recovery Finishing task
		if (deviceRecoverer != null) {
			// Recovery is completed when the operation reports a task with this name, ignoring
			// case.
			if (name.equalsIgnoreCase("Finishing module recovery"))
				deviceRecoverer.finishRecovery();
		}
	}

	public void startAction(DeviceRecoverer deviceRecoverer, int actionType) {
		// Only action types 3 and 4 involve a device reset.
		if (actionType != 3
			&& actionType != 4)
			return;

		// Save the device recoverer for later use.
		this.deviceRecoverer = deviceRecoverer;
		actionFinished = false;

		// Check if the device is resettable and supports BREAK command.
		if (deviceRecoverer.isResettable() && deviceRecoverer.supportsBreakReset()) {
			// Wait for the reset to start before showing the reset dialog.
			deviceRecoverer.waitForResetToStart();
			// Get the device reset timeout.
			int timeout = deviceRecoverer.getDeviceResetTimeout();

			// Show modem reset dialog in an automatic mode.
			if (showAutoReset)
				showAutoReset(timeout);

			// Wait while the reset is performed.
			int timeStep = 100;
			// Polls every 100 ms until the timeout is reached or the reset stops running. For
			// example, a timeout of 5000 allows at most 50 polls.
			resetWork = 0;
			while (resetWork < timeout && deviceRecoverer != null
				&& deviceRecoverer.isResetProcessRunning()) {
				try {
					Thread.sleep(timeStep);
				} catch (InterruptedException ex) {
					// Do nothing.
				}
				resetWork += timeStep;
			}
			if (deviceRecoverer != null)
				deviceRecoverer.setResetProcessRunning(false);

			// Hide modem reset dialog.
			hideReset();
		}

		// If reset went wrong show manual reset, otherwise wait
		if (deviceRecoverer != null && !deviceRecoverer.wasReset()) {
			// Start manual reset and wait until done
			showManualReset();

			// Wait for action finish
			synchronized (resetLock) {
				try {
					// Blocks the calling thread until finishAction notifies the lock. An interrupt
					// also ends the wait.
					while (!actionFinished)
						resetLock.wait();
				} catch (InterruptedException e) {
					// We were force to finish. Control the state.
				}
			}
		}
	}

	/**
	 * Closes any reset dialog and releases a thread waiting in startAction. It then clears the
	 * recoverer and restarts the task saved before the reset.
	 */
	public void finishAction() {
		// Hide modem reset dialog.
		hideReset();

		if (deviceRecoverer != null) {
			// Notify lock.
			synchronized (resetLock) {
				actionFinished = true;
				resetLock.notifyAll();
			}

			deviceRecoverer.setResetProcessRunning(false);
			deviceRecoverer = null;
		}

		// Announces the saved task again so progress reporting resumes where it was.
		if (lastTaskName != null)
			beginTask(lastTaskName, lastWork);
	}

	/**
	 * Shows the automatic reset dialog.
	 * 
	 * @param timeout The device reset timeout.
	 */
	protected abstract void showAutoReset(int timeout);

	/**
	 * Shows the manual reset dialog.
	 */
	protected abstract void showManualReset();

	/**
	 * Hides any reset dialogs being shown.
	 */
	protected abstract void hideReset();
}
