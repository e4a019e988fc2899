// Host stand-in: the e(fx)clipse window widget (WWindow) of the main window model element; it holds
// the primary Stage.
package standin;

import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

import javafx.stage.Stage;

public class WindowStandIn implements WWindow<Stage> {

	private final Stage stage;

	public WindowStandIn(Stage stage) {
		this.stage = stage;
	}

	@Override
	public Stage getWidget() {
		return stage;
	}
}
