/*
 * Callback for one command: the target CAN id and its value text.
 */
package tdg.ru.canbus.lancia.monitor;

public interface CommandListener {
    void onCommand(int canId, String value);
}
