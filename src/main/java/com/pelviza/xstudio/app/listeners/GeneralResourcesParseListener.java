/*
 * Merges the resources-parse and descriptor-parse callbacks into one listener type without adding
 * methods.
 */
package com.pelviza.xstudio.app.listeners;

import com.pelviza.xbee.cloud.listeners.DescriptorParseListener;
import com.pelviza.xctung.firmware.listeners.ResourcesParseListener;

public interface GeneralResourcesParseListener extends ResourcesParseListener, DescriptorParseListener {

}
