/*
 * Unpacks command broadcasts for its owning CommandBus and forwards them to that bus's current
 * listener.
 */
package tdg.ru.canbus.lancia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CommandReceiver extends BroadcastReceiver {
    final CommandBus owner;

    CommandReceiver(CommandBus canCommand) {
        owner = canCommand;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first, so broadcasts after destroy or before setListener are ignored.
        if(owner.listener == null) return;
        String action = intent.getAction();
        if("tdg.ru.canbus.lancia.post.command_to_can".equals(action)) {
            int canId = intent.getIntExtra("can_id", -1);
            // A missing can_id defaults to -1 and is dropped, as are null or empty values.
            if(canId < 0) return;
            String value = intent.getStringExtra("message_value");
            if(value == null || value.equals("")) return;
            owner.listener.onCommand(canId, value);
        }
    }
}
