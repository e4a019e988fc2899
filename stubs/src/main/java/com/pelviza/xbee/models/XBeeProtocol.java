/*
 * Replacement for the absent radio library (com.pelviza.xbee): the protocol families of the modules, and how a
 * family follows from the hardware family and the firmware version (VR, hex text).
 */
package com.pelviza.xbee.models;

public enum XBeeProtocol {

	ZIGBEE(0, "Zigbee", "ZB"),
	RAW_802_15_4(1, "802.15.4", "802"),
	DIGI_MESH(2, "DigiMesh", "DM"),
	DIGI_POINT(3, "Point-to-Multipoint", "P2MP"),
	XLR(4, "XLR", "XLR"),
	XLR_DM(5, "XLR DigiMesh", "XLR DM"),
	SX(6, "SX", "SX"),
	XLR_MODULE(7, "XLR Module", "XLR M"),
	CELLULAR(8, "Cellular", "CELL"),
	SMART_ENERGY(9, "Smart Energy", "SE"),
	XTEND(10, "XTend", "XT"),
	XTEND_DM(11, "XTend DigiMesh", "XT DM"),
	ZNET(12, "ZNet 2.5", "ZNET"),
	XC(13, "XSC", "XSC"),
	BLUETOOTH(14, "Bluetooth", "BLE"),
	THREAD(15, "Thread", "THR"),
	WISUN(16, "Wi-SUN", "WSUN"),
	GENERIC(99, "XBee", "XBee");

	private final int id;
	private final String description;
	private final String shortName;

	XBeeProtocol(int id, String description, String shortName) {
		this.id = id;
		this.description = description;
		this.shortName = shortName;
	}

	public int getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getShortName() {
		return shortName;
	}

	public static XBeeProtocol get(int id) {
		for (XBeeProtocol protocol : values()) {
			if (protocol.id == id)
				return protocol;
		}
		return GENERIC;
	}

	/**
	 * Returns the protocol family a module of the given hardware runs with the given firmware version (hex text, e.g.
	 * "1012"): for the families that carry several protocols the first firmware digit tells them apart. GENERIC when
	 * it cannot tell (no hardware, no or unreadable firmware version, unknown hardware family).
	 */
	public static XBeeProtocol determineProtocol(HardwareVersion hardwareVersion, String firmwareVersion) {
		if (hardwareVersion == null || firmwareVersion == null)
			return GENERIC;
		String fw = firmwareVersion.trim().toUpperCase();
		if (fw.startsWith("0X"))
			fw = fw.substring(2);
		if (fw.isEmpty() || Character.digit(fw.charAt(0), 16) < 0)
			return GENERIC;
		char first = fw.charAt(0);
		HardwareVersionEnum family = HardwareVersionEnum.get(hardwareVersion.getValue());
		if (family == null)
			return GENERIC;
		switch (family) {
		case XBEE3_TH:
		case XBEE3_MICRO_SMT:
		case XBEE3_RESERVED:
		case XBEE_RR_TH:
		case XB24C:
		case XBP24C:
		case XBP24C_S2C_SMT:
		case XB24C_TH_DIP:
		case XBP24C_TH_DIP:
		case S2C_P5_2021_REFRESH:
			switch (first) {
			case '1':
				return ZIGBEE;
			case '2':
				return RAW_802_15_4;
			case '3':
				return DIGI_MESH;
			case '5':
				return SMART_ENERGY;
			case '6':
				return THREAD;
			default:
				return GENERIC;
			}
		case XB24_AXX_XX:
		case XBP24_AXX_XX:
			return first == '8' ? DIGI_MESH : RAW_802_15_4;
		case XB24_BXIX_XXX:
		case XBP24_BXIX_XXX:
		case XBP24B:
			if (first == '1')
				return ZNET;
			return first == '3' ? SMART_ENERGY : ZIGBEE;
		case XBP09_DXIX_XXX:
			return first == '8' ? DIGI_MESH : DIGI_POINT;
		case XBP08_DXXX_XXX:
		case XB8X:
		case SRD_868_GEN3:
			return first == '8' ? DIGI_MESH : DIGI_POINT;
		case XT09_XXX:
			return first == '8' ? XTEND_DM : XTEND;
		case XSC_GEN3:
			return XC;
		case SX:
		case SX_PRO:
			return first == '2' ? XLR_MODULE : SX;
		case XBEE3_DM_LR:
		case XBEE3_DM_LR_868:
		case XBEE3_96K:
			return DIGI_MESH;
		case CELLULAR_CAT1_LTE_VERIZON:
			return CELLULAR;
		default:
			return GENERIC;
		}
	}

	@Override
	public String toString() {
		return description;
	}
}
