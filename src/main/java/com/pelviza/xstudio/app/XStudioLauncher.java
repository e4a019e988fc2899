package com.pelviza.xstudio.app;

import javafx.application.Application;

/**
 * The main class: starts the JavaFX application from the class path and, as the host's launcher
 * does when the workbench has closed, ends the program with its background tasks.
 */
public class XStudioLauncher {

	public static void main(String[] args) {
		Application.launch(XStudioApplication.class, args);
		System.exit(0);
	}
}
