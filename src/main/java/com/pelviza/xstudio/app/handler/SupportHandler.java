/*
 * Opens SUPPORT_URL through OpenUrlHandler when the support command runs.
 */
package com.pelviza.xstudio.app.handler;

import org.eclipse.e4.core.di.annotations.Execute;

public class SupportHandler {
	
	private static final String SUPPORT_URL = "https://www.vendor.example/support";
	
	@Execute
	public void execute() {
		OpenUrlHandler.openUrl(SUPPORT_URL);
	}
}
