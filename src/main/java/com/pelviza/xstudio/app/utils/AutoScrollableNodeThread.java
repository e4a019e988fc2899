package com.pelviza.xstudio.app.utils;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;

/**
 * Thread that keeps scrolling a table up or down (for example, while a row is dragged near its
 * top or bottom edge) until it is told to stop.
 */
public class AutoScrollableNodeThread extends Thread {

	// Constants.
	private static final long SCROLL_PERIOD = 50;
	private static final double SCROLL_STEP = 0.02;

	// Variables.
	private final TableView<?> tableView;
	private volatile boolean scrolling = true;
	private volatile double step = SCROLL_STEP;

	/**
	 * @param tableView The table to scroll.
	 */
	public AutoScrollableNodeThread(TableView<?> tableView) {
		this.tableView = tableView;
		setDaemon(true);
	}

	/**
	 * Makes the thread scroll towards the top.
	 */
	public void scrollUp() {
		step = -SCROLL_STEP;
	}

	/**
	 * Makes the thread scroll towards the bottom.
	 */
	public void scrollDown() {
		step = SCROLL_STEP;
	}

	/**
	 * Stops scrolling and ends the thread.
	 */
	public void stopScrolling() {
		scrolling = false;
	}

	@Override
	public void run() {
		while (scrolling) {
			Platform.runLater(() -> {
				ScrollBar scrollBar = getVerticalScrollBar();
				if (scrollBar != null && scrolling)
					scrollBar.setValue(Math.max(scrollBar.getMin(),
							Math.min(scrollBar.getMax(), scrollBar.getValue() + step * (scrollBar.getMax() - scrollBar.getMin()))));
			});
			try {
				Thread.sleep(SCROLL_PERIOD);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private ScrollBar getVerticalScrollBar() {
		for (Node node : tableView.lookupAll(".scroll-bar"))
			if (node instanceof ScrollBar && ((ScrollBar) node).getOrientation() == Orientation.VERTICAL)
				return (ScrollBar) node;
		return null;
	}
}
