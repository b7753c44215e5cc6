/*
 * Editable copy of the settings that broadcasts them as a command to CAN id 1765 (0x6E5). copyFrom
 * decodes the source's last frame into a new instance by calling parseFrame directly, so the copy
 * keeps no last frame of its own. sendStatus sends only while hasChanges is true, and
 * markAllChanged forces that.
 */
package tdg.ru.canbus.lancia.climate;

import android.content.Context;

import tdg.ru.canbus.lancia.monitor.CommandBus;

public class ClimateSettingsSender extends ClimateSettings {
    protected ClimateSettingsSender() {

    }

    public static ClimateSettingsSender copyFrom(ClimateSettings target) {
        ClimateSettingsSender result = new ClimateSettingsSender();
        result.parseFrame(target.getLastFrame());
        return result;
    }

    public void sendStatus(Context context) {
        if(hasChanges()) {
            String status = buildStatusCommand(context);
            CommandBus.sendCommand(context, 1765, status);
        }
    }

    public void markResetTripA() {
        resetTripA = true;
    }

    public void markResetTripB() {
        resetTripB = true;
    }

    // Makes hasChanges() true, so sendStatus sends the full set
    public void markAllChanged() {
        changed = true;
    }
}
