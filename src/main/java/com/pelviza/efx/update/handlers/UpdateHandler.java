package com.pelviza.efx.update.handlers;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.efx.update.UpdateActivator;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 *<p>
 * Handler of the update command: starts the update check of the application.
 *</p>
 */
public class UpdateHandler {

	@Execute
	public void execute(IEclipseContext context) {
		if (context.get(AbstractUpdateManager.class) == null)
			UpdateActivator.init(context);
		AbstractUpdateManager manager = context.get(AbstractUpdateManager.class);
		if (manager != null)
			manager.start(false);
	}
}
