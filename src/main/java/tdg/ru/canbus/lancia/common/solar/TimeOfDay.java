/*
 * Wraps a minute count and prints it as hh:mm.
 */
package tdg.ru.canbus.lancia.common.solar;

public class TimeOfDay {

    private long minutes;

    public TimeOfDay(int minutes) {
        this.minutes = minutes;
    }

    public TimeOfDay(long minutes) {
        this.minutes = minutes;
    }

    public boolean isUnset() {
        // Integer.MAX_VALUE and Integer.MIN_VALUE mark an unset time, printed as --:--.
        return minutes == Integer.MAX_VALUE || minutes == Integer.MIN_VALUE;
    }

    public long getMinutes() {
        return minutes;
    }

    @Override
    public String toString() {
        // Hours wrap at 24: 1500 minutes prints 01:00.
        return (isUnset()) ? "--:--" : String.format("%02d:%02d",
                (minutes / 60) % 24,
                minutes % 60);
    }
}
