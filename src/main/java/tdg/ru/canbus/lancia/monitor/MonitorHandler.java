/*
 * Turns monitor message codes into listener calls on the thread whose Looper created it: 1
 * connected, 2 disconnected, 3 error, 4 status, 5 initialized; other codes are ignored.
 */
package tdg.ru.canbus.lancia.monitor;

import android.os.Handler;
import android.os.Message;

class MonitorHandler extends Handler {
    private MonitorListener listener;

    public MonitorHandler(MonitorListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if(listener == null) return;
        String message = null;
        // Only messages posted with text carry this key; code 5 is posted without text, so
        // onInitialized receives null.
        if(msg.getData() != null && msg.getData().containsKey("message")) {
            message = msg.getData().getString("message");
        }
        switch (msg.what) {
            case 1:
                listener.onConnected();
                break;
            case 2:
                listener.onDisconnected();
                break;
            case 3:
               listener.onError(message);
                break;
            case 4:
               listener.onStatus(message);
                break;
            case 5:
               listener.onInitialized(message);
                break;
       }
    }

}
