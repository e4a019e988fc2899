// Stand-in for e(fx)clipse (not served): the service that restarts the application.
package org.eclipse.fx.ui.services.restart;

public interface RestartService {

	/**
	 * Restarts the application.
	 *
	 * @param restoreModel {@code true} to keep the persisted application model.
	 * @return {@code true} if a restart was started.
	 */
	boolean restart(boolean restoreModel);
}
