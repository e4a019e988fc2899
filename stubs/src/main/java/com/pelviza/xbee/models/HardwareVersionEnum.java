/*
 * Replacement for the absent radio library (com.pelviza.xbee): the hardware families the program tells apart by the
 * code of the module's HV value (its high byte). XBEE3_TH = 0x42 is the stand-in modules' code; the other codes are
 * this replacement's own numbering, distinct for each family.
 */
package com.pelviza.xbee.models;

public enum HardwareVersionEnum {

	XB24_AXX_XX(0x01, "XBee 802.15.4"),
	XBP24_AXX_XX(0x02, "XBee-PRO 802.15.4"),
	XB24_BXIX_XXX(0x03, "XBee ZB"),
	XBP24_BXIX_XXX(0x04, "XBee-PRO ZB"),
	XBP24B(0x05, "XBee-PRO ZB (S2B)"),
	XBP09_DXIX_XXX(0x06, "XBee-PRO 900"),
	XBP08_DXXX_XXX(0x07, "XBee-PRO 868"),
	XT09_XXX(0x08, "XTend 900"),
	XSC_GEN3(0x09, "XBee-PRO XSC"),
	SRD_868_GEN3(0x0A, "XBee 868LP"),
	XB8X(0x0B, "XBee 865/868LP"),
	XB24C(0x0C, "XBee S2C"),
	XBP24C(0x0D, "XBee-PRO S2C"),
	XBP24C_S2C_SMT(0x0E, "XBee-PRO S2C SMT"),
	XB24C_TH_DIP(0x0F, "XBee S2C TH"),
	XBP24C_TH_DIP(0x10, "XBee-PRO S2C TH"),
	S2C_P5_2021_REFRESH(0x11, "XBee S2C P5 refresh"),
	SX(0x12, "XBee SX"),
	SX_PRO(0x13, "XBee-PRO SX"),
	XBEE3_MICRO_SMT(0x14, "XBee 3 Micro/SMT"),
	XBEE3_RESERVED(0x15, "XBee 3 (reserved)"),
	XBEE3_96K(0x16, "XBee 3 96K"),
	XBEE_RR_TH(0x17, "XBee RR TH"),
	XBEE3_DM_LR(0x18, "XBee 3 DigiMesh long range"),
	XBEE3_DM_LR_868(0x19, "XBee 3 DigiMesh long range 868"),
	CELLULAR_CAT1_LTE_VERIZON(0x1A, "Cellular LTE Cat 1"),
	XBEE3_TH(0x42, "XBee 3 TH");

	private final int value;
	private final String description;

	HardwareVersionEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/** Returns the family with the given code, null when the code is not known. */
	public static HardwareVersionEnum get(int value) {
		for (HardwareVersionEnum hv : values()) {
			if (hv.value == value)
				return hv;
		}
		return null;
	}

	@Override
	public String toString() {
		return description;
	}
}
