/*
 * Supplies the grid with one cell per File in the order the builder adds them. Each cell shows an
 * icon and a possibly shortened name. The entry equal to the current directory's parent is drawn
 * as a back arrow labelled "..", using the builder's current path and icon ids.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.R;

class FileListAdapter extends BaseAdapter {
    final FileDialogBuilder builder;
    private Context context;
    private List items = new ArrayList();

    public FileListAdapter(FileDialogBuilder builder, Context context) {
        super();
        this.builder = builder;
        this.context = context;
    }

    /**
     * Returns null instead of throwing for a negative or too-large position.
     */
    public File getFile(int position) {
        return items != null && position >= 0 && position < items.size() ? (File) items.get(position) : null;
    }

    public void clearItems() {
        if (items != null) this.items.clear();
    }

    public void addFile(File file) {
        if (items == null) items = new ArrayList();
        items.add(file);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled cell together with the holder stored in its tag. The row layout is
     * inflated only when no cell is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder(this);
            convertView = inflater.inflate(R.layout.gallery_row, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.gr_image);
            holder.label = (TextView) convertView.findViewById(R.id.gr_text);
            convertView.setTag(holder);
        } else holder = (FileViewHolder) convertView.getTag();

        // The match is by path string, so the parent entry is found wherever it sits.
        if (((File) items.get(position)).getPath().equals(new File(builder.currentPath).getParent())) {
            holder.icon.setImageResource(R.drawable.ic_action_back);
            holder.label.setText("..");
        } else {
            // The icon ids are 0 unless they were set on the builder.
            holder.icon.setImageResource(((File) items.get(position))
                    .isDirectory() ? builder.directoryIcon : builder.fileIcon);

            // Names over ten characters are cut to six plus an ellipsis, so "document.pdf" shows
            // as "docume...". Names of exactly ten characters stay whole.
            if (((File) items.get(position)).getName().length() > 10) {
                holder.label.setText(((File) items.get(position)).getName()
                        .substring(0, 6) + "...");
            } else {
                holder.label.setText(((File) items.get(position)).getName());
            }
        }
        return convertView;
    }
}
