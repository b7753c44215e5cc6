/*
 * Watches frame 0x380 and turns rises in fuel level into refuelling service records. Each parsed
 * frame is compared with the level saved in preferences. A drop only lowers the saved level. A
 * rise of more than 5 adds the difference to a type-1 record, reusing the record the DAO finds
 * when its odometer is within 4 of the current reading. The new level is then saved.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;
import android.content.IntentFilter;

import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceRefuelingPreferenceFragment;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;

public class BrAutoSaveRefueling extends IMonitoringReceiver {
    /**
     * Created on the first 0x380 frame that passes the preference check, then kept for later
     * frames.
     */
    private ServiceDao dao;
    /**
     * One parser is reused for every frame, so updateFrame feeds the same object across calls.
     */
    private VehicleStatus message = new VehicleStatus();

    public BrAutoSaveRefueling() {
        super(-1000);
    }

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {
        boolean newRec = true;

        switch (id) {
            case 0x380:
                // check preferences.
                if (!ServiceRefuelingPreferenceFragment.isAutoSaveRefueling(context)) {
                    break;
                }

                // Read before the frame is parsed; it is the odometer BrStateSaver stores from
                // frame 0x603, not a value from this frame.
                final int odometer = SensorPreferenceFragment.getLastOdometer(context);

                if (null == dao) {
                    dao = new ServiceDao(context);
                }

                message.updateFrame(data);

                if (message.isParsed()) {
                    int fuelLevel = message.getFuelLevel();
                    // Zero or negative levels are ignored and leave the saved level unchanged.
                    if (fuelLevel <= 0) {
                        break;
                    }

                    int lastValue = SensorPreferenceFragment.getRefuelingLastValue(context);
                    // Following every drop keeps the saved value at the lowest level since the
                    // last record, so the next rise is measured from it. Rises of 1 to 5 change
                    // nothing: with 20 saved, a reading of 23 is skipped, and a later 26 gives 6
                    // and is recorded.
                    if (fuelLevel < lastValue) {
                        SensorPreferenceFragment.setRefuelingLastValue(context, fuelLevel);
                    } else if ((fuelLevel - lastValue) > 5) {
                        // process only significant difference.
                        ServiceRecord record = dao.findByVolumeType(1);

                        // An odometer difference under 5 in either direction counts as the same
                        // stop. For example, a record at 1000 and a current reading of 1003 differ
                        // by 3, so this fill is added to that record instead of creating a new
                        // one.
                        if ((null != record) && (Math.abs(odometer - record.getOdometer()) < 5)) {
                            newRec = false;
                        } else {
                            record = new ServiceRecord(1);
                            record.setOdometer(odometer);
                        }

                        // Latitude and longitude are filled only while still zero, so an updated
                        // record keeps its first position.
                        if (record.getLat() == 0) {
                            record.setLat(SensorPreferenceFragment.getLatitude(context));
                        }
                        if (record.getLon() == 0) {
                            record.setLon(SensorPreferenceFragment.getLongitude(context));
                        }

                        // Volume accumulates: a record holding 10 and a rise from 20 to 30 ends
                        // with 20, while the total holds the level after filling.
                        record.setVolume(record.getVolume() + fuelLevel - lastValue);
                        record.setTotalValue(fuelLevel);

                        if (newRec) {
                            dao.insertService(record);
                        } else {
                            dao.updateService(record);
                        }

                        // Saving the new level makes the next rise count from here, so the same
                        // fill is not added twice.
                        SensorPreferenceFragment.setRefuelingLastValue(context, fuelLevel);
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        return "free".equals("pro");
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x380};
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        filter.addAction("tdg.ru.canbus.lancia.gps.location.change");
        super.configureFilter(filter);
    }
}
