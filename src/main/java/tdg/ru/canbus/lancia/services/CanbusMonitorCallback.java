package tdg.ru.canbus.lancia.services;

import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.monitor.MonitorListener;

class CanbusMonitorCallback implements MonitorListener {
    final CanbusService service;

    CanbusMonitorCallback(CanbusService service) {
        this.service = service;
    }

    @Override
    public void onConnected() {
        service.updateState(CanbusState.Worked, null);
    }

    @Override
    public void onInitialized(String message) {
        // Once the adapter is initialized monitoring starts, as long as a monitor still exists.
        if (service.monitor != null)
            service.monitor.startMonitoring();
    }

    @Override
    public void onDisconnected() {
        service.updateState(CanbusState.Paused, null);
    }

    @Override
    public void onError(String message) {
        FileLogger.logDebug(this.getClass(),
                "listenerCanbusMonitoring - onError");
        // A monitor error stops the service and uses the message as the error text.
        service.stopWithError(message);
    }

    @Override
    public void onStatus(String message) {
        // A status message from the monitor (initializing) moves the state to Initialized.
        service.updateState(CanbusState.Initialized, message);
    }
}
