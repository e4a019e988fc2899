package com.pelviza.xstudio.app;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Class that represents the lifecycle of the XStudio Eclipse RCP application.
 * 
 */
public class AppLifeCycle implements EventHandler {

	private IEventBroker eventBroker;
	private IApplicationContext context;
	
	// Subscribes to the application startup complete event.
	@PostContextCreate
	void postContextCreate(IEventBroker iEventBroker, IApplicationContext appCtx) {
		context = appCtx;
		eventBroker = iEventBroker;
		// Startup work waits until the workbench reports that startup is complete; it then runs
		// from handleEvent.
		eventBroker.subscribe("org/eclipse/e4/ui/LifeCycle/appStartupComplete", this);
	}
	
	private void startupComplete() {
		configureContextVariables();
		// Context variables are configured before the application is marked running and before the
		// startup dialogs open.
		context.applicationRunning(); // Mark the workbench as ready for user
		
		// Open the application startup dialog defined in the add-on.
		XStudioAddon.openStartupDialogs();
	}
	
	private void configureContextVariables() {
	}

	@Override
	public void handleEvent(Event event) {
		startupComplete();
		// remove the subscription (we only care the 1st time)
		eventBroker.unsubscribe(this);
	}
}
