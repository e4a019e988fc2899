package com.pelviza.xstudio.app.utils;

import javafx.geometry.Point2D;
import javafx.scene.robot.Robot;

/**
 * Reads the position of the mouse on the screen. It must be used on the JavaFX application
 * thread.
 */
public class MouseRobot {

	/**
	 * Returns the position of the mouse pointer in screen coordinates.
	 * 
	 * @return The position of the mouse.
	 */
	public static Point2D getMousePosition() {
		return new Robot().getMousePosition();
	}
}
