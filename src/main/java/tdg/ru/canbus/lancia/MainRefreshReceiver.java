/*
 * Calls refresh on the MainActivity it was built with for every broadcast it receives, ignoring
 * the intent's contents.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MainRefreshReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainRefreshReceiver(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refresh();
    }
}
