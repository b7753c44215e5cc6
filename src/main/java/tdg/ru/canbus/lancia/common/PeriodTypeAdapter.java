/*
 * List adapter of period types for dialogs. createPeriodAdapter loads names from a string array
 * resource, gives each its one-based array position as id, and sorts by name, so list position and
 * id can differ. getItemId and findById work by that id, and getView reuses rows through a view
 * holder stored in the row tag.
 */
package tdg.ru.canbus.lancia.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tdg.ru.canbus.lancia.R;

public class PeriodTypeAdapter extends BaseAdapter {    
	/**
	 * Raw list that holds only PeriodType; the casts in findById, getItemId and getView rely on
	 * that.
	 */
	private final List items = new ArrayList();
	
	private Context context;
	
	public PeriodTypeAdapter(Context context) {
		this.context = context;
	}
	
	public static PeriodTypeAdapter createPeriodAdapter(Context context) {
        PeriodTypeAdapter adapter = new PeriodTypeAdapter(context);
        String[] periodTypes = context.getResources().getStringArray(R.array.bm_period_types);
        for (int i = 0; i < periodTypes.length; i++) {
        	// Ids start at 1: the first array entry gets id 1, the third gets id 3.
        	adapter.addItem(i + 1, periodTypes[i]);
        }
        adapter.sortItems();
        return adapter;
	}
	
	/**
	 * Linear scan that returns null when no item has the id.
	 */
	public PeriodType findById(int id) {
		for (Object obj : items) {
			PeriodType type = (PeriodType)obj;
			if (type.getId() == id) return type;
		}
		return null;
	}
	
	public void sortItems() {
		Collections.sort(items, new PeriodTypeComparator(this));
	}

	public void addItem(int id, String name) {
        PeriodType objectItem = new PeriodType(id, name);
        items.add(objectItem);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return ((PeriodType) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        PeriodTypeViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A fresh row is inflated and its text view cached in the tag; a recycled row reuses the
        // cached holder.
        if (row == null) {
            holder = new PeriodTypeViewHolder(this);
            row = inflater.inflate(android.R.layout.select_dialog_item, null);
            holder.label = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);
        } else {
            holder = (PeriodTypeViewHolder) row.getTag();
        }

        PeriodType object = (PeriodType) items.get(position);
        holder.label.setText(object.getName());

        return row;
    }

}
