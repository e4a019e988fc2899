// Stand-in for e(fx)clipse (not served): the launch context given to the startup tracker.
package org.eclipse.fx.core.app;

public interface ApplicationContext {

	/**
	 * Tells the launcher that the application is running (the splash of the launcher may close).
	 */
	void applicationRunning();
}
