/*
 * Lists service types loaded from a string array resource, each with its one-based array position
 * as id, sorted by name. With includeAll false, the first entry (id 1) is left out.
 * findServiceType builds a single entry straight from the resource without an adapter. getView
 * reuses rows through a view holder kept in the row tag.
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

public class ServiceTypeAdapter extends BaseAdapter {    
	private final List items = new ArrayList();
	
	private Context context;
	
	public ServiceTypeAdapter(Context context) {
		this.context = context;
	}
	
	public static ServiceTypeAdapter createServiceAdapter(Context context, boolean includeAll) {
        ServiceTypeAdapter adapter = new ServiceTypeAdapter(context);
        String[] serviceTypes = context.getResources().getStringArray(R.array.bm_service_types);
        for (int i = 0; i < serviceTypes.length; i++) {
        	// Skipping by id keeps the other ids unchanged: with includeAll false the list holds
        	// ids 2, 3 and so on, without renumbering.
        	if (!includeAll && (i + 1) == 1) continue;
        	adapter.addItem(i + 1, serviceTypes[i]);
        }
        adapter.sortItems();
        return adapter;
	}
	
	/**
	 * Looks up by id directly in the array: id 3 gives the third entry, and ids below 1 or past
	 * the array length return null.
	 */
	public static ServiceType findServiceType(Context context, int serviceTypeId) {
		String[] serviceTypes = context.getResources().getStringArray(R.array.bm_service_types);
		ServiceType type = null;
        for (int i = 0; i < serviceTypes.length; i++) {
        	if ((i + 1) == serviceTypeId) {
        		type = new ServiceType(i + 1, serviceTypes[i]);
        		break;
        	}
        }
        return type;
	}
	
	/**
	 * Searches only the adapter's items, so id 1 is not found when includeAll was false.
	 */
	public ServiceType findById(int id) {
		for (Object obj : items) {
			ServiceType type = (ServiceType)obj;
			if (type.getId() == id) return type;
		}
		return null;
	}
	
	public void sortItems() {
		Collections.sort(items, new ServiceTypeComparator(this));
	}

	public void addItem(int id, String name) {
        ServiceType objectItem = new ServiceType(id, name);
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
        return ((ServiceType) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ServiceTypeViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        // New rows get an inflated dialog item layout and a holder cached in the tag; recycled
        // rows reuse that holder.
        if (row == null) {
            holder = new ServiceTypeViewHolder(this);
            row = inflater.inflate(android.R.layout.select_dialog_item, null);
            holder.label = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);
        } else {
            holder = (ServiceTypeViewHolder) row.getTag();
        }

        ServiceType object = (ServiceType) items.get(position);
        holder.label.setText(object.getName());

        return row;
    }

}
