/*
 * Formats dates for display in the device's default time zone. formatDate builds "day month-name
 * year" from a localized month array. formatRelative turns the whole-day gap between two dates
 * into a short localized phrase. Both rely on formatWith and startOfDay.
 */
package tdg.ru.canbus.lancia.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tdg.ru.canbus.lancia.R;

public class DateUtils {	
	public static String formatDate(Context context, Date date) {		
		if (date == null) return "";
		
		StringBuilder builder = new StringBuilder();		
		// Indexed by Calendar.MONTH, which is zero-based, so the array needs twelve entries with
		// January first.
		String[] months = context.getResources().getStringArray(R.array.month_values);

		String day = formatWith(date, "dd");
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int month = c.get(Calendar.MONTH);

		String year = formatWith(date, "yyyy");
		
		builder.append(day).append(" ").append(months[month]).append(" ").append(year);
		
        return builder.toString();
	}
	
	public static String formatRelative(Context context, Date date1, Date date2) {
		if (date1 == null && date2 == null) return "";
		// A single null side stands for the current moment; only two nulls give an empty result.
		Date d1 = (date1 == null) ? new Date() : date1;
		Date d2 = (date2 == null) ? new Date() : date2;
		
		// Truncating both dates to midnight counts calendar days, so 23:00 one day against 01:00
		// the next gives one day, not zero.
		d1 = startOfDay(d1);
		d2 = startOfDay(d2);
		
		long dayMillis = 24 * (1000 * 60 * 60);
		boolean past = false;
		long diff;
		
		if (d2.getTime() < d1.getTime()) {
			diff = d1.getTime() - d2.getTime();
			past = true;
		} else diff = d2.getTime() - d1.getTime();
		
		long days = diff / dayMillis;
		
		if (days == 0) return context.getResources().getString(R.string.today);

		StringBuilder builder = new StringBuilder();
		if (days < 40) {
			builder.append(String.format("%s %s", days, context.getResources().getString(R.string.short_days)));
		} else {
			// Treats the gap as an offset from the epoch: the year field minus the epoch's year
			// gives whole years, and the month field gives leftover months. For example, a 400-day
			// gap lands in the second month of the following year, so years is 1.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(0);
			long years = calendar.get(Calendar.YEAR);
			calendar.setTimeInMillis(diff);
			years = calendar.get(Calendar.YEAR) - years;
			long months = calendar.get(Calendar.MONTH);
			
			if (years != 0) {
				builder.append(String.format("%s %s %s", context.getResources().getString(R.string.more), 
						years, 
						context.getResources().getString(R.string.short_years)));
			}
			else if (months != 0) {
				builder.append(String.format("%s %s %s", context.getResources().getString(R.string.more), 
						months, 
						context.getResources().getString(R.string.short_months)));
			}
		}
		
		// past is set when date2 is earlier than date1, so the ago suffix follows the number.
		if (past) {
			builder.append(" ").append(context.getResources().getString(R.string.ago));
		}
		
		return builder.toString();
	}
	
	public static String formatWith(Date date, String format) {
		if (date == null) return "";
		SimpleDateFormat f = new SimpleDateFormat(format);
		return f.format(date);
	}
	
	public static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
