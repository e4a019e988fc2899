/*
 * Handles the exit command by synchronously sending CLOSE_APP_REQUESTED with no data, leaving the
 * actual closing to that event's subscribers.
 */
package com.pelviza.xstudio.app.handler;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;

public class ExitHandler {
	
	@Execute
	public void execute(IWorkbench workbench, IEventBroker eventBroker) {
		
		// Notify the app is closing.
		eventBroker.send("CLOSE_APP_REQUESTED", null);
	}
}
