/*
 * Applies the period type picked from a list dialog. It shows the type's name and stores its id as
 * the item's alert-days type when that id differs.
 */
package tdg.ru.canbus.lancia;

import android.app.AlertDialog;
import android.content.DialogInterface;

import tdg.ru.canbus.lancia.common.PeriodType;

class ServiceListSelectListener implements DialogInterface.OnClickListener
{
    final ServiceItemEditorActivity activity;

    ServiceListSelectListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // The adapter entry at the clicked position is cast to PeriodType and fails if it is any
        // other kind of object.
        PeriodType item = (PeriodType) alertDialog.getListView().getAdapter().getItem(which);
        activity.periodTypeView.setText(item.getName());
        if (item.getId() != activity.serviceItem.getAlertDaysType())
        {
            activity.serviceItem.setAlertDaysType(item.getId());
        }
    }
}
