// Host stand-in: the e4 workbench (IWorkbench) the program asks its context for. Closing it closes
// the main window and ends the JavaFX application; a restart is not offered.
package standin;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;

import javafx.application.Platform;
import javafx.stage.Stage;

public class WorkbenchStandIn implements IWorkbench {

	private final MApplication application;
	private final Stage stage;

	public WorkbenchStandIn(MApplication application, Stage stage) {
		this.application = application;
		this.stage = stage;
	}

	@Override
	public boolean close() {
		stage.close();
		Platform.exit();
		return true;
	}

	@Override
	public MApplication getApplication() {
		return application;
	}

	@Override
	public String getId() {
		return application.getElementId();
	}

	@Override
	public boolean restart() {
		return false;
	}
}
