// Stand-in for e(fx)clipse (not served): the startup tracker the host calls while the program starts.
package org.eclipse.fx.ui.services.startup;

import org.eclipse.fx.core.app.ApplicationContext;

public interface StartupProgressTrackerService {

	/**
	 * What the host does after the application is launched.
	 */
	enum OSGiRV {
		CONTINUE,
		EXIT
	}

	/**
	 * A startup state.
	 */
	interface ProgressState {
		String name();
	}

	/**
	 * The startup states the host reports, in this order.
	 */
	enum DefaultProgressState implements ProgressState {
		JAVAFX_INITIALIZED,
		LOCATION_CHECK_FAILED,
		DI_SYSTEM_INITIALIZED,
		WORKBENCH_GUI_SHOWN
	}

	OSGiRV applicationLaunched(ApplicationContext context);

	void stateReached(ProgressState state);
}
