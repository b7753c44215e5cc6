/*
 * Reloads the refueling page's trip record from storage on each broadcast it receives, ignoring
 * the intent's contents.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefuelingTripChangeReceiver extends BroadcastReceiver {
    final RefuelingTripPage owner;

    RefuelingTripChangeReceiver(RefuelingTripPage owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.refreshRecord();
    }
}
