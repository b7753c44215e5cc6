/*
 * Calls refresh on the TripPage it was built with for each broadcast it receives; TripPage
 * registers it while shown.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefuelReceiver extends BroadcastReceiver {
    final TripPage page;

    RefuelReceiver(TripPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        page.refresh();
    }
}
