package com.pelviza.xstudio.app.utils;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.NetworkNode;
import com.pelviza.xstudio.app.view.WorkspaceController;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Handlers shared by the views of the application.
 */
public class XCTUtils {

	/**
	 * Returns the handler that opens the firmware update page of the given network node, asking
	 * in the tab of its local device.
	 * 
	 * @param node The network node.
	 * 
	 * @return The mouse event handler.
	 */
	public static EventHandler<MouseEvent> getXCTMouseEventHandler(NetworkNode node) {
		return event -> {
			WorkspaceController.AppTab tab = XStudioAddon.getWorkspaceManager().getDeviceTab(node.getLocalDevice());
			NetworkUtils.openDevicePage(node, AppCapability.FIRMWARE_UPDATE,
					tab != null && tab.getTabContent() != null ? tab.getTabContent().getTabController() : null);
		};
	}
}
