/*
 * Stores per-service-type settings (distance, period value and period type) as integer preferences
 * in the ServiceItemPreference store. There is one entry per item of the bm_service_types array.
 * Callers address types by a 1-based number. Each public method first makes sure the three static
 * arrays exist, then reads or writes the matching entry. A number outside the range is ignored on
 * write and reads as 0.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.resources.settings.IntegerPreference;

public class ServiceItemStore {

	private static IntegerPreference[] serviceDistanceItems;
	private static IntegerPreference[] servicePeriodValueItems;
	private static IntegerPreference[] servicePeriodTypeItems;

	/**
	 * Runs once per process, on the first call. Only serviceDistanceItems is checked, since all
	 * three arrays are created together. Type i+1 gets the keys DistanceService{i+1},
	 * PeriodValue{i+1} and PeriodType{i+1}. The period type defaults to 4, the other two to 0.
	 */
	private static void initServiceItems(final Context context) {
		if (serviceDistanceItems == null) {
			int typeCount = context.getResources().getTextArray(R.array.bm_service_types).length;
			serviceDistanceItems = new IntegerPreference[typeCount];
			servicePeriodValueItems = new IntegerPreference[typeCount];
			servicePeriodTypeItems = new IntegerPreference[typeCount];
			for (int i = 0; i < typeCount; i++) {
				serviceDistanceItems[i] = new IntegerPreference("ServiceItemPreference", 
						String.format("DistanceService%s", i+1), 0);
				servicePeriodValueItems[i] = new IntegerPreference("ServiceItemPreference", 
						String.format("PeriodValue%s", i+1), 0);
				servicePeriodTypeItems[i] = new IntegerPreference("ServiceItemPreference", 
						String.format("PeriodType%s", i+1), 4);
			}
		}
	}

	public static void setServicePeriodType(final Context context, int num, int value) {
		initServiceItems(context);
		// num is 1-based. With 5 service types, numbers 1 to 5 map to indexes 0 to 4, and 0 or 6
		// is silently skipped.
		if (num >= 1 && num <= servicePeriodTypeItems.length) {
			servicePeriodTypeItems[num-1].set(context, value);
		}
	}
	
	public static int getServicePeriodType(final Context context, int num) {
		initServiceItems(context);
		// 0 is returned for an out-of-range num. This differs from the stored default of 4 for a
		// valid but unset period type.
		int result = 0;
		if (num >= 1 && num <= servicePeriodTypeItems.length) {
			result = servicePeriodTypeItems[num-1].get(context);
		}
		return result;
	}	

	public static void setServicePeriodValue(final Context context, int num, int value) {
		initServiceItems(context);
		if (num >= 1 && num <= servicePeriodValueItems.length) {
			servicePeriodValueItems[num-1].set(context, value);
		}
	}
	
	public static int getServicePeriodValue(final Context context, int num) {
		initServiceItems(context);
		int result = 0;
		if (num >= 1 && num <= servicePeriodValueItems.length) {
			result = servicePeriodValueItems[num-1].get(context);
		}
		return result;
	}	

	public static void setServiceDistance(final Context context, int num, int value) {
		initServiceItems(context);
		if (num >= 1 && num <= serviceDistanceItems.length) {
			serviceDistanceItems[num-1].set(context, value);
		}
	}

	public static int getServiceDistance(final Context context, int num) {
		initServiceItems(context);
		int result = 0;
		if (num >= 1 && num <= serviceDistanceItems.length) {
			result = serviceDistanceItems[num-1].get(context);
		}
		return result;
	}

}
