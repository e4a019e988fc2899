package com.pelviza.xstudio.app.models;

import java.util.List;

import org.controlsfx.control.action.Action;

import javafx.scene.image.Image;

/**
 * The data of a notification shown in the notification pane of the main window.
 */
public class NotificationData {

	private final String text;
	private final Image image;
	private final boolean autoHidden;
	private final boolean closeVisible;
	private final List<Action> actions;

	/**
	 * @param text The text of the notification.
	 * @param image The image of the notification, {@code null} for none.
	 * @param autoHidden Whether the notification hides itself after a while.
	 * @param closeVisible Whether the close button is shown.
	 * @param actions The actions offered, {@code null} for none.
	 */
	public NotificationData(String text, Image image, boolean autoHidden, boolean closeVisible, List<Action> actions) {
		this.text = text;
		this.image = image;
		this.autoHidden = autoHidden;
		this.closeVisible = closeVisible;
		this.actions = actions;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}

	public boolean isAutoHidden() {
		return autoHidden;
	}

	public boolean isCloseVisible() {
		return closeVisible;
	}

	public List<Action> getActions() {
		return actions;
	}
}
