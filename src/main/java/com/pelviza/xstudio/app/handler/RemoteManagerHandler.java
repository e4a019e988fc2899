/*
 * Opens DRM_URL through OpenUrlHandler when the remote manager command runs.
 */
package com.pelviza.xstudio.app.handler;

import org.eclipse.e4.core.di.annotations.Execute;

public class RemoteManagerHandler {
	
	public final static String DRM_URL = "https://remote.vendor.example";
	
	@Execute
	public void execute() {
		OpenUrlHandler.openUrl(DRM_URL);
	}
}
