/*
 * Opens the documentation page at DOC_URL through OpenUrlHandler when the help contents command
 * runs.
 */
package com.pelviza.xstudio.app.handler;

import org.eclipse.e4.core.di.annotations.Execute;

public class HelpContentsHandler {
	
	public static final String DOC_URL = "https://www.vendor.example/resources/documentation/90002519";
	
	@Execute
	public void execute() {
		OpenUrlHandler.openUrl(DOC_URL);
	}
}
