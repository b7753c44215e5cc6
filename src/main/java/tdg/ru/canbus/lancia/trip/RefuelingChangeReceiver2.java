package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only reloads the record; the display catches up on the next updateValues call.
 */
class RefuelingChangeReceiver2 extends BroadcastReceiver {
    final RefuelingTripPage owner;

    RefuelingChangeReceiver2(RefuelingTripPage value) {
        this.owner = value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.refreshRecord();
    }
}
