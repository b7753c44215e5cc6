/*
 * Settings screen and static accessors for the two RK30 video sources (front and back) and related
 * options. Source choices are stored as strings and parsed to ints. Any value that fails to parse
 * counts as -1, meaning "not configured". The two parking-monitor options are enabled only while
 * the back source parses. The static helpers combine the parsed sources with the last opened
 * source to decide which source to show or switch to.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.preference.Preference;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;

public class RK30PreferenceFragment extends CommonPreferenceFragment implements Preference.OnPreferenceChangeListener {

	@Override
	public int getPreferencesResource() {
		return R.xml.rk30_preferences;
	}

	@Override
	protected void initPreferences() {
        // Each source preference gets this fragment as its listener, and its summary is set from
        // the stored value. The parking options then start in the state that matches the current
        // back source.
        findPreference(getString(R.string.pref_rk30_front_source_key)).setOnPreferenceChangeListener(this);
        updateSourceSummary(findPreference(getString(R.string.pref_rk30_front_source_key)), getFrontSource(getActivity()));
        findPreference(getString(R.string.pref_rk30_back_source_key)).setOnPreferenceChangeListener(this);
        updateSourceSummary(findPreference(getString(R.string.pref_rk30_back_source_key)), getBackSource(getActivity()));
        setParkingOptionsEnabled(getBackSource(getActivity()));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only a back-source change affects the parking options. A front-source change just
		// updates its summary.
		if (preference.getKey().equals(getString(R.string.pref_rk30_back_source_key))) {
			try {
				int srcIdx = Integer.parseInt((String) newValue);
				setParkingOptionsEnabled(srcIdx);
			} catch (Exception ex) {
				setParkingOptionsEnabled(-1);
			}
		}
		updateSourceSummary(preference, newValue);
		return true;
	}

	private void updateSourceSummary(Preference preference, Object newValue) {
		// Values arrive as Integer from initPreferences and as String from the change callback.
		// Both are turned into a string to compare with the resource values.
		String newValueStr = (newValue instanceof Integer)?String.valueOf(newValue):(String) newValue;
        String[] values = getActivity().getResources().getStringArray(R.array.pref_cv_source_values);
        String[] names = getActivity().getResources().getStringArray(R.array.pref_cv_source_names);
        // Looks the value up in the pref_cv_source_values array and shows the name at the same
        // index. If nothing matches, the summary is left unchanged.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(newValueStr)) {
            	preference.setSummary(names[i]);
                break;
            }
        }        
	}

	/**
	 * Only -1 disables the options. Any other int, negative ones included, enables them.
	 */
	private void setParkingOptionsEnabled(int backSource) {
		if (backSource == -1) {
			findPreference(getString(R.string.pref_rk30_autoclose_parking_monitor_key)).setEnabled(false);
			findPreference(getString(R.string.pref_rk30_use_cam_in_parking_monitor_key)).setEnabled(false);
		} else {
			findPreference(getString(R.string.pref_rk30_autoclose_parking_monitor_key)).setEnabled(true);
			findPreference(getString(R.string.pref_rk30_use_cam_in_parking_monitor_key)).setEnabled(true);
		}
	}
	

	public static int getFrontSource(final Context context) {
		int res;
		try {
			// The default is "0", so a front source counts as configured until a non-numeric value
			// is stored.
			res = Integer.parseInt(getStringPref(context, R.string.pref_rk30_front_source_key, "0")); 
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}	

	public static int getBackSource(final Context context) {
		int res;
		try {
			// The default is "1". A parse failure yields -1, which is the value every "> -1" check
			// below treats as unconfigured.
			res = Integer.parseInt(getStringPref(context, R.string.pref_rk30_back_source_key, "1")); 
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}

	public static int getLastOpenedSource(final Context context) {
		int res;
		// The stored index is only returned if it is 0 or 1 and its source is configured. For
		// example, a stored 1 with an unparsable back source gives -1, even when the front source
		// is configured.
		res = getIntPref(context, R.string.pref_rk30_lastopened_source, 0);
		if (getBackSource(context) > -1 && res == 1) {
			return 1;
		} else if (getFrontSource(context) > -1 && res == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Steps to the other source: 0 becomes 1, and 1 or anything above becomes 0 (for example 5 ->
	 * 6 -> 0). The result is that index if its source is configured, otherwise the other
	 * configured source, or -1 when none is configured.
	 */
	public static int resolveSourceChange(final Context context, int sourceIndex) {
		int newSrcIdx = sourceIndex + 1;
		if (newSrcIdx > 1) newSrcIdx = 0;
		if (getBackSource(context) > -1 && newSrcIdx == 1) {
			return 1;
		} else if (getFrontSource(context) > -1 && newSrcIdx == 0) {
			return 0;
		} else {
			// At least one source is configured, so the recursive call starts from the index just
			// rejected and lands on the other one. For example, with sourceIndex 0 and no back
			// source, it tries 1, recurses with 1, gets newSrcIdx 0 and returns 0 after one extra
			// call.
			if (isAnySourceConfigured(context)) return resolveSourceChange(context, newSrcIdx);
			return -1;
		}
	}

	public static void setLastOpenedSource(final Context context, int newSrcIdx) {
		setIntPref(context, R.string.pref_rk30_lastopened_source, newSrcIdx);
	}

	/**
	 * The monitor counts as off when there is no usable back source, the device is not an RK30
	 * device, or the autoclose option is on.
	 */
	public static boolean isParkingMonitorOff(final Context context) {
		return (getBackSource(context) == -1) || (!AvController.isRk30Device()) 
			|| (getBooleanPref(context, R.string.pref_rk30_autoclose_parking_monitor_key, false));
	}

	public static boolean isBothSourcesConfigured(final Context context) {
		return getBackSource(context) > -1 && getFrontSource(context) > -1;
	}
	
	public static boolean isAnySourceConfigured(final Context context) {
		return getBackSource(context) > -1 || getFrontSource(context) > -1;
	}
	
	public static boolean isRadioSearchEnabled(final Context context) {
		return getBooleanPref(context, R.string.pref_rk30_radio_search_key, false);
	}

	/**
	 * All three must hold: an RK30 device, a parsable back source and the option set. The stored
	 * option alone is not enough.
	 */
	public static boolean isCamInParkingMonitor(final Context context) {
		return AvController.isRk30Device() && getBackSource(context) > -1
				&& getBooleanPref(context, R.string.pref_rk30_use_cam_in_parking_monitor_key, false);
	}
	
	public static boolean isPowerampAutoSwitch(final Context context) {
		return getBooleanPref(context, R.string.pref_rk30_use_poweramp_autoswitch_key, false);		
	}
	
}
