/*
 * Named zenith angles in degrees, stored as BigDecimal; the offsets add 18, 12 and 6 degrees to
 * 90.
 */
package tdg.ru.canbus.lancia.common.solar;

import java.math.BigDecimal;

/**
 * Зенитный угол
 */
public class Zenith {

    public static final Zenith ASTRONOMICAL = new Zenith(90 + 18);
    public static final Zenith NAUTICAL = new Zenith(90 + 12);
    public static final Zenith CIVIL = new Zenith(90 + 6);
    public static final Zenith OFFICIAL = new Zenith(90.8333);
    private final BigDecimal zenith;

    public Zenith(double degrees) {
        // BigDecimal.valueOf goes through Double.toString, so 90.8333 stays 90.8333.
        zenith = BigDecimal.valueOf(degrees);
    }

    public BigDecimal getAngle() {
        return zenith;
    }
}
