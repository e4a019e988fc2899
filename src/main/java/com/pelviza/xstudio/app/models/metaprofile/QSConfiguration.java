package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xstudio.app.models.DigiDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents a Quick Settings configuration.
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSConfiguration {

	@XmlAttribute(name = "id")
	private String id;

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "type")
	private String type;

	@XmlElement(name = "at_command")
	private String atCommand;

    @XmlElementWrapper(name = "values")
    @XmlElement(name = "value")
    private List<QSConfigurationValue> values;

	@XmlElement(name = "default_value")
	private String defaultValue;

	/**
	 * Any present value, even "false" or empty text, makes isOptional() true. Only an absent
	 * element means the setting is required.
	 */
	@XmlElement(name = "optional")
	private String isOptional;

    @XmlElementWrapper(name = "dependences")
    @XmlElement(name = "dependence")
	private List<QSConfigurationDependence> dependences;

    @XmlElementWrapper(name = "target_roles")
    @XmlElement(name = "target_role")
	private List<QSRole> targetRoles;

	/**
	 * As with optional, only presence matters here; see useIndividualTargets() and
	 * useIndividualValues().
	 */
	@XmlElement(name = "individual_targets")
	private String individualTargets;

	@XmlElement(name = "individual_values")
	private String individualValues;

	/**
	 * Controls are UI state rebuilt at runtime and are kept out of the XML mapping.
	 */
	@XmlTransient
	private Control control;
	@XmlTransient
	private final HashMap<DigiDevice, Control> controlsMap = new HashMap<>();

	/**
	 * currentValue holds the shared setting. currentValuesMap holds one property per device when
	 * individual values are used.
	 */
	private final StringProperty currentValue = new SimpleStringProperty();
	private final HashMap<DigiDevice, StringProperty> currentValuesMap = new HashMap<>();

	// Map of individual target configurations, indicating if the target is selected or not.
	private final HashMap<DigiDevice, Boolean> individualTargetsMap = new HashMap<>();

	/**
	 * Constructor.
	 */
	QSConfiguration() {
		// JAXB uses this constructor. The initial empty lists keep the has*() checks and loops
		// working when a wrapper element is absent.
		values = new ArrayList<QSConfigurationValue>();
		dependences = new ArrayList<QSConfigurationDependence>();
		targetRoles = new ArrayList<QSRole>();
	}

	/**
	 * Performs configuration initializations after unmarshalling.
	 *
	 * @param unmarshaller The unmarshaller.
	 * @param object The parent object (unused).
	 *
	 * @see #resetConfiguration()
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object object) {
		// JAXB calls this callback by reflection after the fields are filled, so its name and
		// parameter list must stay as they are. Resetting here seeds the current value from
		// default_value.
		resetConfiguration();
	}

	/**
	 * Returns the ID of the configuration.
	 *
	 * @return The ID of the configuration.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the name of the configuration.
	 *
	 * @return The name of the configuration.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the configuration.
	 *
	 * @return The description of the configuration.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the type of the configuration.
	 *
	 * @return The type of the configuration.
	 */
	public QSConfigurationType getType() {
		// Returns null when the type text is missing or matches no QSConfigurationType id.
		return QSConfigurationType.get(type);
	}

	/**
	 * Returns the AT command of the configuration.
	 *
	 * @return The AT command of the configuration.
	 */
	public String getAtCommand() {
		return atCommand;
	}

	/**
	 * Returns the configuration values.
	 *
	 * @return The configuration values.
	 */
	public List<QSConfigurationValue> getValues() {
		return values;
	}

	/**
	 * Indicates whether the configuration has a default value.
	 *
	 * @return {@code true} if the configuration has a default value, {@code false} otherwise.
	 */
	public boolean hasDefaultValue() {
		// An empty default_value counts as no default.
		return defaultValue != null && !defaultValue.isEmpty();
	}

	/**
	 * Returns the default value of the configuration.
	 *
	 * @return The default value of the configuration.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Indicates whether the configuration is optional.
	 *
	 * @return {@code true} if the configuration is optional, {@code false} otherwise.
	 */
	public boolean isOptional() {
		return isOptional != null;
	}

	/**
	 * Indicates whether the configuration has dependences or not.
	 *
	 * @return {@code true} if the configuration has dependence, {@code false} otherwise.
	 */
	public boolean hasDependences() {
		return dependences != null && !dependences.isEmpty();
	}

	/**
	 * Returns the dependences of the configuration.
	 *
	 * @return The dependences of the configuration.
	 */
	public List<QSConfigurationDependence> getDependences() {
		return dependences;
	}

	/**
	 * Indicates whether the configuration has target roles or not.
	 *
	 * @return {@code true} if the configuration has target roles, {@code false} otherwise.
	 */
	public boolean hasTargetRoles() {
		return targetRoles != null && !targetRoles.isEmpty();
	}

	/**
	 * Returns the target roles of the configuration.
	 *
	 * @return The target roles of the configuration.
	 */
	public List<QSRole> getTargetRoles() {
		return targetRoles;
	}

	/**
	 * Checks if this configuration is compatible with the given role and related device.
	 *
	 * @param role The role to check the configuration compatibility with.
	 * @param device The device of the role to check the configuration compatibility with.
	 *
	 * @return {@code true} if this configuration is compatible with the given role and related device,
	 *         {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(QSRole role, DigiDevice device) {
		// If target role is not defined for configuration, it is compatible with all devices.
		if (!hasTargetRoles())
			return true;
		// If target role is defined, only compatible with those devices indicated in target role.
		for (QSRole targetRole : getTargetRoles()) {
			// Target roles are matched on role id. Several entries with the same id are each
			// tried, and any one accepting the device is enough.
			if (targetRole.getId().equals(role.getId())) {
				if (targetRole.isDeviceCompatible(device))
					return true;
			}
		}
		return false;
	}

	/**
	 * Indicates whether the configuration uses individual targets or not.
	 *
	 * @return {@code true} if the configuration uses individual targets, {@code false} otherwise.
	 */
	public boolean useIndividualTargets() {
		// Presence alone turns on individual targets; the element's text is never read.
		return individualTargets != null;
	}

	/**
	 * Returns the individual targets of the configuration.
	 *
	 * @return The individual targets of the configuration.
	 */
	public HashMap<DigiDevice, Boolean> getIndividualTargets() {
		return individualTargetsMap;
	}

	/**
	 * Indicates whether the configuration has individual targets selected or not.
	 *
	 * @return {@code true} if the configuration has individual targets selected, {@code false} otherwise.
	 */
	public boolean hasIndividualTargets() {
		// Returns false when no device is registered or none is selected.
		for (Boolean targetSelected_aux : individualTargetsMap.values())
			if (targetSelected_aux)
				return true;
		return false;
	}

	/**
	 * Clears all the individual targets.
	 */
	public void clearIndividualTargets() {
		individualTargetsMap.clear();
	}

	/**
	 * Indicates whether the configuration uses individual values or not.
	 *
	 * @return {@code true} if the configuration uses individual values, {@code false} otherwise.
	 */
	public boolean useIndividualValues() {
		return individualValues != null;
	}

	/**
	 * Returns the current value of the configuration.
	 *
	 * @return The current value of the configuration.
	 */
	public StringProperty currentValueProperty() {
		return currentValue;
	}

	/**
	 * Clears all current values.
	 */
	public void clearIndividualValues() {
		currentValuesMap.clear();
	}

	/**
	 * Returns the current individual value property of the configuration for the given
	 * device, creating it if it does not exist yet.
	 *
	 * @param device The device to get the individual configuration value.
	 *
	 * @return The current individual value of the configuration for the given device.
	 *
	 * @see #clearIndividualValues()
	 */
	public StringProperty currentValueProperty(DigiDevice device) {
		// The property is created lazily so a control can bind to it before any value is set. The
		// same instance is returned until clearIndividualValues() or clearCurrentValues() drops
		// it.
		synchronized (currentValuesMap) {
			StringProperty currentValue_aux = currentValuesMap.get(device);
			if (currentValue_aux == null) {
				currentValue_aux = new SimpleStringProperty();
				currentValuesMap.put(device, currentValue_aux);
			}
			return currentValue_aux;
		}
	}

	/**
	 * Sets the current value for the configuration.
	 *
	 * @param text The current value of the configuration.
	 */
	public void setCurrentValue(String text) {
		currentValue.set(text);
	}

	/**
	 * Sets the current individual value for the configuration for the given device.
	 *
	 * @param device The device to set the individual configuration value.
	 * @param text The text to set as the current configuration value.
	 */
	public void setCurrentValue(DigiDevice device, String text) {
		currentValueProperty(device).set(text);
	}

	/**
	 * Indicates whether the configuration has a current value defined or not.
	 *
	 * @return {@code true} if the configuration has a current value defined, {@code false} otherwise.
	 */
	public boolean hasCurrentValue() {
		return currentValue.getValue() != null && !currentValue.getValue().isEmpty();
	}

	/**
	 * Indicates whether the configuration has a current individual value defined or
	 * not for the given device.
	 *
	 * @param device The device to check the individual configuration value.
	 *
	 * @return {@code true} if the configuration has a current value defined for the given device,
	 *         {@code false} otherwise.
	 */
	public boolean hasCurrentValue(DigiDevice device) {
		// Expects a property already registered for the device, for example through
		// currentValueProperty(device) or setCurrentValue(device, text).
		StringProperty currentValue_aux = currentValuesMap.get(device);
		return currentValue_aux.getValue() != null && !currentValue_aux.getValue().isEmpty();
	}

	/**
	 * Indicates whether the configuration has any current individual value defined or not
	 * or a current value defined. Depending on whether {@link #useIndividualValues()} is
	 * {@code true} or not checks if the configuration has any individual value defined or
	 * simple a current value for the configuration.
	 *
	 * @return {@code true} if the configuration has a current value defined, {@code false} otherwise.
	 */
	public boolean hasAnyCurrentValue() {
		// With individual values, only devices that already have a property are checked, and the
		// shared current value is ignored.
		if (!useIndividualValues())
			return hasCurrentValue();
		for (DigiDevice device : currentValuesMap.keySet())
			if (hasCurrentValue(device))
				return true;
		return false;
	}

	/**
	 * Returns the current value of the configuration.
	 *
	 * @return The current value of the configuration.
	 */
	public String getCurrentValue() {
		return currentValue.get();
	}

	/**
	 * Returns the current individual value of the configurations.
	 *
	 * @param device The device to get the individual configuration value.
	 *
	 * @return The current individual value of the configuration for the given device (may be {@code null}).
	 *
	 * @see #clearIndividualValues()
	 */
	public String getCurrentValue(DigiDevice device) {
		StringProperty currentValue_aux = currentValuesMap.get(device);
		// Returns null both for an unregistered device and for a registered one with no value set.
		return currentValue_aux != null ? currentValue_aux.get() : null;
	}

	/**
	 * Clears the current values.
	 *
	 * @see #clearIndividualValues()
	 */
	public void clearCurrentValues() {
		// The shared value returns to the default, or to null when the default is missing or
		// empty. Per-device properties are dropped, so properties handed out earlier are no longer
		// tracked here.
		setCurrentValue(hasDefaultValue() ? getDefaultValue() : null);
		currentValuesMap.clear();
	}

	/**
	 * Indicates whether the control is enabled or not.
	 *
	 * @return {@code true} if the control is enabled, {@code false} otherwise.
	 */
	public boolean isEnabled() {
		// A shared control takes precedence. With individual values every device control must be
		// enabled, and an empty control map counts as enabled. Otherwise, having no control means
		// disabled.
		if (control != null)
			return !control.isDisabled();
		else if (useIndividualValues()) {
			for (Control control_aux : controlsMap.values())
				if (control_aux.isDisabled())
					return false;
			return true;
		}
		return false;
	}

	/**
	 * Returns the control associated with the configuration.
	 *
	 * @return The control associated with the configuration.
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Returns the individual control associated with the configuration for the given device.
	 *
	 * @param device The device to get the individual configuration associated control.
	 *
	 * @return The individual control associated with the configuration for the given device.
	 */
	public Control getControl(DigiDevice device) {
		return controlsMap.get(device);
	}

	/**
	 * Returns all the configuration controls.
	 *
	 * @return All the configuration controls.
	 */
	public List<Control> getAllControls() {
		// The shared control, if any, comes first, followed by the per-device controls in HashMap
		// order, which is unspecified.
		List<Control> controls = new ArrayList<>();
		if (control != null)
			controls.add(control);
		if (!controlsMap.isEmpty())
			controls.addAll(controlsMap.values());
		return controls;
	}

	/**
	 * Sets the configuration control.
	 *
	 * @param control The configuration control.
	 */
	public void setControl(Control control) {
		this.control = control;
	}

	/**
	 * Adds the given configuration individual control.
	 *
	 * @param device The device to set the individual configuration associated control.
	 * @param control The configuration individual control.
	 */
	public void setControl(DigiDevice device, Control control) {
		controlsMap.put(device, control);
	}

	/**
	 * Clears the configuration controls.
	 */
	public void clearControls() {
		control = null;
		controlsMap.clear();
	}

	/**
	 * Returns the configuration value selected by user.
	 *
	 * @return The configuration value selected by user or {@code null} if no value is selected.
	 */
	public QSConfigurationValue getSelectedConfigurationValue() {
		return getSelectedConfigurationValue(null);
	}

	/**
	 * Returns an individual configuration value selected by user.
	 *
	 * @param device The device to get the individual configuration value.
	 *
	 * @return The configuration value selected by user or {@code null} if no value is selected.
	 */
	public QSConfigurationValue getSelectedConfigurationValue(DigiDevice device) {
		// Matches the current value against each value's id, whereas getConfigurationValue(String)
		// matches against getValue(). A null device selects the shared current value.
		for (QSConfigurationValue value : getValues())
			if (value.getId().equals(device == null ? getCurrentValue() : getCurrentValue(device)))
				return value;
		return null;
	}

	/**
	 * Returns the configuration value for the given value.
	 *
	 * @param value The value to find out the configuration value.
	 *
	 * @return The configuration value for the given value or {@code null} if no configuration
	 *         value is found.
	 */
	public QSConfigurationValue getConfigurationValue(String value) {
		for (QSConfigurationValue configurationValue : getValues())
			if (configurationValue.getValue().equals(value))
				return configurationValue;
		return null;
	}

	/**
	 * Resets the configuration.
	 */
	public void resetConfiguration() {
		// Cleans current values, all controls and individual targets,
		clearCurrentValues();
		clearControls();
		clearIndividualTargets();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("%s (%s)", getId(), getName());
	}
}
