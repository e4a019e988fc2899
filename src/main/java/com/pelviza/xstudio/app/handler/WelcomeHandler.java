/*
 * Opens the welcome tab through WorkspaceManager, but only when the command's window already has a
 * widget and a JavaFX stage. The stage is checked, not otherwise used.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.xstudio.app.WorkspaceManager;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class WelcomeHandler {
	@Execute
	public void execute(MWindow window){
		// Get parent stage.
		WWindow wWindow = (WWindow) window.getWidget();
		if (wWindow == null)
			return;
		Stage mainStage = (Stage)wWindow.getWidget();
		if (mainStage == null)
			return;
		
		WorkspaceManager.openWelcomeTab();
	}
}
