/*
 * Fills a tab with one tool capability: either the one given, or the profile editor with a profile
 * file to load. Each constructor sets its fields before calling initialize, which reads them.
 */
package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.view.tools.profileeditor.ProfileEditorController;

import java.io.File;

public class ToolTab extends AbstractTabContent {

	private AppCapability navPage;
	private File xbeeProfile;

	public ToolTab(TabController tabController, AppCapability initialCapability) {
		super(tabController);
		this.navPage = initialCapability;
		initialize();
	}
	
	public ToolTab(TabController tabController, File xbeeProfile) {
		super(tabController);
		this.navPage = AppCapability.PROFILE_EDITOR;
		this.xbeeProfile = xbeeProfile;
		initialize();
	}

	private void initialize() {
		
		// Navigation listener.
		if (xbeeProfile != null) {
			// Registered only when a file was given, and before populateCapability. On every
			// selection of the editor's navigation tab the file is loaded again, with the
			// capability's controller cast to ProfileEditorController.
			tabController.addNavigationTabListener(navPage, new INavigationTabListener() {
				@Override
				public void navigationTabSelected() {
					ProfileEditorController controller = (ProfileEditorController) tabController.getAppCapabilityController(navPage);
					controller.loadProfile(xbeeProfile);	
				}
			});
		}
		tabController.populateCapability(navPage);
	}
}
