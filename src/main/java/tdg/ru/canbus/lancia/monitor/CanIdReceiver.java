/*
 * Re-logs CAN values cached in the owning MonitorSender when a broadcast arrives. If the intent
 * carries a non-empty "can_id" int array, only those IDs are logged; otherwise every cached ID is
 * logged, and IDs with no cached value are skipped.
 */
package tdg.ru.canbus.lancia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CanIdReceiver extends BroadcastReceiver {

    final MonitorSender owner;

    CanIdReceiver(MonitorSender sender) {
        owner = sender;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extras bundle or key yields null, which falls into the log-everything branch.
        int[] array = intent.getExtras() != null && intent.getExtras().containsKey("can_id") ? intent.getIntArrayExtra("can_id") : null;
        if (array == null || array.length == 0) {
            int index;
            for (index=0; index<owner.lastValues.size(); index++) {
                int canId = owner.lastValues.keyAt(index);
                String value = owner.lastValues.get(canId);
                if (value != null) owner.logValue(context, canId, value);
            }
        } else for (int canId : array) {
            String v = owner.lastValues.get(canId);
            if (v != null) {
                owner.logValue(context, canId, v);
            }
        }
    }
}
