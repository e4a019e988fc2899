/*
 * Packs the wizard command parameters into a map and posts it asynchronously as a WIZARD_LOAD_PAGE
 * event.
 */
package com.pelviza.xstudio.app.handler;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class OpenWizardHandler {
	
	@Inject
	private IEventBroker eventBroker;
	
	@Execute
	public void execute(MWindow window, 
			@Named("com.pelviza.xstudio.app.commandParameters.wizardUrl") String wizardUrl,
			@Optional @Named("com.pelviza.xstudio.app.commandParameters.pageUrl") String pageUrl,
			@Optional @Named("com.pelviza.xstudio.app.commandParameters.appCapability") String appCapability) {
		
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("WIZARD_URL", wizardUrl);
		// Without a page parameter the page defaults to the wizard URL; wizardUrl "a" and no
		// pageUrl give PAGE_URL "a".
		parameters.put("PAGE_URL", pageUrl != null ? pageUrl : wizardUrl);
		// When no capability is given, the APP_CAPABILITY key is left out of the map instead of
		// being stored as null.
		if (appCapability != null) {
			parameters.put("APP_CAPABILITY", appCapability);
		}

		eventBroker.post("WIZARD_LOAD_PAGE", parameters);
	}
}
