package com.pelviza.xstudio.app;

import javafx.application.Application;

/**
 * The main class: starts the JavaFX application from the class path.
 */
public class XStudioLauncher {

	public static void main(String[] args) {
		Application.launch(XStudioApplication.class, args);
	}
}
