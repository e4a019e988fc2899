// Host stand-in: the launch context of the OSGi application (equinox IApplicationContext) and of the
// e(fx)clipse launcher (ApplicationContext). It holds the program arguments and whether the program
// has told the launcher that it runs.
package standin;

import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.Bundle;

public class ApplicationContextStandIn implements org.eclipse.equinox.app.IApplicationContext,
		org.eclipse.fx.core.app.ApplicationContext {

	private final Map<String, Object> arguments;
	private boolean running;

	public ApplicationContextStandIn(String[] args) {
		arguments = Map.of(APPLICATION_ARGS, args);
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public Map<String, Object> getArguments() {
		return arguments;
	}

	@Override
	public void applicationRunning() {
		running = true;
	}

	@Override
	public String getBrandingApplication() {
		return null;
	}

	@Override
	public String getBrandingName() {
		return null;
	}

	@Override
	public String getBrandingDescription() {
		return null;
	}

	@Override
	public String getBrandingId() {
		return null;
	}

	@Override
	public String getBrandingProperty(String key) {
		return null;
	}

	@Override
	public Bundle getBrandingBundle() {
		return null;
	}

	@Override
	public void setResult(Object result, IApplication application) {
	}
}
