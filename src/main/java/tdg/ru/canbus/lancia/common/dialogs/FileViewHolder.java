/*
 * Caches a grid cell's icon and label views so a recycled cell can be refilled without looking
 * them up again.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.widget.ImageView;
import android.widget.TextView;

public class FileViewHolder {
    final FileListAdapter adapter;

    public ImageView icon;
    public TextView label;

    public FileViewHolder(FileListAdapter adapter) {
        this.adapter = adapter;
    }
}
