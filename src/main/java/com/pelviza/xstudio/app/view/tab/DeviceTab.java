package com.pelviza.xstudio.app.view.tab;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AbstractTabContent;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.device.console.ConsoleControlController;

import javafx.beans.binding.Bindings;

/**
 * Tab content for an opened device.
 */
public class DeviceTab extends AbstractTabContent {

	// Variables.
	private AppCapability navPage;
	private boolean openConnection = false;

	/**
	 * Constructor.
	 * 
	 * @param tabController The tab controller.
	 * @param navPage The target navigation page to display.
	 * @param openConnection {@code true} if we want to force the connection with the device, {@code false} otherwise.
	 */
	public DeviceTab(TabController tabController, AppCapability navPage, boolean openConnection) {
		super(tabController);
		this.navPage = navPage;
		this.openConnection = openConnection;
		tabController.setOpenXBeeConnection(openConnection);
		// The fields are assigned before this call because initialize() reads navPage.
		initialize();
	}

	private void initialize() {
		tabController.populateTreeView(TabType.getDeviceCategories(tabController.getParentTab().getTabType()), navPage,
				tabController.getParentTab().getLocalDevice());

		// The title is recomputed whenever the device name changes. A null name gives only the
		// bundle label, with no " - " separator.
		tabController.getParentTab().titleProperty().bind(Bindings.createStringBinding(() -> {
			String devName = tabController.getParentTab().getLocalDevice().nameProperty().get();
			return XStudioAddon.getBundle().getString("general.device") + (devName != null ? " - " + devName : "");
		}, tabController.getParentTab().getLocalDevice().nameProperty() ));
		tabController.getParentTab().subtitleProperty().bind(tabController.getParentTab().getLocalDevice().addressProperty());
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xstudio.app.models.AbstractTabContent#navigateTo(com.pelviza.xstudio.app.models.AppCapability)
	 */
	@Override
	public void navigateTo(AppCapability capability) {
		tabController.navigateTo(capability);

		// If we must open a connection to the device and the device tab is the CONSOLE page,
		// then connect to the device.
		AbstractPageController appCapabilityController = tabController.getAppCapabilityController(capability);
		// The device connects only for the CONSOLE page, only when that page has a controller, and
		// only if openConnection was requested. The cast assumes the CONSOLE page's controller is
		// a ConsoleControlController.
		if (capability == AppCapability.CONSOLE && appCapabilityController != null && openConnection)
			((ConsoleControlController)appCapabilityController).connect();
	}
}
