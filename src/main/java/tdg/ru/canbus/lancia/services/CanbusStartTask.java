/*
 * Opens the adapter connection and runs on the service's handler, first at start and again on each
 * auto-reconnect. A null connector stops the service with an error. Otherwise the connection
 * callback is attached before connect() is called, so the service receives events from the
 * attempt.
 */
package tdg.ru.canbus.lancia.services;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.obd.device.DeviceConnector;

class CanbusStartTask implements Runnable {
    final CanbusService service;

    CanbusStartTask(CanbusService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.deviceConnector = DeviceConnector.create(service.getBaseContext());
        if (service.deviceConnector == null) {
            service.stopWithError(service.getString(R.string.not_select_device));
        } else {
            service.deviceConnector.setListener(service.connectionListener);
            service.deviceConnector.connect();
        }
    }
}
