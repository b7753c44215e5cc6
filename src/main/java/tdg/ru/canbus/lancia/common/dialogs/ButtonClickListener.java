/*
 * Handles the dialog's OK button. When a callback is set, it reports the highlighted grid entry,
 * or the directory currently shown when nothing is highlighted.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.content.DialogInterface;

class ButtonClickListener implements DialogInterface.OnClickListener {
    final FileDialogBuilder builder;

    ButtonClickListener(FileDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (builder.callback != null) {
            SelectionResult result = new SelectionResult(builder);
            // A position of -1 means no file is highlighted. The grid item is a File, whose
            // toString gives its full path rather than only its name.
            if (builder.selectedPosition > -1) {
                builder.callback.onNameConfirmed(builder.gridView.getItemAtPosition(builder.selectedPosition).toString(), result);
            } else {
                builder.callback.onPathConfirmed(builder.currentPath, result);
            }
        }
    }
}
