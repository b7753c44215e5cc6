/*
 * Handles a pick in the add dialog of RefuelingServicePage. It reads the chosen item's id from the
 * dialog's own list adapter and starts the service item editor for that type, passing the page's
 * context and night mode.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import tdg.ru.canbus.lancia.ServiceItemEditorActivity;

/**
 * Обрабочик выбора типа записи обслуживания.
 * Handler for service record type select.
 */
class ServiceAddDialogListener implements DialogInterface.OnClickListener {
    final RefuelingServicePage page;

    ServiceAddDialogListener(RefuelingServicePage owner) {
        page = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog dlg = (AlertDialog) dialog;
        // getItemId returns a long, which is cast to the int type id that is put in the editor
        // extra.
        int id = (int) dlg.getListView().getAdapter().getItemId(which);
        Intent itemEditor = new Intent(page.context, ServiceItemEditorActivity.class);
        itemEditor.putExtra("isNightMode", page.nightMode);
        itemEditor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        itemEditor.putExtra(ServiceItemEditorActivity.EXTRA_TYPE_ID, id);
        page.context.startActivity(itemEditor);
    }
}
