package com.pelviza.efx.update;

import java.util.ServiceLoader;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 *<p>
 * Makes the update manager of the application (the {@link AbstractUpdateManager} it declares as
 * a service, {@code META-INF/services/com.pelviza.efx.update.AbstractUpdateManager}) available
 * in the context.
 *</p>
 */
public class UpdateActivator {

	/**
	 * Puts the update manager of the application in the given context.
	 * 
	 * @param context The context.
	 */
	public static void init(IEclipseContext context) {
		for (AbstractUpdateManager manager : ServiceLoader.load(AbstractUpdateManager.class)) {
			manager.context = context;
			context.set(AbstractUpdateManager.class, manager);
			return;
		}
	}
}
