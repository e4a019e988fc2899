/*
 * Background task handler that syncs the XBee products through the resources manager. The dialog
 * title, dialog message, task text and error pattern are read from the add-on bundle.
 */
package com.pelviza.xstudio.app.handler;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import javafx.concurrent.Task;

public class UpdateXBeeProductsHandler extends AbstractBackgroundTaskHandler {
	public UpdateXBeeProductsHandler() {
		super(XStudioAddon.getBundle().getString("xbeeproducts.update.dialog_title"),
				XStudioAddon.getBundle().getString("xbeeproducts.update.dialog_message"),
				XStudioAddon.getBundle().getString("xbeeproducts.update.sync_products"),
				XStudioAddon.getBundle().getString("xbeeproducts.update.error"),
				new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						XStudioAddon.getResourcesManager().getXBeeProductsManager().syncXBeeProducts();
						return null;
					}
				});
	}
}
