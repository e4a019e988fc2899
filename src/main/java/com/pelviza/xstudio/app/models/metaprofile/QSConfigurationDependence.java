package com.pelviza.xstudio.app.models.metaprofile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Quick Settings configuration dependence.
 */
@XmlRootElement(name = "dependence")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSConfigurationDependence {

	/**
	 * ID of the configuration whose value drives this dependence.
	 */
	@XmlAttribute(name = "depends_on")
	private String dependsOn;

	@XmlElement(name = "dependence_action")
	private String dependenceAction;

	@XmlElement(name = "expression")
	private String expression;

    @XmlElement(name = "custom_value")
	private String customValue;

	/**
	 * Constructor.
	 */
	QSConfigurationDependence() {
	}

	/**
	 * Returns the ID of the configuration this dependence depends on.
	 *
	 * @return The ID of the configuration this dependence depends on.
	 */
	public String getDependsOn() {
		return dependsOn;
	}

	/**
	 * Returns the dependence action.
	 *
	 * @return The dependence action.
	 */
	public QSConfigurationDependenceAction getDependenceAction() {
		// Returns null when the action text is missing or is not exactly one of the
		// QSConfigurationDependenceAction names.
		return QSConfigurationDependenceAction.get(dependenceAction);
	}

	/**
	 * Returns the expression of the dependence.
	 *
	 * @return The expression of the dependence.
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Returns the custom value of the dependence.
	 *
	 * @return The custom value of the dependence.
	 */
	public String getCustomValue() {
		return customValue;
	}

}
