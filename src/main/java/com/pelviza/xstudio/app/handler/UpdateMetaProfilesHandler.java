/*
 * Background task handler that syncs the meta profiles into the add-on's meta profiles directory
 * through the resources manager. Its dialog, task and error texts are read from the add-on bundle.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.concurrent.Task;

public class UpdateMetaProfilesHandler extends AbstractBackgroundTaskHandler {
	
	public UpdateMetaProfilesHandler() {
		super(XStudioAddon.getBundle().getString("qs.update.dialog_title"),
				XStudioAddon.getBundle().getString("qs.update.dialog_message"),
				XStudioAddon.getBundle().getString("qs.update.sync_profiles"),
				XStudioAddon.getBundle().getString("qs.update.error"),
				new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						XStudioAddon.getResourcesManager().getMetaProfilesManager().syncMetaProfiles(
								XStudioAddon.getMetaProfilesDirPath());
						return null;
					}
				});
	}
}
