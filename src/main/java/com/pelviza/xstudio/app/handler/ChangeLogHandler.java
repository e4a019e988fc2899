/*
 * Opens the change-log dialog from a workbench command: it goes from the model window to its
 * renderer widget, then to the JavaFX stage, finds the bundled HTML page's URL and shows the
 * dialog owned by that stage.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.efx.uicomponents.dialogs.ChangeLogDialog;
import com.pelviza.xstudio.app.utils.FileUtils;

import java.net.URL;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class ChangeLogHandler {

	private final static String CHANGE_LOG_URL = "/resources/html/change_log.html";

	/**
	 * Executes this handler.
	 *
	 * @param window The current window.
	 */
	@Execute
	public void execute(MWindow window) {
		WWindow wWindow = (WWindow) window.getWidget();
		// Either missing widget ends the handler silently, with no dialog and no error.
		if (wWindow == null)
			return;
		// Get context stage.
		Stage stage = (Stage) wWindow.getWidget();
		if (stage == null)
			return;
		// Get HTML URL.
		URL url = FileUtils.getResourceURL(CHANGE_LOG_URL);
		// Open change log dialog.
		ChangeLogDialog changeLogDialog = new ChangeLogDialog(url != null ? url.toString() : "");
		changeLogDialog.show(stage);
	}

}
