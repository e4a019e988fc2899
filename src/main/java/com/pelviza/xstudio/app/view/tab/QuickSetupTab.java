package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.listeners.INavigationTabListener;
import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.view.quicksetup.QuickSetupController;

/**
 * This class represents the view that is shown in an {@code XStudioTab} linked
 * with the application Quick Setup.
 */
@SuppressWarnings("rawtypes")
public class QuickSetupTab extends AbstractTabContent {

	private QSMetaProfile metaProfile;

	/**
	 * Class constructor. Instantiates a new quick setup tab instance with the given data.
	 *
	 * @param controller The {@code TabController} associated with this tab content.
	 * @param metaProfile The meta profile to use in quick setup.
	 */
	public QuickSetupTab(TabController controller, QSMetaProfile metaProfile) {
		super(controller);
		this.metaProfile = metaProfile;
		initialize();
	}

	/**
	 * Initializes quick setup tab.
	 */
	private void initialize() {
		// Add navigation tab listener.
		tabController.addNavigationTabListener(AppCapability.QUICK_SETUP, new INavigationTabListener() {
			@Override
			public void navigationTabSelected() {
				// The cast requires the quick setup capability controller to be a
				// QuickSetupController that exists when the tab is selected.
				QuickSetupController controller = (QuickSetupController)tabController.getAppCapabilityController(AppCapability.QUICK_SETUP);
				// The profile is applied only while the controller has none. Selecting the tab
				// again keeps any profile already loaded.
				if (!controller.hasMetaProfile())
					controller.setMetaProfile(metaProfile);
			}
		});

		// Populate tree view.
		tabController.populateTreeView(AppCapability.QUICK_SETUP);
	}

}
