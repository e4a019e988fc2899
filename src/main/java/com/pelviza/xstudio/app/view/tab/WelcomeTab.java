package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.TabType;

/**
 * This class represents the welcome view that is shown in the main tab pane.
 */
@SuppressWarnings("rawtypes")
public class WelcomeTab extends AbstractTabContent {

	/**
	 * Class constructor. Instantiates a new welcome tab instance with the given data.
	 *
	 * @param controller The {@code TabController} associated with this tab content.
	 */
	public WelcomeTab(TabController controller) {
		super(controller);
		// The title is set once rather than bound, and the tree view gets a null page and device
		// because this tab has no device.
		initialize();
	}

	/**
	 * Initializes welcome tab.
	 */
	private void initialize() {
		// Set parent tab title to a welcome message.
		tabController.getParentTab().titleProperty().set(XStudioAddon.getBundle().getString("device_category.welcome"));

		// Populate tree view.
		tabController.populateTreeView(TabType.getDeviceCategories(tabController.getParentTab().getTabType()), null, null);
	}

}
