/*
 * Callbacks a monitor uses to report errors, status text, initialization and connection changes.
 */
package tdg.ru.canbus.lancia.monitor;

public interface MonitorListener {

    void onError(String message);

    void onStatus(String message);

    void onInitialized(String message);

    void onConnected();

    void onDisconnected();
}
