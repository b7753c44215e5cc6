/*
 * Lists steering buttons with two masks each: SteeringButtons tests pattern1 against data byte 1
 * and pattern2 against data byte 2, in declaration order.
 */
package tdg.ru.canbus.lancia.climate;

public enum ButtonCode {
    UNKNOWN(0, 0),
    BUTTON_DOWN(0x08, 0x00),
    BUTTON_UP(0x10, 0x00),
    BUTTON_SRC(0x04, 0x00),
    BUTTON_MUTE(0x20, 0x00),
    BUTTON_MINUS(0x40, 0x00),
    BUTTON_PLUS(0x80, 0x00),
    BUTTON_WINDOWS(0x00, 0x40),
    BUTTON_PHONE(0x00, 0x80);
    int pattern1;
    int pattern2;

    ButtonCode(int pattern1, int pattern2) {
        this.pattern1 = pattern1;
        this.pattern2 = pattern2;
    }
}
