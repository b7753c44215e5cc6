/*
 * Each monitored frame is parsed into a fresh BodyLights object, and only id 0x180 replaces the
 * stored one. The stored frame is therefore swapped whole, not updated in place as in receivers
 * that call updateFrame on one field.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;

import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;

/**
 * Keeps the last received body lights frame.
 */
public class BrPopupScreen extends IMonitoringReceiver {
    private BodyLights popupMessage = new BodyLights();

    public BrPopupScreen() {
        super(-1000);
    }

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {
        BodyLights message = new BodyLights();
        message.updateFrame(data);
        switch (id) {
            case 0x180:
                popupMessage = message;
                break;
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        return true;
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x180};
    }
}
