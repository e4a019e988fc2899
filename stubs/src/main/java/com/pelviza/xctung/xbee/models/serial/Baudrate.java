/*
 * Replacement for the absent radio-configuration library (com.pelviza.xctung): the serial baud rates a module can
 * be discovered with. toString() is the decimal rate, the text stored in the discovery preferences.
 */
package com.pelviza.xctung.xbee.models.serial;

public enum Baudrate {

	BD_1200(1200),
	BD_2400(2400),
	BD_4800(4800),
	BD_9600(9600),
	BD_19200(19200),
	BD_38400(38400),
	BD_57600(57600),
	BD_115200(115200),
	BD_230400(230400),
	BD_460800(460800),
	BD_921600(921600);

	private final int value;

	Baudrate(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
