package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Приемщик события изменения списка записей обслуживания
 * Receiver for change service list event
 */
class RefuelingServiceChangeReceiver extends BroadcastReceiver {
    final RefuelingServicePage page;

    RefuelingServiceChangeReceiver(RefuelingServicePage owner) {
        page = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 reloads with the stored filter, keeping the category the user last picked.
        page.loadAlerts(-1);
    }
}
