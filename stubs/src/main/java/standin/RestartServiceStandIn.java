// Host stand-in: the e(fx)clipse RestartService. A restart ends the JavaFX application (the launcher then ends
// the process) and, as the process ends, starts the same command again (same Java, arguments and working
// directory, from the Java runtime's own record of them) with the same standard streams.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.fx.ui.services.restart.RestartService;

import javafx.application.Platform;

public class RestartServiceStandIn implements RestartService {

	@Override
	public boolean restart(boolean restoreModel) {
		// The Java options, class path, main class and program arguments of this process (the
		// operating system may not give back a long command line).
		String mainCommand = System.getProperty("sun.java.command");
		if (mainCommand == null)
			return false;
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-classpath");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(mainCommand.split(" ")));
		ProcessBuilder builder = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
				.inheritIO();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				builder.start();
			} catch (IOException e) {
				System.err.println("The program could not be started again: " + e);
			}
		}));
		Platform.exit();
		return true;
	}
}
