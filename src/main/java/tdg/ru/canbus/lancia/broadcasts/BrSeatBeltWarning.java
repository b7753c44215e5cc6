/*
 * Combines vehicle status (0x380), seat belt (0x39A) and climate/parking (0x3D8) frames into one
 * state, and after each frame decides whether to open SeatBeltActivity. The checks run in order,
 * and any suppressing condition clears warningShown. The activity therefore opens once each time
 * all of these hold together: the key is in, a belt is unfastened or a door is open, neither
 * parking brake nor parking mode is on, and no lock alert was stored within 2 minutes.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tdg.ru.canbus.lancia.SeatBeltActivity;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.climate.SeatBelts;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class BrSeatBeltWarning extends IMonitoringReceiver {
    private Boolean warningShown = false;
    private VehicleStatus vehicleStateMessage = new VehicleStatus();
    private SeatBelts seatBeltMessage = new SeatBelts();
    private ClimateControl parkingMessage = new ClimateControl();

    public BrSeatBeltWarning() {
        super(0);
    }

    @Override
    protected void onMonitoredValue(final Context context, int id, String[] data) {

        switch (id) {
            case 0x380:
                vehicleStateMessage.updateFrame(data);
                break;

            case 0x39A:
                seatBeltMessage.updateFrame(data);
                break;

            case 0x3D8:
                parkingMessage.updateFrame(data);
                break;
        }

        // Runs after every monitored frame and uses the latest state of all three parsers, not
        // just the one just updated.
        if (vehicleStateMessage.getParkingBrake() || parkingMessage.isModeEnabled()) {
            //parking brake is on (or parking mode is on) => hide everything
            warningShown = false;
        } else if (!vehicleStateMessage.getKeyInserted()) {
            //key is NOT in ignition
            warningShown = false;
        } else if (!seatBeltMessage.isAnyBeltUnfastened() && !vehicleStateMessage.isAnyDoorOpen()) {
            // Seatbelt warning will be shown if doors are open.
            warningShown = false;
        } else if ((System.currentTimeMillis() - ApplicationPreferenceFragment.getLastLockSeatbeltAlert(context)) < 120000l) {
            // Reached when the stored lock-alert time is less than 120000 ms (2 minutes) old. With
            // that time 60 s ago, 60000 is below the limit and the warning stays off.
            warningShown = false;
        } else {
            // The latch stops repeated frames from starting the activity again while the warning
            // condition lasts.
            if (!warningShown) {
                warningShown = true;
                context.startActivity(new Intent(context, SeatBeltActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        super.configureFilter(filter);
        // Lets the receiver hear when the activity closes; onReceive handles this action itself.
        filter.addAction("tdg.ru.canbus.lancia.ui.activities.SeatBeltActivity.finish");
    }

    @Override
    protected boolean isEnabled(final Context context) {
        return "free".equals("pro") && ApplicationPreferenceFragment.isShowSeatBelt(context);
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x39A, 0x380,
                0x3D8};
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This action is handled here rather than passed to the base class. Clearing the latch
        // means the next frame with the warning condition still true starts the activity again.
        if ("tdg.ru.canbus.lancia.ui.activities.SeatBeltActivity.finish".equals(intent.getAction())) {
            warningShown = false;
        } else {
            super.onReceive(context, intent);
        }
    }
}
