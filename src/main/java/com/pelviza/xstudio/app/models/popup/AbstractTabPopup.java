package com.pelviza.xstudio.app.models.popup;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.sun.javafx.tk.Toolkit;

import java.io.IOException;

import org.osgi.service.event.EventHandler;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Base for popups shown through an IPopupController. The shared layout is loaded into parentPane,
 * and getGraphic returns that node for both showing and closing.
 */
public abstract class AbstractTabPopup {
	// Constants.
	private static final String FXML_ABSTRACT_POPUP_LAYOUT = "/com/pelviza/xstudio/app/view/popup/AbstractPopupLayout.fxml";

	// Variables.
	protected final TabPopupType popupType;
	protected IPopupController popupController;

	protected GridPane parentPane;

	/**
	 * Key for the JavaFX nested event loop entered by showAndWait. The same object must be passed
	 * to exit that loop, whether a result arrives or CLOSE_APP fires.
	 */
	protected Object waitLock = new Object();

	protected boolean isShown;

	private EventHandler closeAppHandler;

	private volatile boolean waiting;

	protected ObjectProperty<TabPopupButtonType> resultProperty = new SimpleObjectProperty<>();

	/**
	 * Constructor.
	 *
	 * @param type Popup type (see {@link TabPopupType}).
	 * @param popupController The popup controller.
	 */
	public AbstractTabPopup(TabPopupType type, IPopupController popupController) {
		this.popupType = type;
		this.popupController = popupController;

		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ABSTRACT_POPUP_LAYOUT));
		loader.setResources(XStudioAddon.getBundle());

		try {
			parentPane = loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// If the layout fails to load, parentPane stays null and neither the CLOSE_APP nor the
			// Escape handler is registered.
			return;
		}

		// Handler for CLOSE_APP to leave the nested event loop of the popup. showAndWait subscribes
		// it only while it waits.
		closeAppHandler = event -> Platform.runLater(() -> {
			// Runs on the FX thread through runLater. The exit value is null, and any exception is
			// ignored.
			try { Toolkit.getToolkit().exitNestedEventLoop(waitLock, null); } catch (Exception e) { }
		});

		// change the popup behavior to close it on escape key event
		parentPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// Escape closes the popup only while the close button is enabled.
			if (event.getCode() == KeyCode.ESCAPE) {
				if(isCloseEnabled()){
					close();
				}
			}
		});
	}

	/**
	 * Returns the popup type.
	 *
	 * @return Popup type (see {@link TabPopupType}).
	 */
	public TabPopupType getPopupType() {
		return popupType;
	}

	/**
	 * Returns the popup result property.
	 *
	 * @return The popup result property.
	 */
	public ObjectProperty<TabPopupButtonType> resultProperty() {
		return resultProperty;
	}

	/**
	 * Returns the popup graphic node.
	 *
	 * @return The popup graphic node.
	 */
	public Node getGraphic() {
		return parentPane;
	}

	/**
	 * Set/unset the close button visibility and its handlers.
	 *
	 * @param closeEnabled {@code true} to activate the close button, {@code false} otherwise.
	 */
	public abstract void setCloseEnabled(boolean closeEnabled);
	
	/**
	 * Verifies if the close button is enabled or not.
	 * 
	 * @return True if the close button is enabled, False otherwise
	 */
	public abstract boolean isCloseEnabled();

	/**
	 * Shows the popup.
	 */
	public void show() {
		if (popupController != null) {
			popupController.showPopup(getGraphic());
			// isShown changes only when a controller is present. With a null controller, show and
			// close do nothing.
			isShown = true;
		}
	}

	/**
	 * Shows the popup and waits until the user closes or accepts it.
	 * <p>It does not block the current thread, it just locks the nested event loop.</p>
	 *
	 * @return The result of the dialog.
	 */
	public TabPopupButtonType showAndWait() {
		IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		if (closeAppHandler != null)
			eventBroker.subscribe("CLOSE_APP", closeAppHandler);
		show();

		// A background thread polls resultProperty every 100 ms. Once it is non-null, the thread
		// passes the value to the FX thread to end the nested loop.
		waiting = true;
		Thread poller = new Thread(() -> {
			while (waiting) {
				// A result already present from an earlier run ends the wait immediately.
				if (resultProperty.get() != null) {
					TabPopupButtonType type = resultProperty.get();
					Platform.runLater(() -> Toolkit.getToolkit().exitNestedEventLoop(waitLock, type));
					return;
				}
				try {Thread.sleep(100);} catch (InterruptedException e) {}
			}
		});
		poller.setDaemon(true);
		poller.start();

		// Returns the value given to exitNestedEventLoop: the button type, or null if CLOSE_APP
		// ended the loop.
		TabPopupButtonType result = (TabPopupButtonType)Toolkit.getToolkit().enterNestedEventLoop(waitLock);
		waiting = false;
		if (closeAppHandler != null)
			eventBroker.unsubscribe(closeAppHandler);
		return result;
	}

	/**
	 * Closes the popup.
	 */
	public void close() {
		if (popupController != null) {
			popupController.closePopup(getGraphic());
			isShown = false;
		}
	}

	/**
	 * Returns whether the popup is being shown or not.
	 *
	 * @return {@code true} if the popup is being shown, {@code false} otherwise.
	 */
	public boolean isShown() {
		return isShown;
	}
}
