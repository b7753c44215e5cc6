/*
 * Stores the date picked in the dialog on the editor activity, then refreshes its date and time
 * views. The month is stored as the picker gives it, counting from zero.
 */
package tdg.ru.canbus.lancia;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class ServiceDateSetListener implements DatePickerDialog.OnDateSetListener
{
    final ServiceItemEditorActivity activity;

    ServiceDateSetListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
    {
        activity.year = year;
        activity.month = month;
        activity.day = dayOfMonth;
        activity.updateDateTimeViews();
    }
}
