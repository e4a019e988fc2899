/*
 * Reveals a file in the platform's file manager. A home-directory prefix is replaced with the
 * execution path, then an OS-specific command is built and started as a separate process. Launch
 * failures are only logged.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.io.IOException;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class ShowFileExplorerHandler {
	
	public final static String COMMAND = "com.pelviza.xstudio.app.commands.showFileExplorer";
	public final static String COMMAND_PARAMETER_FILE_PATH = "com.pelviza.xstudio.app.commandParameters.filePath";
	
	// Windows command.
	private static final String CMD_WINDOWS = "explorer /select, %s";
	// Linux command.
	private static final String CMD_LINUX = "xdg-open %s";
	// MacOS command.
	private static final String CMD_MACOS = "open -R %s";
	
	private static final String XSTUDIO_HOME_DIR = "~/";

	@Execute
	public void execute(MWindow window,
			@Named(COMMAND_PARAMETER_FILE_PATH) String filePath) {
		
		if (filePath.startsWith(XSTUDIO_HOME_DIR)) {
			filePath = filePath.replace(XSTUDIO_HOME_DIR, XStudioAddon.getExecutionPath());
		}
		
		try {
			String[] cmd = null;
			
			if (XStudioAddon.isWindows()) {
				// On Windows the slashes become backslashes, and "explorer /select," opens the
				// folder with the file selected.
				cmd = buildCommand(CMD_WINDOWS, filePath.replace("/", "\\"));
			} else if (XStudioAddon.isMacos()) {
				cmd = buildCommand(CMD_MACOS, filePath);
			} else { // Linux family.
				cmd = buildCommand(CMD_LINUX, filePath);
			}
			
			Runtime.getRuntime().exec(cmd);
			
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e);
		}
	}
	
	/**
	 * Splits the format on spaces and puts the whole path in place of the %s token, so a path
	 * containing spaces stays one argument: "open -R %s" gives [open, -R, path].
	 */
	private static String[] buildCommand(String format, String path) {
		String[] parts = format.split(" ");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("%s"))
				parts[i] = path;
		}
		return parts;
	}
}
