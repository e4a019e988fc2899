package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.view.devices.NavigationNodeController;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A device marker placed on the map: the device, the controller of its navigation node and
 * whether its popover is showing.
 */
public class PositionableNode {

	private final DigiDevice device;
	private final NavigationNodeController navigationNodeController;
	private final BooleanProperty isShowingProperty = new SimpleBooleanProperty(false);

	public PositionableNode(DigiDevice device, NavigationNodeController navigationNodeController) {
		this.device = device;
		this.navigationNodeController = navigationNodeController;
	}

	public DigiDevice getDevice() {
		return device;
	}

	public NavigationNodeController getNavigationNodeController() {
		return navigationNodeController;
	}

	/**
	 * @return The navigation node shown by the marker.
	 */
	public NavigationNode getNavigationNode() {
		return navigationNodeController.getNavigationNode();
	}

	/**
	 * @return The property telling whether the popover of the marker is showing.
	 */
	public BooleanProperty isShowingProperty() {
		return isShowingProperty;
	}
}
