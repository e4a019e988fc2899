/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): file-system functions a manager
 * may or may not support (AbstractFileSystemManager.isFunctionSupported).
 */
package com.pelviza.xctung.xbee.models;

public enum FileSystemFunctionEnum {

	FORMAT,
	GET,
	HASH,
	MD,
	MV,
	RM,
	XPUT
}
