/*
 * Confirms deletion of the editor's service item. On the positive button it deletes the row by id
 * through a new DAO, closes that DAO and finishes the editor. Any other button does nothing.
 */
package tdg.ru.canbus.lancia;

import android.app.AlertDialog;
import android.content.DialogInterface;

import tdg.ru.canbus.lancia.service.ServiceDao;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final ServiceItemEditorActivity activity;

    DeleteConfirmListener(ServiceItemEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case AlertDialog.BUTTON_POSITIVE:
            {
                ServiceDao dao = new ServiceDao(activity);
                dao.deleteById(activity.serviceItem.getRowId());
                dao.close();
                // The editor finishes only after the delete and close have both run.
                activity.finish();
            }
            break;
        }
    }
}
