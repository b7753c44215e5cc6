/*
 * Handles adapter connection events for CanbusService, reading and replacing its shared connector,
 * monitor and handler fields. A successful connection creates a CAN monitor, wires it to the
 * service's monitor listener and to the connector as its value listener, then starts it. A
 * disconnect tears down both the connector and the monitor. It then either reschedules the start
 * task after two seconds or stops the service, depending on the auto-reconnect preference.
 * Connection errors stop the service with the error text.
 */
package tdg.ru.canbus.lancia.services;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.obd.device.ConnectionCallback;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.monitor.CanMonitor;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

class CanbusConnectionCallback implements ConnectionCallback {
    final CanbusService service;

    CanbusConnectionCallback(CanbusService service) {
        this.service = service;
    }

    @Override
    public void onDisconnected(String message) {
        // The old connector and its monitor are dropped, so the next CanbusStartTask run creates
        // fresh ones.
        if (service.deviceConnector != null)
            service.deviceConnector.disconnect();

        service.deviceConnector = null;
        if (service.monitor != null)
            service.monitor.destroy();
        service.monitor = null;
        service.updateState(CanbusState.NoConnection, message);

        if (ApplicationPreferenceFragment
                .isAutoReconnect(service.getBaseContext())) {
            // handler is set to null by onDestroy, so a disconnect that arrives after teardown
            // schedules nothing.
            if (service.handler != null)
                service.handler.postDelayed(service.connectTask, 2000);
        } else {
            service.stopSelf();
        }
    }

    @Override
    public void onConnected(String message) {

        FileLogger.logDebug(this.getClass(), "onConnected");
        service.updateState(CanbusState.Connection, message);
        service.monitor = CanMonitor.create(service.getBaseContext());
        // CanMonitor.create can return null; that ends the service with an error instead of
        // leaving the connection unmonitored.
        if (service.monitor == null) {
            service.stopWithError(service.getString(R.string.no_monitoring_for_device));
        } else {
            service.monitor.setMonitorListener(service.monitorListener);
            // The connector is set as the receiver of the values the monitor produces.
            service.monitor.setValueListener(service.deviceConnector);
            service.monitor.start();
        }
    }

    @Override
    public void onConnectionError(String message) {
        FileLogger.logDebug(this.getClass(),
                "listenerDeviceConnection - onError");
        service.stopWithError(message);
    }

    @Override
    public void onConnecting(String message) {
        service.updateState(CanbusState.Connection, message);
    }
}
