/*
 * Describes each quick action as an enum constant that bundles its capability, icon path,
 * localized name, title and description, FXML layout path, apply-button text and default
 * visibility. Every text argument is read from XStudioAddon.getBundle() while the enum is being
 * initialized. So the bundle must be reachable the first time the class is used, and any missing
 * key makes ResourceBundle.getString throw, which fails initialization of the whole enum. Once all
 * constants exist, a static block indexes them by capability, and get uses that index to map an
 * AppCapability back to its constant. The fields have no setters, so the texts keep the locale
 * that was active at initialization.
 */
package com.pelviza.xstudio.app.models;

import com.pelviza.xstudio.app.addon.XStudioAddon;

import java.util.HashMap;

/**
 * This enum represents all possible quick actions.
 * 
 */
public enum QuickAction {

	// ID | Image | Name | Title | Description | FXML Layout | Apply text | Default visible
    DEVICE_NAME(AppCapability.QA_DEVICE_NAME,
                "resources/graphics/etool128/device_name_dark.png",
                XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_name.name"),
                XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_name.title"),
                XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_name.description"),
                "/com/pelviza/xstudio/app/view/device/quickactions/QADeviceNameLayout.fxml",
                XStudioAddon.getBundle().getString("custom.apply"),
                true),
    /**
     * Like several other constants, MODE takes its button text from the shared custom.apply key,
     * so editing that single key relabels the apply button of every constant that uses it.
     */
    MODE(AppCapability.QA_MODE,
         "resources/graphics/etool128/development_dark.png",
         XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.mode.name"),
         XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.mode.title"),
         XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.mode.description"),
         "/com/pelviza/xstudio/app/view/device/quickactions/QAModeLayout.fxml",
         XStudioAddon.getBundle().getString("custom.apply"),
         true),
    /**
     * RESET passes general.reset instead of custom.apply, so its button names the action it
     * performs rather than a generic apply.
     */
    RESET(AppCapability.QA_RESET,
          "resources/graphics/etool128/reset_dark.png",
          XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.reset.name"),
          XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.reset.title"),
          XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.reset.description"),
          "/com/pelviza/xstudio/app/view/device/quickactions/QAResetLayout.fxml",
          XStudioAddon.getBundle().getString("general.reset"),
          true),
    /**
     * PORT_CONFIGURATION reads its texts from keys under the shorter "port" prefix rather than a
     * prefix matching the constant name, so search the bundle for "quick_actions.port." when
     * editing them.
     */
    PORT_CONFIGURATION(AppCapability.QA_PORT_CONFIGURATION,
            		   "resources/graphics/etool128/serial_interface_dark.png",
            		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.port.name"),
            		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.port.title"),
            		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.port.description"),
            		   "/com/pelviza/xstudio/app/view/device/quickactions/QAPortConfigurationLayout.fxml",
            		   XStudioAddon.getBundle().getString("custom.apply"),
            		   true),
    /**
     * FACTORY_DEFAULT and RESTORE_CERTIFICATES both use the general.restore key for their button,
     * so changing that text changes both buttons at once.
     */
    FACTORY_DEFAULT(AppCapability.QA_FACTORY_DEFAULT,
                    "resources/graphics/etool128/factory_dark.png",
                    XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.defaults.name"),
                    XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.defaults.title"),
                    XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.defaults.description"),
                    "/com/pelviza/xstudio/app/view/device/quickactions/QAFactoyDefaultLayout.fxml",
                    XStudioAddon.getBundle().getString("general.restore"),
                    true),
    /**
     * DEVICE_SNAPSHOT labels its button with general.generate, because this action produces
     * something instead of applying a setting.
     */
    DEVICE_SNAPSHOT(AppCapability.QA_DEVICE_SNAPSHOT,
                    "resources/graphics/etool128/snapshot_dark.png",
            		XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_snapshot.name"),
            		XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_snapshot.title"),
            		XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.device_snapshot.description"),
                    "/com/pelviza/xstudio/app/view/device/quickactions/QADeviceSnapshotLayout.fxml",
                    XStudioAddon.getBundle().getString("general.generate"),
                    true),
    /**
     * The capability here is QA_BLUETOOTH, while the constant and its bundle keys are named BLE.
     * So get(AppCapability.QA_BLUETOOTH) is the call that returns BLE_CONFIGURATION, and renaming
     * either side must keep this pairing.
     */
    BLE_CONFIGURATION(AppCapability.QA_BLUETOOTH,
            		  "resources/graphics/etool128/bluetooth_dark.png",
            		  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.ble.name"),
            		  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.ble.title"),
            		  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.ble.description"),
            		  "/com/pelviza/xstudio/app/view/device/quickactions/QABluetoothLayout.fxml",
            		  XStudioAddon.getBundle().getString("custom.apply"),
            		  true),
    POWER_MANAGEMENT(AppCapability.QA_POWER_MANAGEMENT,
            		 "resources/graphics/etool128/power_dark.png",
            		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.power_management.name"),
            		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.power_management.title"),
            		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.power_management.description"),
            		 "/com/pelviza/xstudio/app/view/device/quickactions/QAPowerManagementLayout.fxml",
            		 XStudioAddon.getBundle().getString("custom.apply"),
            		 true),
    /**
     * DRM_REGISTRATION and DRM_CONNECTION take separate capabilities, so each is indexed and found
     * on its own. Registration uses the general.register button text, while connection uses
     * custom.apply.
     */
    DRM_REGISTRATION(AppCapability.QA_DRM_REGISTRATION,
    				   "resources/graphics/etool128/remote_manager_dark.png",
    				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_registration.name"),
    				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_registration.title"),
    				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_registration.description"),
    				   "/com/pelviza/xstudio/app/view/device/quickactions/QADrmRegistrationLayout.fxml",
    				   XStudioAddon.getBundle().getString("general.register"),
    				   true),
    DRM_CONNECTION(AppCapability.QA_DRM_CONNECTION,
			   	   	 "resources/graphics/etool128/remote_manager_connection_dark.png",
			   	   	 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_connection.name"),
			   	   	 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_connection.title"),
			   	   	 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.drm_connection.description"),
			   	   	 "/com/pelviza/xstudio/app/view/device/quickactions/QADrmConnectionLayout.fxml",
			   	   	 XStudioAddon.getBundle().getString("custom.apply"),
			   	   	 true),
	/**
	 * AIRPLANE_MODE labels its button with general.turn_on.
	 */
	AIRPLANE_MODE(AppCapability.QA_AIRPLANE_MODE,
    			  "resources/graphics/etool128/airplane_dark.png",
    			  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.airplane.name"),
    			  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.airplane.title"),
    			  XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.airplane.description"),
    			  "/com/pelviza/xstudio/app/view/device/quickactions/QAAirplaneModeLayout.fxml",
    			  XStudioAddon.getBundle().getString("general.turn_on"),
    			  true),
    USB_DIRECT(AppCapability.QA_USB_DIRECT,
			   "resources/graphics/etool128/usb_dark.png",
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.usb_direct.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.usb_direct.title"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.usb_direct.description"),
			   "/com/pelviza/xstudio/app/view/device/quickactions/QAUsbDirectLayout.fxml",
			   XStudioAddon.getBundle().getString("qa.diagnostics.enable"),
			   true),
	/**
	 * CLEAN_SHUTDOWN uses the general.shutdown key for its button text.
	 */
	CLEAN_SHUTDOWN(AppCapability.QA_CLEAN_SHUTDOWN,
				   "resources/graphics/etool128/clean_shutdown_dark.png",
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.clean_shutdown.name"),
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.clean_shutdown.title"),
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.clean_shutdown.description"),
				   "/com/pelviza/xstudio/app/view/device/quickactions/QACleanShutdownLayout.fxml",
				   XStudioAddon.getBundle().getString("general.shutdown"),
				   true),
    DIAGNOSTIC_LOGGING(AppCapability.QA_DIAGNOSTIC_LOGGING,
		   	  		   "resources/graphics/etool128/diagnostics_dark.png",
		   	  		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.diagnostics.name"),
		   	  		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.diagnostics.title"),
		   	  		   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.diagnostics.description"),
		   	  		   "/com/pelviza/xstudio/app/view/device/quickactions/QADiagnosticsConfigLayout.fxml",
		   	  		   XStudioAddon.getBundle().getString("qa.diagnostics.enable"),
		   	  		   true),
    /**
     * ROLE follows the common pattern: its name, title and description keys all share the "role"
     * prefix, and the button uses custom.apply.
     */
    ROLE(AppCapability.QA_ROLE,
		 "resources/graphics/etool128/role_dark.png",
		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.role.name"),
		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.role.title"),
		 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.role.description"),
		 "/com/pelviza/xstudio/app/view/device/quickactions/QARoleLayout.fxml",
		 XStudioAddon.getBundle().getString("custom.apply"),
		 true),
	NETWORK(AppCapability.QA_NETWORK,
			 "resources/graphics/etool128/network_dark.png",
			 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.network.name"),
			 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.network.title"),
			 XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.network.description"),
			 "/com/pelviza/xstudio/app/view/device/quickactions/QANetworkLayout.fxml",
			 XStudioAddon.getBundle().getString("custom.apply"),
			 true),
	/**
	 * SECURE_SESSION reads its three texts from keys under the secure_session prefix, and its icon
	 * path follows the same _dark.png naming as most entries.
	 */
	SECURE_SESSION(AppCapability.QA_SECURE_SESSION,
				   "resources/graphics/etool128/secure_session_dark.png",
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.secure_session.name"),
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.secure_session.title"),
				   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.secure_session.description"),
				   "/com/pelviza/xstudio/app/view/device/quickactions/QASecureSessionLayout.fxml",
				   XStudioAddon.getBundle().getString("custom.apply"),
				   true),
	/**
	 * The capability is named QA_LOAD_CERTS, shorter than the constant, so lookups must use that
	 * exact AppCapability name to reach LOAD_CERTIFICATES.
	 */
	LOAD_CERTIFICATES(AppCapability.QA_LOAD_CERTS,
			   "resources/graphics/etool128/load_certificates.png",
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.load_certificates.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.load_certificates.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.load_certificates.description"),
			   "/com/pelviza/xstudio/app/view/device/quickactions/QALoadCertificatesLayout.fxml",
			   XStudioAddon.getBundle().getString("general.load"),
			   true),
	/**
	 * RESTORE_CERTIFICATES uses the QA_RESTORE_CERTS capability as its key in the lookup table.
	 */
	RESTORE_CERTIFICATES(AppCapability.QA_RESTORE_CERTS,
			   "resources/graphics/etool128/restore_certificates.png",
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.restore_certificates.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.restore_certificates.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.restore_certificates.description"),
			   "/com/pelviza/xstudio/app/view/device/quickactions/QARestoreCertificatesLayout.fxml",
			   XStudioAddon.getBundle().getString("general.restore"),
			   true),
    /**
     * ESIM_ACTIVATION is the last constant, and its closing semicolon ends the constant list. A
     * new constant must be added before this point, with a comma after the previous entry.
     */
    ESIM_ACTIVATION(AppCapability.QA_ESIM_ACTIVATION,
			   "resources/graphics/etool128/sim.png",
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.esim_activation.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.esim_activation.name"),
			   XStudioAddon.getBundle().getString("wizard.configuration.quick_actions.esim_activation.description"),
			   "/com/pelviza/xstudio/app/view/device/quickactions/QAActivateSimLayout.fxml",
			   XStudioAddon.getBundle().getString("general.activate"),
			   true);



	/**
	 * Capability that identifies this action. It is also the key under which the lookup table
	 * stores the constant, so every constant needs a distinct value, or get can reach only the
	 * last one stored.
	 */
	private AppCapability id;
	/**
	 * Icon path kept exactly as given. Unlike fxmlLayout it has no leading slash, so how it
	 * resolves depends on the code that loads it.
	 */
	private String imagePath;
	/**
	 * Holds text already resolved from the bundle when the enum was initialized, not the bundle
	 * key itself. The same is true for title, description and applyText.
	 */
	private String name;
	private String title;
	private String description;
	/**
	 * Resource path of the FXML layout. Every constant's value starts with
	 * /com/pelviza/xstudio/app/view/device/quickactions/.
	 */
	private String fxmlLayout;
	private String applyText;
	/**
	 * Every constant passes true, so isDefaultVisible currently returns true for each of them.
	 */
	private boolean defaultVisible;

	/**
	 * Enumeration items constructor.
	 * 
	 * @param id - capability that represents the quick action.
	 * @param imagePath - path to the image.
	 * @param name - the name of the quick action.
	 * @param title - the complete title the wizard should have for the quick action.
	 * @param description - quick action description.
	 * @param fxmlLayout - FXML layout file that contains the structure of the quick action wizard.
	 * @param applyText - text used to apply the quick action.
	 * @param defaultVisible - whether the quick action should be visible or not by default.
	 */
	private QuickAction(AppCapability id, String imagePath, String name, String title, String description, String fxmlLayout, String applyText, boolean defaultVisible) {
		// Java evaluates all arguments before this body runs, so the bundle lookups have already
		// completed by the time the values are assigned. The values are stored without null or
		// existence checks, so a wrong layout or image path shows up only when some caller tries
		// to load it.
		this.id = id;
		this.imagePath = imagePath;
		this.name = name;
		this.title = title;
		this.description = description;
		this.fxmlLayout = fxmlLayout;
		this.applyText = applyText;
		this.defaultVisible = defaultVisible;
	}

	/**
	 * Returns the App Capability.
	 * 
	 * @return The App Capability.
	 */
	public AppCapability getID() {
		// Returns the same value that the static block used as the lookup key, so get(q.getID())
		// yields q for every constant as long as all capabilities stay distinct.
		return id;
	}

	/**
	 * Returns the image path.
	 * 
	 * @return The image path.
	 */
	public String getImagePath() {
		// Returns the stored string only. Nothing here checks that an image exists at that path.
		return imagePath;
	}

	/**
	 * Returns the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the title.
	 * 
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the description.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the layout.
	 * 
	 * @return The layout.
	 */
	public String getFXMLLayout() {
		// Returns the path string unchanged. Whether the layout resource exists is not verified
		// here.
		return fxmlLayout;
	}

	/**
	 * Returns the apply text.
	 * 
	 * @return The apply text.
	 */
	public String getApplyText() {
		// Returns the button text already localized at initialization. Constants that share a
		// bundle key, such as custom.apply, return equal strings.
		return applyText;
	}

	/**
	 * Returns whether the quick action is visible by default.
	 * 
	 * @return Whether the quick action is visible by default.
	 */
	public boolean isDefaultVisible() {
		// Reports only the constant's built-in default. Any user-chosen visibility must be tracked
		// elsewhere.
		return defaultVisible;
	}

	// Lookup table.
	private static HashMap<AppCapability, QuickAction> lookupTable = new HashMap<>();
	static {
		// Runs after all constants have been constructed, because enum constants are initialized
		// before the static fields and blocks that follow them in the source. This ordering means
		// values() is already complete here. HashMap.put replaces the value for a repeated key, so
		// a duplicated capability would leave only the later constant in the table.
		for (QuickAction quickAction : QuickAction.values())
			lookupTable.put(quickAction.getID(), quickAction);
	}

	/**
	 * Returns the <code>QuickAction</code> associated with the given {@code AppCapability}.
	 * 
	 * @param capability - the <code>AppCapability</code> to find its associated <code>QuickAction</code>.
	 * @return The <code>QuickAction</code> associated with the given <code>AppCapability</code>.
	 */
    public static QuickAction get(AppCapability capability) {
        // HashMap.get returns null both for a null argument and for a capability that no constant
        // uses, so callers must handle a null result. For example, get(AppCapability.QA_RESET)
        // returns RESET.
        return lookupTable.get(capability);
    }
}
