/*
 * Finishes the MainActivity it was built with whenever a broadcast it is registered for arrives,
 * whatever the broadcast's contents.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MainFinishReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainFinishReceiver(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
