package tdg.ru.canbus.lancia.common.util;

import java.util.Arrays;

public class ArrayUtils {
	/**
	 * Index of the first element equal to v, -1 when absent or when there is no array.
	 */
	public static int indexOf(Object[] a, Object v) {
		return a == null ? -1 : Arrays.asList(a).indexOf(v);
	}
}
