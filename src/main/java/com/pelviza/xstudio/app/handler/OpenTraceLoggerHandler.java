/*
 * Sends WIZARD_ROOT synchronously, then posts EXPAND_TRACE_LOGGER asynchronously, so subscribers
 * handle the first event before the second is delivered.
 */
package com.pelviza.xstudio.app.handler;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class OpenTraceLoggerHandler {
	
	@Inject
	private IEventBroker eventBroker;
	
	@Execute
	public void execute(MWindow window) {
		
		eventBroker.send("WIZARD_ROOT", null);
		eventBroker.post("EXPAND_TRACE_LOGGER", null);
	}
}
