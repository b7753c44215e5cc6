/*
 * Applies the service type picked from a list dialog. It always shows the type's name. Only when
 * the type differs from the item's current one does it store the new id and reset the distance
 * step, period step and period type fields to the defaults resolved for that type.
 */
package tdg.ru.canbus.lancia;

import android.app.AlertDialog;
import android.content.DialogInterface;

import tdg.ru.canbus.lancia.common.ServiceType;

class ServiceItemSelectListener implements DialogInterface.OnClickListener
{
    final ServiceItemEditorActivity activity;

    ServiceItemSelectListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // The adapter entry at the clicked position is cast to ServiceType. The cast fails if the
        // adapter holds any other kind of object.
        ServiceType item = (ServiceType) alertDialog.getListView().getAdapter().getItem(which);
        activity.itemTypeView.setText(item.getName());
        // Picking the same type again leaves any values the user already edited untouched.
        if (item.getId() != activity.serviceItem.getVolumeTypeId())
        {
            activity.serviceItem.setVolumeTypeId(item.getId());
            activity.distanceAlertEdit.setText(String.valueOf(activity.resolveDistanceStep(item.getId())));
            activity.periodStepEdit.setText(String.valueOf(activity.resolvePeriodStep(item.getId())));
            activity.periodTypeView.setText(activity.periodTypes.findById(activity.resolvePeriodType(item.getId())).getName());
        }
    }
}
