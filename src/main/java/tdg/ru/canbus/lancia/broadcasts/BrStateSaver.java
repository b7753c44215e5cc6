/*
 * Copies selected CAN frames into preferences so other code can read their latest values. Frame
 * 0x380 gives the fuel level, 0x603 gives fuel range and odometer, and four other ids are stored
 * as raw text. Each frame is joined into one string, and where a value is needed, it is parsed by
 * a throwaway parser.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;

import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.common.util.JoinUtils;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

/**
 * Saves frames to preferences.
 */
public class BrStateSaver extends IMonitoringReceiver {
    public BrStateSaver() {
        super(0);
    }

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {
        // The bytes are joined with single spaces, e.g. {"0A","1B"} becomes "0A 1B". This is the
        // form parseText and the raw setters receive.
        String value = JoinUtils.join(data, " ");
        switch (id) {

            case 0x380:
                VehicleStatus vehicleStatus = new VehicleStatus();
                vehicleStatus.parseText(value);

                SensorPreferenceFragment.setLastFuel(context, vehicleStatus.getFuelLevel());
                break;

            case 0x603:
                Odometer odometer = new Odometer();
                odometer.parseText(value);

                SensorPreferenceFragment.setFuelLeft(context, odometer.getFuelRange());
                // BrAutoSaveRefueling reads this stored odometer when it creates or matches
                // refuelling records.
                SensorPreferenceFragment.setLastOdometer(context, odometer.getOdometer());
                break;

            case 0x643:
                SensorPreferenceFragment.setCan643Id(context, value);
                break;

            case 0x663:
                SensorPreferenceFragment.setCan663Id(context, value);
                break;

            case 0x286:
                CarPreferenceFragment.saveCan286(context, value);
                break;

            case 0x6E3:
                CarPreferenceFragment.saveCan6E3(context, value);
                break;
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        return true;
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x380, 0x603,
                0x643, 0x663,
                0x286, 0x6E3};
    }
}
