/*
 * Binds a list of ServiceRecord entries to list rows, one row per record, and opens the record
 * editor when a row is tapped. Every add, insert, remove, clear and sort changes the list under a
 * private lock, then calls notifyDataSetChanged so the list view redraws. getView builds or reuses
 * a row and caches its child views in a ServiceRowHolder kept as a tag. It fills the row either as
 * a refueling row (volume type 1) or as a service row with distance and date reminders. The holder
 * also carries the record on display, which onClick reads to pass the record's row id to the
 * editor.
 */
package tdg.ru.canbus.lancia.service;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.ServiceItemEditorActivity;
import tdg.ru.canbus.lancia.common.DateUtils;
import tdg.ru.canbus.lancia.common.ServiceType;
import tdg.ru.canbus.lancia.common.ServiceTypeAdapter;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceItemStore;

/**
 * Extends the raw ArrayAdapter type, so the Object overrides below cast their argument to
 * ServiceRecord and throw ClassCastException for anything else.
 */
public class ServiceItemAdapter extends ArrayAdapter implements View.OnClickListener {

	/**
	 * Checked by every mutator before notifying, and notifyDataSetChanged sets it back to true;
	 * this class never sets it false, so every change currently redraws.
	 */
	private boolean notifyOnChange = true;
	/**
	 * Guards structural changes to items; getCount and getView read the list without taking it.
	 */
	private final Object lock = new Object();	
	/**
	 * The list object given to the constructor and also handed to the superclass, so changes made
	 * through it alter the caller's list.
	 */
	private List items;
	
	public ServiceItemAdapter(Context context, List records) {
		super(context, R.layout.row_service, records);
		items = records;
	}
	
	/**
	 * Appends at the end; the notification happens outside the lock, so view callbacks do not run
	 * while it is held.
	 */
	public void addItem(ServiceRecord item) {
		synchronized (lock) {
			items.add(item);
		}
        if (notifyOnChange) notifyDataSetChanged();
	}
	
	/**
	 * Follows List.add(index, item): index must lie between 0 and the current size, otherwise
	 * IndexOutOfBoundsException is thrown.
	 */
	public void insertItem(ServiceRecord item, int index) {
		synchronized (lock) {
			items.add(index, item);
		}
        if (notifyOnChange) notifyDataSetChanged();
	}
	
	public void add(Object object) {
		addItem((ServiceRecord) object);
	}
	/**
	 * Removes the first element equal to item; a record not in the list leaves it unchanged but
	 * still triggers a redraw.
	 */
	public void removeItem(ServiceRecord item) {
		synchronized (lock) {
			items.remove(item);
		}
        if (notifyOnChange) notifyDataSetChanged();
	}
	
	public void clear() {
        synchronized(lock) {
        	items.clear();
        }
        if (notifyOnChange) notifyDataSetChanged();
    }
	
	/**
	 * Counts from items rather than from the superclass, so the row count follows this class's
	 * list.
	 */
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Drop-down entries use the same row layout and binding as normal rows.
	 */
	@Override
	public View getDropDownView(int position, View convertView,	ViewGroup parent) {
		return getView(position,  convertView, parent);
	}
	
	/**
	 * Returns null when the record at position is null or inflation fails; position must be below
	 * getCount().
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// get record from the list
		ServiceRecord record = (ServiceRecord)items.get(position);
				
		if (record == null) {
			return null;
		}
    	
        // check if an existing view is being reused, otherwise inflate the view
        ServiceRowHolder holder; // view lookup cache stored in tag
 
        // A new row is inflated without a parent, and its child views are looked up once and
        // cached in the holder.
        if (convertView == null) {
        
        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_service, null);
            if (convertView == null) {
            	return null;
            }

	    	holder = new ServiceRowHolder();
	    	
	    	holder.refuelingVolumeGroup = (ViewGroup)convertView.findViewById(R.id.rs_group_pnl_refueling_volume);	    	
	    	holder.serviceGroup = (ViewGroup)convertView.findViewById(R.id.rs_group_pnl_service);	    	
	    	holder.nextDistanceGroup = (ViewGroup)convertView.findViewById(R.id.rs_row_pnl_next_distance_information);	    	
	    	holder.nextPeriodGroup = (ViewGroup)convertView.findViewById(R.id.rs_row_pnl_next_period_information);	    	
	    	
	    	holder.refuelingVolumeText = (TextView) convertView.findViewById(R.id.rs_ref_row_volume);
	    	holder.refuelingTotalText = (TextView) convertView.findViewById(R.id.rs_ref_row_total_fuel_volume);
	    	holder.serviceNameText = (TextView) convertView.findViewById(R.id.rs_row_service_name);
	    	holder.commentText = (TextView) convertView.findViewById(R.id.rs_row_service_comment);
	    	holder.maxDistanceText = (TextView) convertView.findViewById(R.id.rs_row_max_distance);
	    	holder.freeDistanceText = (TextView) convertView.findViewById(R.id.rs_row_free_distance);
	    	holder.maxPeriodText = (TextView) convertView.findViewById(R.id.rs_row_max_period);
	    	holder.freePeriodText = (TextView) convertView.findViewById(R.id.rs_row_free_period);
	    	holder.dateText = (TextView) convertView.findViewById(R.id.rs_row_date);
	    	holder.odometerText = (TextView) convertView.findViewById(R.id.rs_row_odometer);
	    	holder.iconImage = (ImageView) convertView.findViewById(R.id.rs_row_icon);	    	
	    	holder.alertIcon = (ImageView) convertView.findViewById(R.id.rs_row_alert_icon);
	    	holder.geoIcon = (ImageView) convertView.findViewById(R.id.rs_row_geo_icon);
	    	holder.mainGroup = convertView.findViewById(R.id.rs_row_main_group);
	    		    	
	    	// onClick receives the main group rather than the whole row, so the holder must be
	    	// reachable from that view's tag as well.
	    	holder.mainGroup.setTag(holder);
	    	convertView.setTag(holder);
	    	
        } else {
        	
        	holder = (ServiceRowHolder) convertView.getTag();
        	holder.mainGroup.setTag(holder);
        	
        }
        // Stored so that a click opens the record this row shows now, not the one it showed before
        // it was reused.
        holder.record = record;
 
        // Populate the data into the template view using the data object
        Date date = record.getCreatedAt();
        if (date != null)
        	holder.dateText.setText(DateUtils.formatDate(getContext(), date));
        else // a reused row may still show another record's date
        	holder.dateText.setText("");

        // icon by volume type
        if (record.getVolumeTypeId() == 13 || record.getVolumeTypeId() == 14
        	|| record.getVolumeTypeId() == 17
        	|| record.getVolumeTypeId() == 19
        	|| record.getVolumeTypeId() == 20
        	|| record.getVolumeTypeId() == 21
        	|| record.getVolumeTypeId() == 22
        	|| record.getVolumeTypeId() == 24)
        {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_stethoscope));
        } else if (record.getVolumeTypeId() == 5
        		|| record.getVolumeTypeId() == 9
        		|| record.getVolumeTypeId() == 15
        		|| record.getVolumeTypeId() == 18) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_water));
        } else if (record.getVolumeTypeId() == 1) {
			// Type 1 gets the pump icon, which matches the refueling branch further down.
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_gas_pump));
        } else if (record.getVolumeTypeId() == 3
        		|| record.getVolumeTypeId() == 4
        		|| record.getVolumeTypeId() == 12)
        {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_belt));
        } else if (record.getVolumeTypeId() == 2) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_support));
        } else if (record.getVolumeTypeId() == 6) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_filter));
        } else if (record.getVolumeTypeId() == 8
        		|| record.getVolumeTypeId() == 25)
        {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_filter));
        } else if (record.getVolumeTypeId() == 26
        		|| record.getVolumeTypeId() == 27) { 
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_wheel));
        } else if (record.getVolumeTypeId() == 7) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_spark_plug));
        } else if (record.getVolumeTypeId() == 16) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_water_in_filter));
        } else if (record.getVolumeTypeId() == 23) 
        {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_battery));        	
        } else if (record.getVolumeTypeId() == 10
        		|| record.getVolumeTypeId() == 11) 
        {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_break));                	
        } else if (record.getVolumeTypeId() == 28) {
			holder.iconImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rs_document));
        }
        
        
		holder.odometerText.setText(String.format("%s", record.getOdometer()));
		holder.commentText.setText(record.getComment());
		
		
		// location
		if (record.getLat() == 0.0 && record.getLon() == 0.0) {
			// Exactly 0.0 for both coordinates counts as no location, so a point at 0,0 also hides
			// the icon.
			holder.geoIcon.setVisibility(View.GONE);
		} else {
			holder.geoIcon.setVisibility(View.VISIBLE);
		}
		
		
		// Set by either reminder branch when that reminder is due; refueling rows never raise it.
		boolean alert = false;

		// Type 1 is shown as refueling: the service panel is hidden and the volumes are scaled by
		// the tank size.
		if (record.getVolumeTypeId() == 1) {
			
			holder.serviceNameText.setText(R.string.refueling);
			holder.refuelingVolumeGroup.setVisibility(View.VISIBLE);
			holder.serviceGroup.setVisibility(View.GONE);
			float totalVolume = SensorPreferenceFragment.getMaxTankVolume(getContext());
			// Volume is a percentage of the tank: a volume of 50 with a 60 tank gives 50 * 60 /
			// 100.0 = 30.0, printed as 30.0.
			holder.refuelingVolumeText.setText(String.format("%s",  record.getVolume() * totalVolume / 100.0));
			// The total value uses the same percentage scaling against the tank size.
			holder.refuelingTotalText.setText(String.format("%s", record.getTotalValue() * totalVolume / 100.0));
			
		} else {
			
			holder.serviceGroup.setVisibility(View.VISIBLE);
			holder.refuelingVolumeGroup.setVisibility(View.GONE);
								
			// Looks up the service type so that both the displayed name and the id used for the
			// default distance come from the same entry.
			ServiceType st = ServiceTypeAdapter.findServiceType(getContext(), record.getVolumeTypeId());							
			holder.serviceNameText.setText(st.getName());
		
			if (record.isDistanceAlertActive()) {

				holder.nextDistanceGroup.setVisibility(View.VISIBLE);				
				// The per-type default applies unless the record stores its own limit, and a
				// negative stored value keeps the default: with a default of 10000, a record value
				// of -1 shows 10000, while 8000 shows 8000.
				int maxDistance = ServiceItemStore.getServiceDistance(getContext(), st.getId()); 
				if (record.getDistanceAlert() >= 0) {
					maxDistance = record.getDistanceAlert();
				}
				
				// The remaining distance and the due check are both computed by the record itself
				// from the context.
				holder.freeDistanceText.setText(String.format("%s", record.getRemainingDistance(getContext())));
				holder.maxDistanceText.setText(String.format("%s", maxDistance));
				
				if (record.isDistanceAlertDue(getContext())) {
					alert = true;
					holder.freeDistanceText.setTextColor(getContext().getResources().getColor(R.color.tickCriticalColor));
				} else { // a reused row may still be red
					holder.freeDistanceText.setTextColor(holder.odometerText.getTextColors());
				}
				
				
				
			} else { // no distance alert
				// INVISIBLE rather than GONE keeps the panel's space in the row layout.
				holder.nextDistanceGroup.setVisibility(View.INVISIBLE);
			}
			
			
			if (record.isDateAlertActive()) {
				
				holder.nextPeriodGroup.setVisibility(View.VISIBLE);
				
				String[] periodTypes = getContext().getResources().getStringArray(R.array.bm_period_types);
				
				// alertDaysType is 1-based: type 1 selects the first entry of bm_period_types, so
				// 30 days with type 1 prints "30" followed by that entry.
				holder.maxPeriodText.setText(String.format("%s %s", record.getAlertDays(), periodTypes[record.getAlertDaysType()-1]));
				
				holder.freePeriodText.setText(DateUtils.formatRelative(getContext(), null, record.getAlertDate()));
				
				if (record.isDateAlertDue()) {
					alert = true;
					holder.freePeriodText.setTextColor(getContext().getResources().getColor(R.color.tickCriticalColor));
				} else {
					holder.freePeriodText.setTextColor(holder.odometerText.getTextColors());
				}
			} else { // no date alert
				holder.nextPeriodGroup.setVisibility(View.INVISIBLE);
			}
		}
		
		
		// Alert icon and row state by condition
		
		if (alert) {  // if there are any alerts
			// A row with an alert is deactivated and a row without one is activated, so the
			// activated state marks rows that have no alerts.
			holder.alertIcon.setVisibility(View.VISIBLE);
			holder.mainGroup.setActivated(false);			
		} else {
			holder.alertIcon.setVisibility(View.GONE);
			holder.mainGroup.setActivated(true);
		}		
		
		
		// Add handler
		holder.mainGroup.setOnClickListener(this);
		
        // Return the completed view to render on screen
        return convertView;
	}
	
	public void insert(Object object, int index) {
		insertItem((ServiceRecord) object, index);
	}
	
	/**
	 * Runs the superclass notification, then re-arms notifyOnChange.
	 */
	public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }
	
	// on row click
	@Override
	public void onClick(View v) {

		// v is the main group, whose tag holds the holder and therefore the record bound to it
		// most recently.
		ServiceRowHolder holder = (ServiceRowHolder) v.getTag();				
		
        // open new activity
    	Intent editorIntent = new Intent(getContext(), ServiceItemEditorActivity.class);    	
    	// Starting an activity from the adapter's context, which need not be an Activity, needs
    	// the new-task flag.
    	editorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    	
    	// Only the row id is passed; the editor receives it under EXTRA_RFE_ID.
    	editorIntent.putExtra(ServiceItemEditorActivity.EXTRA_RFE_ID, holder.record.getRowId());
    	getContext().startActivity(editorIntent);
	}
	
	public void remove(Object object) {
		removeItem((ServiceRecord)object);
    }
	
	/**
	 * Sorts the whole list in place with the given comparator while holding the lock, then
	 * redraws.
	 */
	public void sort (Comparator comparator) {
		 synchronized(lock) {
			 Collections.sort(items, comparator);
         }
         if (notifyOnChange) notifyDataSetChanged();
	}
}
