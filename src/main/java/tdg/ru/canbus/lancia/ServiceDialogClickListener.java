/*
 * Handles the alert question asked before saving a service item. The positive button saves the
 * step alerts and the distance alert first.
 */
package tdg.ru.canbus.lancia;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ServiceDialogClickListener implements DialogInterface.OnClickListener
{
    final ServiceItemEditorActivity activity;

    ServiceDialogClickListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == AlertDialog.BUTTON_POSITIVE)
        {
            activity.saveStepAlerts();
            activity.saveDistanceAlert();
        }
        // Runs for every button, so the item is saved even when the alerts are declined.
        activity.saveItem();
    }
}
