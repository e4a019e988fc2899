/*
 * Subscribes to widget changes on the e4 application model and sets up the first window that gets
 * a rendered JavaFX stage. The setup centres it on the primary screen using the saved size,
 * applies a minimum size and the saved maximized state, and adds a Ctrl+F filter that posts
 * "KEY_SEARCH". It also writes later size and maximized changes back to the preferences. The
 * mainWindow field is the only shared state; once it is set, events for other windows are ignored.
 * init must run after injection so that eventBroker is present when subscribing.
 */
package com.pelviza.xstudio.app.addon;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.preferences.GeneralPreferencesManager;

import javafx.geometry.Rectangle2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.WindowImpl;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SetupWindowAddon implements EventHandler {
	
	private static final double MIN_APP_WIDTH = 1024;
	private static final double MIN_APP_HEIGHT = 768;
	
	private static final KeyCombination SEARCH_KEY_COMB = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN); 
	
	@Inject
    private IEventBroker eventBroker;
	
	// The first window rendered is the main window; later windows keep their own layout.
	private MWindow mainWindow;
	
	@PostConstruct
	public void init() {
		// The wildcard topic delivers widget changes for every UI element, not just windows, so
		// handleEvent must filter them by type.
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", this);
	}

	@Override
	public void handleEvent(Event event) {

		Object widget = event.getProperty("ChangedElement");

		if (widget instanceof WindowImpl) {
			MWindow window = (MWindow) widget;
			WWindow<?> wWindow = (WWindow<?>) window.getWidget();
			// A widget change can leave the widget null, for example before rendering, and there
			// is no stage to configure yet.
			if (wWindow == null) return;
			// Only the first window that reaches this point is configured; events for any other
			// window stop here.
			if (mainWindow != null && mainWindow != window) return;
			mainWindow = window;

			Stage stage = (Stage) wWindow.getWidget();

			double width = GeneralPreferencesManager.getAppWidth();
			double height = GeneralPreferencesManager.getAppHeight();
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			// Centres the saved size in the visual bounds, e.g. a screen 1920 wide at minX 0 with
			// width 1200 gives x = 0 + (1920 - 1200) / 2 = 360.
			stage.setX(bounds.getMinX() + (bounds.getWidth() - width) / 2);
			stage.setY(bounds.getMinY() + (bounds.getHeight() - height) / 2);			
			// The 1024x768 minimum is set before the saved size is applied.
			stage.setMinHeight(MIN_APP_HEIGHT);
			stage.setMinWidth(MIN_APP_WIDTH);
			stage.setHeight(height);
			stage.setWidth(width);	
			
			if (GeneralPreferencesManager.getAppMaximized())
				stage.setMaximized(true);

			AppLogger.logInfo("Main window generated and displayed.", this.getClass());
			
			// Register key listener.
			stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event1 -> {
				if (SEARCH_KEY_COMB.match(event1))
					eventBroker.post("KEY_SEARCH", null);
			});
			
			// Register event listeners.
			stage.widthProperty().addListener((obs, oldVal, newVal) -> {
				// Sizes are stored only while not maximized, so the restored size survives
				// maximizing and is used at the next start.
				if (!stage.isMaximized())
					GeneralPreferencesManager.setAppWidth(newVal.doubleValue());
			});
			stage.heightProperty().addListener((obs, oldVal, newVal) -> {
				if (!stage.isMaximized())
					GeneralPreferencesManager.setAppHeight(newVal.doubleValue());
			});
			// The maximized flag is saved on every change, so the next start reopens in the same
			// state.
			stage.maximizedProperty().addListener((obs, oldVal, newVal) -> {
				GeneralPreferencesManager.setAppMaximized(newVal);
			});
		}
	}
	
}
