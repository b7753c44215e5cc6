/*
 * Joins an array of strings with a separator between neighbours.
 */
package tdg.ru.canbus.lancia.common.util;

public class JoinUtils {
	public static String join(String source[], String separator) {
		StringBuilder builder = new StringBuilder();
		int counter = 0;
		for (String element : source) {
			// The separator goes before every element except the first: {"a", "b"} with "," gives
			// "a,b", and an empty array gives "".
			if (counter++ != 0) {
				builder.append(separator);
			}
			builder.append(element);
		}
		return builder.toString();
	}
}
