/*
 * Opens a feedback dialog over the main window. The dialog points at a form URL pre-filled with
 * the app version and build ID and with the OS name, version and architecture. Nothing is shown if
 * the window has no widget or stage.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.efx.uicomponents.dialogs.FeedbackDialog;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class ProvideFeedbackHandler {
	private static final String FEEDBACK_URL = "https://feedback.vendor.example/forms/application-feedback/def/field23=XSTUDIO&field35=%s&field37=%s";
	
	@Execute
	public void execute(MWindow window) {
		
		// Get parent stage.
		WWindow wWindow = (WWindow) window.getWidget();
		if (wWindow == null)
			return;
		Stage mainStage = (Stage)wWindow.getWidget();
		if (mainStage == null)
			return;
		
		String url;
		try {
			// Both values are URL-encoded as UTF-8 before filling the two %s slots, so their
			// spaces and commas are escaped in the query.
			url = String.format(FEEDBACK_URL, 
					URLEncoder.encode(String.format("%s (%s)", XStudioAddon.getVersion(), XStudioAddon.getBuildID()), "utf-8"),
					URLEncoder.encode(String.format("%s, %s, %s", 
							System.getProperty("os.name"), 
							System.getProperty("os.version"), 
							System.getProperty("os.arch")), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Fallback if UTF-8 is reported unsupported: the values are joined with underscores,
			// and every space in the finished URL is replaced with an underscore.
			url = String.format(FEEDBACK_URL, 
					String.format("%s_%s", XStudioAddon.getVersion(), XStudioAddon.getBuildID()),
					String.format("%s_%s_%s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")))
					.replaceAll(" ", "_");
		}

		FeedbackDialog dialog = new FeedbackDialog(url);
		dialog.show(mainStage);
	}
}
