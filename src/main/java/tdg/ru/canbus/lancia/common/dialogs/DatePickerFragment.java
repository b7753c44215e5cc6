/*
 * Wraps a date picker in a dialog fragment. The starting year, month and day come from the
 * argument bundle under the keys "year", "month" and "day", and the chosen date goes to the
 * listener set beforehand.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerFragment extends DialogFragment {
    private int year;
    private int month;
    private int day;

    DatePickerDialog.OnDateSetListener dateSetListener;

    public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener must be set before the dialog is created. The month is passed through
        // unchanged, so it follows the picker's zero-based month numbering.
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }

    /**
     * The fields are filled as soon as arguments are attached, and a missing key reads as 0.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }
}
