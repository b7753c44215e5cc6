/*
 * Supplies the current time and the next midnight in one cached zone, plus minute-of-day
 * arithmetic used by the solar code.
 */
package tdg.ru.canbus.lancia.common.solar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeZoneUtil {

    private static TimeZone timeZone;

    public static TimeZone getTimeZone() {
        // The default zone is read once, so later changes to the default are not picked up.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

    public static Calendar now() {
        return GregorianCalendar.getInstance(getTimeZone());
    }

    public static Calendar nextMidnight() {
        final Calendar calendar = GregorianCalendar.getInstance(getTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Today's 00:00:00.000 plus one day gives the start of tomorrow in the cached zone.
        calendar.add(Calendar.DATE, 1);
        return calendar;
    }

    public static int currentMinutes() {
        final Calendar now = now();
        // Minutes since local midnight, from 0 to 1439; 14:05 gives 845.
        return now.get(Calendar.HOUR_OF_DAY) * MINUTES_PER_HOUR + now.get(Calendar.MINUTE);
    }

    static final int HOURS_PER_DAY = 24;
    static final int MINUTES_PER_HOUR = 60;
    static final int MINUTES_PER_DAY = HOURS_PER_DAY*MINUTES_PER_HOUR;


}
