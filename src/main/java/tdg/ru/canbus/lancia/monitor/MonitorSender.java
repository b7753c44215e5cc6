/*
 * Publishes CAN frames to the rest of the app and, when a sniffer directory is set, appends them
 * to disk. publishValue keeps the last text per CAN id and passes a frame on only when it differs,
 * ignoring case, from the previous one for that id. sendPost always broadcasts a generic
 * monitoring_posts intent and, for a fixed set of ids, a second id-specific one. The constructor
 * registers a CanIdReceiver for monitoring_send broadcasts, which requestMonitoring sends, and
 * destroy unregisters it.
 */
package tdg.ru.canbus.lancia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import tdg.ru.canbus.lancia.common.Destroyable;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class MonitorSender implements Destroyable {
    private BroadcastReceiver receiver = new CanIdReceiver(this);

    /**
     * Keyed by CAN id; cleared and dropped by destroy.
     */
    SparseArray<String> lastValues = new SparseArray<String>();
    private boolean destroyed;
    private Context context;

    public MonitorSender(Context context) {
        this.context = context;
        context.registerReceiver(this.receiver, new IntentFilter("tdg.ru.canbus.lancia.can.monitoring_send"));
    }

    /**
     * Static, so other components can post a value without an instance.
     */
    public static void sendPost(Context context, int canId, String value) {
        Intent intent = new Intent("tdg.ru.canbus.lancia.can.monitoring_posts");
        intent.putExtra("can_id", canId);
        intent.putExtra("can_value", value);
        context.sendBroadcast(intent);

        String action;
        // Each case is the decimal form of the hex id in the action name; 1763 is 0x6E3 and 1765
        // is 0x6E5.
        switch (canId) {
            case 384:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_180";
                break;
            case 641:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_281";
                break;
            case 646:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_286";
                break;
            case 651:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_28b";
                break;
            case 672:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_2A0";
                break;
            case 896:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_380";
                break;
            case 922:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_39a";
                break;
            case 928:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_3a0";
                break;
            case 960:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_3c0";
                break;
            case 984:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_3d8";
                break;
            case 992:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_3e0";
                break;
            case 1379:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_563";
                break;
            case 1539:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_603";
                break;
            case 1603:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_643";
                break;
            case 1635:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_663";
                break;
            case 1763:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_6e3";
                break;
            case 1765:
                action = "tdg.ru.canbus.lancia.can.monitoring_post_6e5";
                break;
            default:
                // Other ids get only the generic broadcast sent above.
                return;
        }
        intent = new Intent(action);
        intent.putExtra("can_id", canId);
        intent.putExtra("can_value", value);
        context.sendBroadcast(intent);
    }

    public static void requestMonitoring(Context context, int... monitoringIds) {
        Intent intent = new Intent("tdg.ru.canbus.lancia.can.monitoring_send");
        // With no ids the broadcast carries no can_id extra at all.
        if (monitoringIds != null && monitoringIds.length > 0) {
            intent.putExtra("can_id", monitoringIds);
        }
        context.sendBroadcast(intent);
    }

    public void publishValue(int canId, String value) {
        String lastValue = lastValues.get(canId);
        // An id seen for the first time, or stored with empty text, is always published; 6E3 01
        // and 6e3 01 count as the same value.
        if (lastValue == null || TextUtils.isEmpty(lastValue) || !lastValue.equalsIgnoreCase(value)) {
            lastValues.put(canId, value);
            this.logValue(context, canId, value);
        }
    }

    @Override
    public void destroy() {
        // Runs once; failures to unregister are printed and ignored.
        if (!destroyed) {
            destroyed = true;
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver = null;
            lastValues.clear();
            lastValues = null;
        }
    }

    protected void logValue(Context context, int canId, String value) {
        // The broadcast goes out before the file write, so a failing write never holds back
        // listeners.
        MonitorSender.sendPost(context, canId, value);
        // Any exception while writing is swallowed, so logging trouble never stops publishing.
        try {
            String snifferPath = ApplicationPreferenceFragment.getSnifferDirectory(context);
            if (!TextUtils.isEmpty(snifferPath)) {
                long time = Calendar.getInstance().getTimeInMillis();
                // One file per id, named by its decimal value, such as 1763.
                File sniffer = new File(snifferPath, String.format("%s", canId));
                // Opened in append mode; each line is millis;value ended by a carriage return.
                FileWriter writer = new FileWriter(sniffer, true);
                try {
                    writer.append(String.format("%s", time));
                    writer.append(";");
                    writer.append(value);
                    writer.append("\r");
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        } catch (Exception e) {

        }
    }
}
