package tdg.ru.canbus.lancia.common.solar;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset by the US Naval Observatory algorithm ("Almanac for Computers", 1990).
 */
public class SolarCalculator {

    private final double latitude;
    private final double longitude;
    private final TimeZone timeZone;

    public SolarCalculator(Coordinates location, TimeZone timeZone) {
        latitude = location.getLatitude().doubleValue();
        longitude = location.getLongitude().doubleValue();
        this.timeZone = timeZone;
    }

    public Calendar computeSunrise(Zenith zenith, Calendar date) {
        return compute(zenith, date, true);
    }

    public Calendar computeSunset(Zenith zenith, Calendar date) {
        return compute(zenith, date, false);
    }

    /**
     * The event on the calendar day of date, in local time. In polar day or night the sun's hour
     * angle is clamped, so the event falls at local solar midnight or noon.
     */
    private Calendar compute(Zenith zenith, Calendar date, boolean sunrise) {
        double lngHour = longitude / 15;
        double t = date.get(Calendar.DAY_OF_YEAR) + ((sunrise ? 6 : 18) - lngHour) / 24;
        // mean anomaly and true longitude of the sun
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
        // right ascension, in hours and in the same quadrant as l
        double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (cos(zenith.getAngle().doubleValue()) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        if (sunrise) h = 360 - h;
        double ut = h / 15 + ra - 0.06571 * t - 6.622 - lngHour;

        Calendar result = Calendar.getInstance(timeZone);
        result.clear();
        result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        double local = normalize(ut + timeZone.getOffset(result.getTimeInMillis()) / 3600000.0, 24);
        int minutes = (int) Math.round(local * 60) % TimeZoneUtil.MINUTES_PER_DAY;
        result.set(Calendar.HOUR_OF_DAY, minutes / 60);
        result.set(Calendar.MINUTE, minutes % 60);
        return result;
    }

    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
