/*
 * Receives in-app command broadcasts and hands each to a CommandListener, while sendCommand sends
 * such broadcasts from anywhere. The receiver is registered in the constructor and released by
 * destroy, which acts only once.
 */
package tdg.ru.canbus.lancia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import tdg.ru.canbus.lancia.common.Destroyable;

public class CommandBus implements Destroyable {
    private Context context;
    private BroadcastReceiver receiver = new CommandReceiver(this);
    CommandListener listener;
    private boolean closed;

    public CommandBus(Context target) {
        context = target;
        IntentFilter filter = new IntentFilter("tdg.ru.canbus.lancia.post.command_to_can");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this
        // app's own package reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, filter);
        }
    }

    @Override
    public void destroy() {
        if(!closed) {
            closed = true;
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver = null;
            listener = null;
            context = null;
        }
    }

    public static void sendCommand(Context context, int canId, String value) {
        Intent intent = new Intent("tdg.ru.canbus.lancia.post.command_to_can");
        // Limiting the intent to this package keeps delivery inside the app; can_id and
        // message_value are the keys CommandReceiver reads.
        intent.setPackage(context.getPackageName());
        intent.putExtra("can_id", canId);
        intent.putExtra("message_value", value);
        context.sendBroadcast(intent);
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }
}
