package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.tab.TabController;

/**
 * This object contains the content to display inside a tab.
 */
public class AbstractTabContent {
	// Variables.

	protected final TabController tabController;
	private AbstractPageController selectedController;

	// Constructors.

	public AbstractTabContent(TabController tabController) {
		this.tabController = tabController;
	}

	// Methods.

	public TabController getTabController() {
		return tabController;
	}

	/**
	 * Will set the given appCapability as the tab center content page.
	 */
	public void navigateTo(AppCapability capability) {
		if (tabController == null)
			return;

		tabController.navigateTo(capability);
	}

	/**
	 * Checks if all the controllers linked to this tab may close and in case are still waiting, closes them.
	 */
	public boolean canClose() {
		// A controller that cannot close yet is asked to close. The first refusal stops the loop
		// and keeps the tab open, even if earlier controllers have already closed.
		for (AbstractPageController controller : tabController.getControllersMap().values()) {
			if (!controller.canClose())
				if (!controller.close())
					return false;
		}
		return true;
	}

	/**
	 * Handles the selected tab page action.
	 */
	public void pageSelected(AppCapability selectedCapability) {
		// Capabilities with no controller in this tab are ignored.
		AbstractPageController selectedController = tabController.getControllersMap().get(selectedCapability);
		if (selectedController == null)
			return;

		// Same tab, do nothing.
		if (this.selectedController == selectedController)
			return;

		// Notify current displayed tab(if any) that it is disappearing.
		if (this.selectedController != null)
			this.selectedController.onDisappearing();

		// Notify tab that it has appeared.
		selectedController.onAppearing();
		// Remembered so that selecting the same page again does nothing.
		this.selectedController = selectedController;
	}

	/**
	 * Changes the state of the current selected controller associated to this tab.
	 */
	public void setTabShowing(boolean showing) {
		setTabShowing(showing, null);
	}

	/**
	 * Changes the state of the current selected controller associated to this tab.
	 * <p>
	 * If no controller is selected yet, the controller of the given capability is selected first.
	 * </p>
	 */
	public void setTabShowing(boolean showing, AppCapability capability) {
		if (selectedController == null) {
			if (capability == null)
				return;
			// With no current selection, the given capability's controller becomes the selection.
			selectedController = tabController.getControllersMap().get(capability);
		}

		// Stays null when the capability has no controller here. Below, only real state changes
		// are forwarded, so repeating the same flag does not notify the controller again.
		if (selectedController == null)
			return;

		// Update the controller state.
		if (showing && !selectedController.isShowing())
			selectedController.onAppearing();
		else if (!showing && selectedController.isShowing()) {
			selectedController.onDisappearing();
		}
	}

}
