/*
 * Converts between hex strings and ints, and tests or clears bits in values given as hex text.
 */
package tdg.ru.canbus.lancia.common.util;

import android.util.Log;

import java.util.Locale;

public class HexConverter {
	public static int parseHex(String hex) {
		int result = 0;
		try {
			// Surrounding spaces are trimmed. On any error, 0 is returned after logging, so "zz"
			// and "0" both give 0.
			result = Integer.parseInt(hex.trim(), 16);
		} catch (Exception err) {
			Log.d("TDG", err.getMessage());
		}
		return result;
	}

	public static String toHex(int i) {
		return toHexPadded(i, 2);
	}

	public static String toHexPadded(int i, int length) {
		// Builds a format such as "%04x"; toHexPadded(255, 4) gives "00FF". Longer values are not
		// cut, so toHex(0x1AB) gives "1AB".
		String format = String.format("%%0%dx", length);
		return String.format(format, i).toUpperCase(Locale.ENGLISH);
	}

	public static boolean hasBit(String data, int bit) {
		// bit is a mask: hasBit("0A", 0x02) is true because 0x0A & 0x02 = 0x02.
		return (parseHex(data) & bit) != 0;
	}

	public static int clearBits(int data, int bit) {
		// Setting the mask bits and then flipping them clears them: data 0x0F, bit 0x05 gives 0x0F
		// ^ 0x05 = 0x0A.
		return (data | bit) ^ bit;
	}

	public static int clearBits(String data, int bit) {
		return clearBits(parseHex(data), bit);
	}
}
