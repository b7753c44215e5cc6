package tdg.ru.canbus.lancia.obd.device;

/**
 * Connection events of a DeviceConnector, delivered on the main looper.
 */
public interface ConnectionCallback {

    void onConnecting(String message);

    void onConnected(String message);

    void onConnectionError(String message);

    void onDisconnected(String message);
}
