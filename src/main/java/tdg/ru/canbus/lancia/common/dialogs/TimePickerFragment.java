/*
 * Shows a 24-hour time picker in a dialog fragment. It starts at the hour and minute from the
 * argument bundle and reports the choice to the listener set beforehand.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerFragment extends DialogFragment{
    private int hour;
    private int minute;

    TimePickerDialog.OnTimeSetListener timeSetListener;

    public void setTimeSetListener(TimePickerDialog.OnTimeSetListener listener){
        this.timeSetListener = listener;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), timeSetListener, hour, minute, true);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        hour = args.getInt("hour");
        minute = args.getInt("minute");
    }
}
