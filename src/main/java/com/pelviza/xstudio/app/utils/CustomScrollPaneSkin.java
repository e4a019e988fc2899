package com.pelviza.xstudio.app.utils;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.input.ScrollEvent;

/**
 * Scroll pane skin whose mouse wheel moves the content by the same number of pixels whatever
 * the size of the content (the default skin moves it by a share of the content height).
 */
public class CustomScrollPaneSkin extends ScrollPaneSkin {

	// Constants.
	private static final double PIXELS_PER_WHEEL_STEP = 40;

	public CustomScrollPaneSkin(ScrollPane scrollPane) {
		super(scrollPane);
		scrollPane.addEventFilter(ScrollEvent.SCROLL, event -> {
			double contentHeight = scrollPane.getContent() == null ? 0 : scrollPane.getContent().getBoundsInLocal().getHeight();
			double hiddenHeight = contentHeight - scrollPane.getViewportBounds().getHeight();
			if (hiddenHeight <= 0 || event.getDeltaY() == 0)
				return;
			double steps = event.getDeltaY() / Math.max(1, Math.abs(event.getDeltaY()));
			double delta = steps * PIXELS_PER_WHEEL_STEP / hiddenHeight * (scrollPane.getVmax() - scrollPane.getVmin());
			scrollPane.setVvalue(Math.max(scrollPane.getVmin(), Math.min(scrollPane.getVmax(), scrollPane.getVvalue() - delta)));
			event.consume();
		});
	}
}
