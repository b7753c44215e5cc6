/*
 * Holds a latitude and longitude pair as BigDecimal values read through getters.
 */
package tdg.ru.canbus.lancia.common.solar;

import java.math.BigDecimal;

/**
 * Координаты
 */
public class Coordinates {

    private BigDecimal latitude;
    private BigDecimal longitude;

    /**
     * Координаты
     *
     * @param latitude  широта
     * @param longitude долгота
     */
    public Coordinates(double latitude, double longitude) {
        // new BigDecimal(double) keeps the double's exact binary value, so 0.1 would not become
        // exactly 0.1.
        this.latitude = new BigDecimal(latitude);
        this.longitude = new BigDecimal(longitude);
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
