/*
 * Reacts to taps in the file grid. A directory becomes the current path and the grid reloads. A
 * file toggles the selection, and in Simple mode with a shown dialog it is confirmed at once
 * through the callback.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final FileDialogBuilder builder;
    final Context context;

    ItemClickListener(FileDialogBuilder builder, Context context) {
        this.builder = builder;
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
        File file = adapter.getFile(position);

        if (file.isDirectory()) {
            builder.currentPath = file.getPath();
            builder.loadFiles(adapter);
        } else {
            // Tapping the already selected file again clears the selection instead.
            if (position != builder.selectedPosition) {
                builder.selectedPosition = position;

                if (builder.dialog != null && builder.selectionMode == SelectionMode.Simple) {
                    SelectionResult result = new SelectionResult(builder);
                    builder.callback.onNameConfirmed(parent.getItemAtPosition(builder.selectedPosition).toString(), result);
                    // The callback can reject the entry by setting an error on the result. The
                    // selection is then undone and the message shown, and the method returns
                    // before redrawing while the dialog stays open.
                    if (result.isError()) {
                        builder.selectedPosition = -1;
                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    builder.dialog.dismiss();
                }
            } else builder.selectedPosition = -1;
            adapter.notifyDataSetChanged();
        }
    }
}
