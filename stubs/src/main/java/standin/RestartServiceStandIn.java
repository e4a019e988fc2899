// Host stand-in: the e(fx)clipse RestartService. This program has no launcher to start it again, so
// a restart is refused and the caller keeps running.
package standin;

import org.eclipse.fx.ui.services.restart.RestartService;

public class RestartServiceStandIn implements RestartService {

	@Override
	public boolean restart(boolean restoreModel) {
		return false;
	}
}
