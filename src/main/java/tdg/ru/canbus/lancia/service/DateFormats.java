/*
 * Holds one shared date-time pattern string with second precision.
 */
package tdg.ru.canbus.lancia.service;

public class DateFormats {
	public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss"; 
}
