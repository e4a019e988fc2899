package com.pelviza.xstudio.app;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.DigiDevice;
import com.pelviza.xstudio.app.models.Gateway;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.models.metaprofile.QSMetaProfile;
import com.pelviza.xstudio.app.view.AbstractPageController;
import com.pelviza.xstudio.app.view.WorkspaceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Class to centralize the functionality of opening pages to avoid 
 * doubling code.
 *
 */
public class WorkspaceManager {
	
	/**
	 * All pages currently opened in the tab system, Devices, Tools etc 
	 */
	private List<AbstractPageController> pages = new ArrayList<>();
	
	/**
	 * Adds a page to the page list.
	 * 
	 * @param page
	 */
	public void addPage(AbstractPageController page) {
		// Locking on the list itself keeps the contains check and the add atomic, so the same page
		// is never stored twice.
		synchronized(pages) {	
			if(!pages.contains(page))
				pages.add(page);
		}
	}
	
	/**
	 * Removes a page from the page list.
	 * 
	 * @param page
	 */
	public void removePage(AbstractPageController page) {
		synchronized(pages) {
			if(pages.contains((page)))
				pages.remove(page);
		}
	}
	
	/**
	 * Returns all opened pages
	 * 
	 * @return
	 */
	public List<AbstractPageController> getPages() {
		// Returns the same list object that addPage and removePage change, not a copy; changes
		// made through it skip the lock.
		return pages;
	}
	
	/**
	 * Returns all the opened tabs for the specified device
	 * 
	 * @param device
	 * @return
	 */
	public List<WorkspaceController.AppTab> getOpenedTabsForDevice(DigiDevice device) {
		List<WorkspaceController.AppTab> deviceTabs = new ArrayList<WorkspaceController.AppTab>();
		// A null device yields an empty list, not null.
		if(device == null)
			return deviceTabs;
		synchronized(pages) {
			for (AbstractPageController pageController: pages) {
				// Several pages can share one parent tab; the contains check keeps each tab in the
				// result once.
				if(device.equals(pageController.getTabController().getParentTab().getLocalDevice()) 
						&& !deviceTabs.contains(pageController.getTabController().getParentTab()))
					deviceTabs.add(pageController.getTabController().getParentTab());
			}
		}
		
		return deviceTabs;
	}
	
	/**
	 * Returns the DEVICE tab whose device address matches ignoring case, or null if none does. The
	 * device must not be null.
	 */
	public WorkspaceController.AppTab getDeviceTab(DigiDevice device) {
		synchronized(pages) {
			for (AbstractPageController pageController: pages) {
				if(pageController.getTabController().getParentTab().getTabType() == TabType.DEVICE
						&& pageController.getTabController().getParentTab().getLocalDevice() != null
						&& pageController.getTabController().getParentTab().getLocalDevice().addressProperty().get().equalsIgnoreCase(device.addressProperty().get()))
					return pageController.getTabController().getParentTab();
			}
		}
		return null;
	}
	
	/**
	 * Sends an event to launch the Quick Setup Tab 
	 */
	public static void openQuickSetupTab(QSMetaProfile metaProfile) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("TAB_TYPE", TabType.QUICK_SETUP);
		data.put("NAV_PAGE", AppCapability.QUICK_SETUP);
		data.put("META_PROFILE", metaProfile);
		sendEvents(data);
	}

	/**
	 * Sends an event to launch the Device page from the device list
	 * 
	 * @param device
	 * @param navPage
	 */
	public static void openDeviceTab(DigiDevice device, AppCapability navPage) {
		openDeviceTab(device, navPage, false);
	}
	
	public static void openDeviceTab(DigiDevice device, AppCapability navPage, boolean openConnection) {
		// Gateways are initialized before the initialized flag is read, since that flag decides
		// whether to open now or wait.
		if (device instanceof Gateway)
			((Gateway) device).init(null);
		
		if (!device.initializedProperty().get()) {
			// Wait for the device initialization to finish before opening the tab.
			ChangeListener<Boolean> initListener = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// The listener watches initializingProperty, so only a change to false
					// (initialization ended) is handled.
					if (newValue == null || newValue)
						return;

					// If initialization ended without success, the listener stays registered and
					// checks again the next time it ends.
					if (device.initializedProperty().get()) {
						// Removed before opening so a later initialization cannot open a second
						// tab.
						device.initializingProperty().removeListener(this);

						// The device may have left the local device list while it was
						// initializing; then no tab is opened.
						if (!XStudioAddon.getLocalDevices().contains(device))
							return;

						openTab(device, navPage, openConnection);
					}
				}
			};
			device.initializingProperty().addListener(initListener);
		} else
			openTab(device, navPage, openConnection);
	}

	private static void openTab(DigiDevice device, AppCapability navPage, boolean openConnection) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("DEVICE", device);
		data.put("TAB_TYPE", TabType.DEVICE);
		data.put("NAV_PAGE", navPage);
		// The key is only present when true, never mapped to false.
		if (openConnection) 
			data.put("OPEN_CONNECTION", true);
		sendEvents(data);
	}
	
	/**
	 * Sends an event to open a tool
	 * 
	 * @param localDevice
	 * @param navPage
	 */
	public static void openToolTab(DigiDevice localDevice, AppCapability navPage) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("DEVICE", localDevice);
		data.put("TAB_TYPE", TabType.TOOL);
		data.put("NAV_PAGE", navPage);
		sendEvents(data);
	}
	
	/**
	 * Sends an event to open the Profile Editor tool
	 * 
	 * @param profileFile
	 */
	public static void openProfileEditorTab(File profileFile) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("TAB_TYPE", TabType.TOOL);
		data.put("NAV_PAGE", AppCapability.PROFILE_EDITOR);
		data.put("XBEE_PROFILE", profileFile);
		sendEvents(data);
	}
	
	/**
	 * Sends an event to open the welcome page
	 */
	public static void openWelcomeTab() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("TAB_TYPE", TabType.WELCOME);
		sendEvents(data);
	}
	
	/**
	 * Sends the events to the event broker to open the tab and 
	 * reset the Wizard to the child display
	 * 
	 * @param data
	 */
	private static void sendEvents(HashMap<String, Object> data) {
		// send delivers synchronously, so the tab is added before the wizard is reset to its root.
		IEventBroker eventBroker = XStudioAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.send("ADD_TAB", data);
		eventBroker.send("WIZARD_ROOT", null);
	}

}
