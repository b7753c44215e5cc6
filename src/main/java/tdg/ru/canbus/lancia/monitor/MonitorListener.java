package tdg.ru.canbus.lancia.monitor;

/**
 * Callbacks a monitor reports through; every payload is plain text.
 */
public interface MonitorListener {

    void onError(String message);

    void onData(String message);

    void onStatus(String status);

    void onConnected();

    void onDisconnected();
}
