/*
 * Opens ParkingActivity when the 0x3D8 frame reports parking mode, once for each period the mode
 * stays on. The 0x380 parser is updated too, but the decision reads only the climate parser. A
 * 0x380 frame still re-runs the check.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tdg.ru.canbus.lancia.ParkingActivity;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class BrShowParkingActivity extends IMonitoringReceiver {
    private boolean parkingShown = false;
    private VehicleStatus vehicleStateMessage = new VehicleStatus();
    private ClimateControl parkingMessage = new ClimateControl();

    public BrShowParkingActivity() {
        super(1000);
    }

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {

        switch (id) {
            case 0x380:
                vehicleStateMessage.updateFrame(data);
                break;


            case 0x3D8:
                parkingMessage.updateFrame(data);
                break;
        }

        // isParsed keeps the screen closed until a 0x3D8 frame has arrived. Mode off resets the
        // latch, so the next activation opens the screen again.
        if (parkingMessage.isParsed() && parkingMessage.isModeEnabled()) {
            if (!parkingShown) {
                parkingShown = true;
                context.startActivity(new Intent(context, ParkingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            parkingShown = false;
        }
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        super.configureFilter(filter);
        filter.addAction("tdg.ru.canbus.lancia.ui.activities.ParkingActivity.finish");
    }

    @Override
    protected boolean isEnabled(final Context context) {
        return "free".equals("pro") && ApplicationPreferenceFragment.isShowParkingActivity(context);
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x380, 0x3D8};
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing the latch when the activity finishes means a later frame with the mode still on
        // reopens it.
        if ("tdg.ru.canbus.lancia.ui.activities.ParkingActivity.finish".equals(intent.getAction())) {
            parkingShown = false;
        } else {
            super.onReceive(context, intent);
        }
    }
}
