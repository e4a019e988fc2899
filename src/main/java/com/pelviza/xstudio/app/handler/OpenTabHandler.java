/*
 * Opens a tab chosen by two numeric command parameters: the tab type ID and the app capability ID
 * are parsed and looked up. Only the TOOL type opens anything, a tool tab for that capability
 * through WorkspaceManager.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.WorkspaceManager;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class OpenTabHandler {
	
	@Execute
	public void execute(MWindow window,
			@Named("com.pelviza.xstudio.app.commandParameters.tabType") String tabTypeID,
			@Named("com.pelviza.xstudio.app.commandParameters.appCapability") String appCapabilityID) {

		TabType tabType = null;
		AppCapability appCapability = null;

		// An unknown ID for either parameter returns silently. A non-numeric or null one makes
		// parseInt throw NumberFormatException, which is logged before returning.
		try {
			tabType = TabType.get(Integer.parseInt(tabTypeID));
			if (tabType == null)
				return;
			
			appCapability = AppCapability.getAppCapability(Integer.parseInt(appCapabilityID));
			if (appCapability == null)
				return;
		} catch (NumberFormatException e) {
			AppLogger.logError(e.getMessage(), e);
			return;
		}
		
		switch (tabType) {
		case TOOL:
			WorkspaceManager.openToolTab(null, appCapability);
			break;
		default:
			break;
		
		}
	}
}
