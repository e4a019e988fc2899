package com.pelviza.efx.preferences.models;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *<p>
 * This class represents a page of the preferences dialog: its name, its controller class, its
 * layout and the resource bundle of its texts.
 *</p>
 */
public class PreferencePage {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	/* Prefix of a name that is a key of the resource bundle. */
	private static final String KEY_PREFIX = "%";

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private final String name;
	private final String controllerClass;
	private final String fxmlLayout;
	private final String resourcesPath;

	/**
	 * Creates a new instance of {@code PreferencePage}.
	 * 
	 * @param name The name of the page, or {@code %key} for a key of the resource bundle.
	 * @param controllerClass The full name of the page controller class.
	 * @param fxmlLayout The class path of the page layout.
	 * @param resourcesPath The base name of the resource bundle, {@code null} for none.
	 */
	public PreferencePage(String name, String controllerClass, String fxmlLayout, String resourcesPath) {
		this.name = name;
		this.controllerClass = controllerClass;
		this.fxmlLayout = fxmlLayout;
		this.resourcesPath = resourcesPath;
	}

	/**
	 * Returns the name of the page, translated with the resource bundle when it is a key.
	 * 
	 * @return The name of the page.
	 */
	public String getName() {
		if (resourcesPath == null || !name.startsWith(KEY_PREFIX))
			return name;
		try {
			return ResourceBundle.getBundle(resourcesPath, Locale.getDefault()).getString(name.substring(KEY_PREFIX.length()));
		} catch (MissingResourceException e) {
			return name;
		}
	}

	/**
	 * Returns a new instance of the page controller.
	 * 
	 * @return The page controller, {@code null} if it can not be created.
	 */
	public AbstractPreferencesPageController getController() {
		try {
			return (AbstractPreferencesPageController) Class.forName(controllerClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the location of the page layout.
	 * 
	 * @return The URL of the page layout.
	 */
	public URL getFxmlLayoutURL() {
		return PreferencePage.class.getResource(fxmlLayout);
	}

	/**
	 * Returns the base name of the resource bundle of the page.
	 * 
	 * @return The base name of the resource bundle, {@code null} for none.
	 */
	public String getResourcesPath() {
		return resourcesPath;
	}
}
