package tdg.ru.canbus.lancia.connection.usb.util;

import tdg.ru.canbus.lancia.common.util.HexConverter;

public class UsbIdFormatter {
	/**
	 * Four hex digits as USB ids are usually written, e.g. 1027 becomes "0403".
	 */
	public static String format(int id) {
		return HexConverter.toHexPadded(id, 4);
	}
}
