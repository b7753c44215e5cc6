/*
 * Ends the whole process with status 1 when either of the two sleep actions arrives. These are the
 * same actions CanbusService registers this receiver for in onCreate, and the exit skips the
 * normal service teardown.
 */
package tdg.ru.canbus.lancia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CanbusShutdownReceiver extends BroadcastReceiver {
    final CanbusService service;

    CanbusShutdownReceiver(CanbusService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.hklt.kzcar.sleep".equals(intent.getAction()) || "com.android.hklt.kzcar.accoff_nosleep".equals(intent.getAction()))
            System.exit(1);
    }
}
