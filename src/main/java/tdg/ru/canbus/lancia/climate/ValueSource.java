/*
 * Declares trip figures: average speed, distance, average consumption and time text, plus update.
 */
package tdg.ru.canbus.lancia.climate;

public interface ValueSource {
    int getAverageSpeed();
    float getDistance();
    float getAverageConsumption();
    CharSequence getTimeText();
    void update();
}
