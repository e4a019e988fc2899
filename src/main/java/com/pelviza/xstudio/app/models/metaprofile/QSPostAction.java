package com.pelviza.xstudio.app.models.metaprofile;

import com.pelviza.xstudio.app.models.DigiDevice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents a Quick Setup MetaProfile POST action to perform over
 * any of the current devices in the Quick Setup application.
 *
 */
@XmlRootElement(name = "post_action")
@XmlAccessorType(XmlAccessType.FIELD)
public class QSPostAction {

	// Variables.
	@XmlAttribute(name = "type")
	private String type;

	@XmlElementWrapper(name = "target_roles")
	@XmlElement(name = "target_role")
	private List<QSRole> targetRoles = new ArrayList<>();

	private QSMetaProfile parentMetaProfile;

	/**
	 * Creates an empty post action.
	 * <p><b><i>Note:</i></b>used by JAXB</p>.
	 */
	QSPostAction() {

	}

	/*
	 * Stores the parent metaprofile of this post action. Called by JAXB after
	 * unmarshalling.
	 */
	@SuppressWarnings("unused")
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		// The parent is recorded only when it is a metaprofile. isDeviceCompatible dereferences it
		// as soon as target roles exist.
		if (parent instanceof QSMetaProfile) {
			parentMetaProfile = (QSMetaProfile) parent;
		}
	}

	/**
	 * Returns the type of the action.
	 *
	 * @return The type of the action.
	 */
	public QSPostActionType getType() {
		// Null when the type attribute is missing or unknown.
		return QSPostActionType.get(type);
	}

	/**
	 * Checks whether the given device is compatible with this post action.
	 * <p>
	 * A post action is compatible with a device if it has no target roles or
	 * if the device is a current device of any of its target roles.
	 *
	 * @param device The device to check whether is compatible.
	 *
	 * @return {@code true} if the device is compatible with this post action,
	 *         {@code false} otherwise.
	 */
	public boolean isDeviceCompatible(DigiDevice device) {
		if (targetRoles == null || targetRoles.isEmpty())
			return true;
		// Target roles in the XML carry only ids. They are matched by id against the metaprofile
		// roles, which are the ones holding the current devices.
		for (QSRole postRole : targetRoles) {
			QSRole metaprofileRole = null;
			for (QSRole role : parentMetaProfile.getRoles()) {
				if (role.getId().equals(postRole.getId())) {
					metaprofileRole = role;
					break;
				}
			}
			if (metaprofileRole != null
					&& metaprofileRole.getCurrentDevices().contains(device))
				return true;
		}
		return false;
	}
}
