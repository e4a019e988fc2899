package com.pelviza.efx.installfirmware;

import java.util.ServiceLoader;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 *<p>
 * Starts, in the background, the firmware install check and after it the forced updates check of
 * the application (the {@link AbstractForceUpdatesManager} and {@link AbstractInstallFirmwareManager}
 * it declares as services in {@code META-INF/services}), and puts the managers in the context.
 *</p>
 */
public class InstallFirmwareActivator {

	/**
	 * Starts the checks and puts the managers in the given context.
	 * 
	 * @param context The context.
	 */
	public static void init(IEclipseContext context) {
		AbstractForceUpdatesManager forceUpdates = null;
		for (AbstractForceUpdatesManager manager : ServiceLoader.load(AbstractForceUpdatesManager.class)) {
			context.set(AbstractForceUpdatesManager.class, manager);
			forceUpdates = manager;
			break;
		}
		for (AbstractInstallFirmwareManager manager : ServiceLoader.load(AbstractInstallFirmwareManager.class)) {
			context.set(AbstractInstallFirmwareManager.class, manager);
			manager.start(true);
			// The forced updates follow the install, whose reload of the firmware folder would undo
			// the templates they remove.
			AbstractForceUpdatesManager next = forceUpdates;
			if (next != null)
				manager.getService().runningProperty().addListener((property, wasRunning, running) -> {
					if (!running)
						next.start(true);
				});
			return;
		}
		if (forceUpdates != null)
			forceUpdates.start(true);
	}
}
