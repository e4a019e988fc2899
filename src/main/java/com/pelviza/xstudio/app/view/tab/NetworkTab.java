package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;

/**
 * This class represents the view that is shown in an {@code XStudioTab} linked
 * with a specific XBee network.
 */
@SuppressWarnings("rawtypes")
public class NetworkTab extends AbstractTabContent {

	private AppCapability navPage;

	/**
	 * Class constructor. Instantiates a new network tab instance with the given data.
	 *
	 * @param controller The {@code TabController} associated with this tab content.
	 * @param navPage The capability to navigate to.
	 */
	public NetworkTab(TabController controller, AppCapability navPage) {
		super(controller);
		this.navPage = navPage;
		// navPage must be set before initialize() reads it.
		initialize();
	}

	/**
	 * Initializes network tab.
	 */
	private void initialize() {
		// Populate tree view.
		tabController.populateTreeView(TabType.getDeviceCategories(tabController.getParentTab().getTabType()), navPage, tabController.getParentTab().getLocalDevice());
	}
}
