package com.pelviza.xstudio.app.view.quicksetup;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.models.popup.TabOverlayHelp;
import com.pelviza.xstudio.app.view.tab.TabController;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

/**
 * Abstract class that represents a QS step.
 *
 */
public abstract class QSAbstractStepController {

	// Variables.
	protected QuickSetupController parentController;

	protected QSMetaProfile metaProfile;
	
	protected boolean isShowing = false;

	protected TabOverlayHelp overlayHelp;

	private EventHandler controllerLoadedHandler;

	/**
	 * Called when the appearing animation starts.
	 */
	protected void onAppearing() {
		isShowing = true;
		
		// Runs before subscribing so overlayHelp is prepared by the time the event calls showHelp.
		initHelp();
		
		controllerLoadedHandler = (event) -> {
			TabController tab = (TabController) event.getProperty("TAB");
			
			// Only a load of the tab that owns this wizard shows help; other tabs' events are
			// ignored. parentController must be set before the step appears.
			if (parentController.getTabController().equals(tab))
				showHelp();
		};
		XStudioAddon.getEclipseContext().get(IEventBroker.class).subscribe("CONTROLLER_LOADED", controllerLoadedHandler);
	}

	/**
	 * Called when this step disappears.
	 */
	protected void onDisappearing() {
		isShowing = false;
		if (controllerLoadedHandler != null) {
			XStudioAddon.getEclipseContext().get(IEventBroker.class).unsubscribe(controllerLoadedHandler);
			controllerLoadedHandler = null;
		}
	}

	/**
	 * Returns whether the user can go to the next step from this step.
	 * 
	 * @return {@code true} if the user can go to the nex step, {@code false}
	 *         otherwise.
	 */
	protected abstract boolean canGoNext();

	/**
	 * Called when the Try again button is clicked.
	 */
	protected void retry() {
		// Do nothing by default.
	}
	
	/**
	 * Initializes the help popup as needed.
	 */
	protected abstract void initHelp();
	
	/**
	 * Shows this step help (if hidden). If not currently active, the help will be
	 * initiated as soon as the user selects this tab.
	 */
	public void showHelp() {
		// A subclass whose initHelp leaves overlayHelp null gets no help, and this call does
		// nothing.
		if (overlayHelp != null)
			overlayHelp.showHelp();
	}
	
	// Getters and setters.
	protected void setParent(QuickSetupController controller) {
		parentController = controller;
	}

	protected void setMetaProfile(QSMetaProfile profile) {
		metaProfile = profile;
	}
}
