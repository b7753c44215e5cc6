/*
 * Stores the hour and minute picked in the dialog on the editor activity, then refreshes its date
 * and time views.
 */
package tdg.ru.canbus.lancia;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class ServiceTimeSetListener implements TimePickerDialog.OnTimeSetListener
{
    final ServiceItemEditorActivity activity;

    ServiceTimeSetListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        activity.hour = hourOfDay;
        activity.minute = minute;
        activity.updateDateTimeViews();
    }
}
