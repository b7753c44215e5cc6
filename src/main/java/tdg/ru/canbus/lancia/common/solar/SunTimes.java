package tdg.ru.canbus.lancia.common.solar;

import java.util.Calendar;

public class SunTimes {

    private static SunTimes instance;

    private TimeOfDay sunrise;
    private TimeOfDay sunset;

    /**
     * Reuses one shared instance and overwrites its times on every call. Zero coordinates are
     * replaced by fallback values.
     */
    public static SunTimes forLocation(double latitude, double longitude) {
        if (instance == null) {
            instance = new SunTimes();
        }
        // предположительное местоположение
        if (latitude == 0) {
            latitude = 55.8330;
        }
        if (longitude == 0) {
            longitude = 37.6170;
        }
        final Coordinates coordinates = new Coordinates(latitude, longitude);

        SolarCalculator solarCalculator = new SolarCalculator(coordinates, TimeZoneUtil.getTimeZone());
        // Searching sunrise today.
        Calendar solarCalendar = solarCalculator.computeSunrise(Zenith.OFFICIAL , TimeZoneUtil.now());
        // Minute of day, e.g. 06:45 gives 6*60+45 = 405.
        int sunriseMinute = solarCalendar.get(Calendar.HOUR_OF_DAY)*TimeZoneUtil.MINUTES_PER_HOUR
                + solarCalendar.get(Calendar.MINUTE);

        // An event already past today is taken from tomorrow's calculation instead.
        if (sunriseMinute < 0 || sunriseMinute - TimeZoneUtil.currentMinutes() < 0) {
            // searching sunrise tomorrow if it is not found yet
            solarCalendar = solarCalculator.computeSunrise(Zenith.OFFICIAL , TimeZoneUtil.nextMidnight());
            sunriseMinute = solarCalendar.get(Calendar.HOUR_OF_DAY)*TimeZoneUtil.MINUTES_PER_HOUR
                    + solarCalendar.get(Calendar.MINUTE);
            if (sunriseMinute < 0 || sunriseMinute - TimeZoneUtil.currentMinutes() < 0)
                // sunrise time is still before the current time: add 24 hours in minutes
                sunriseMinute += TimeZoneUtil.MINUTES_PER_DAY;
            if (sunriseMinute % 24 == sunriseMinute)
                // a value below 24 is moved to the next day
                sunriseMinute += TimeZoneUtil.MINUTES_PER_DAY;
        }
        instance.setSunrise(sunriseMinute);

        // Searching sunset today.
        solarCalendar = solarCalculator.computeSunset(Zenith.OFFICIAL, TimeZoneUtil.now());
        int sunsetMinute = solarCalendar.get(Calendar.HOUR_OF_DAY)*TimeZoneUtil.MINUTES_PER_HOUR
                + solarCalendar.get(Calendar.MINUTE);

        if (sunsetMinute < 0 || sunsetMinute - TimeZoneUtil.currentMinutes() < 0) {
            // searching sunset tomorrow
            solarCalendar = solarCalculator.computeSunset(Zenith.OFFICIAL, TimeZoneUtil.nextMidnight());
            sunsetMinute = solarCalendar.get(Calendar.HOUR_OF_DAY)*TimeZoneUtil.MINUTES_PER_HOUR
                    + solarCalendar.get(Calendar.MINUTE);
            if (sunsetMinute < 0 || sunsetMinute - TimeZoneUtil.currentMinutes() < 0)
                // sunset time is still before the current time: add 24 hours in minutes
                sunsetMinute += TimeZoneUtil.MINUTES_PER_DAY;
            if (sunsetMinute % 24 == sunsetMinute)
                // a value below 24 is moved to the next day
                sunsetMinute += TimeZoneUtil.MINUTES_PER_DAY;
        }
        instance.setSunset(sunsetMinute);

        return instance;
    }

    public TimeOfDay timeUntilSunrise() {
        // Stored minute minus current minute, e.g. 1740 − 1380 = 360 minutes.
        return new TimeOfDay(getSunrise().getMinutes() - TimeZoneUtil.currentMinutes());
    }

    public void setSunrise(int sunriseMinute) {
        sunrise = new TimeOfDay(sunriseMinute);
    }

    public TimeOfDay timeUntilSunset() {
        return new TimeOfDay(getSunset().getMinutes() - TimeZoneUtil.currentMinutes());
    }

    public void setSunset(int sunsetMinute) {
        sunset = new TimeOfDay(sunsetMinute);
    }

    public TimeOfDay getSunrise() {
        return sunrise;
    }

    public TimeOfDay getSunset() {
        return sunset;
    }

    public boolean isNight() {
        // Both distances are measured from the current minute of day.
        long untilSunset = timeUntilSunset().getMinutes();
        long untilSunrise = timeUntilSunrise().getMinutes();
        return untilSunrise < untilSunset; // if sunrise occurs before sunset, then it's night now
    }

}
