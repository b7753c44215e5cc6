/*
 * Settings screen that maps each steering-wheel button to an action. The action can be nothing, a
 * built-in media function, or launching an installed app. initPreferences builds one shared pair
 * of entry arrays. Index 0 is "no function", then come the built-in function ids, then each
 * launchable app's label and package name. Every button list uses that pair. updateSummary looks
 * values up in the same arrays, so it works only after initPreferences has filled them. The static
 * getters return the stored value for each button, or "" when unset.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.List;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.AppLauncher;
import tdg.ru.canbus.lancia.common.util.ArrayUtils;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;

public class SteeringWheelPreferenceFragment extends CommonPreferenceFragment {

	/**
	 * Function ids stored as preference values; the "000_" prefix keeps them apart from package
	 * names in the same list. Only six of the eight ids are offered by getAvailableFunctions and
	 * labelled by getFunctionLabel.
	 */
	public static String prevTrackFunctionId = "000_prev_track_function";
	public static String nextTrackFunctionId = "000_next_track_function";
	public static String rewindFunctionId = "000_rewind_function";
	public static String forwardFunctionId = "000_forward_function";
	public static String volumeUpFunctionId = "000_volume_up_function";
	public static String volumeDownFunctionId = "000_volume_down_function";
	public static String volumeMuteFunctionId = "000_volume_mute_function";
	public static String switchSourceId = "000_switch_source";

	/**
	 * Parallel arrays: entryNames[i] is the label shown for entryValues[i]. They stay null until
	 * initPreferences runs.
	 */
	private String[] entryNames;
	private String[] entryValues;
	
	@Override
	public int getPreferencesResource() {
		return R.xml.steering_wheel_preferences;
	}

	@Override
	protected void initPreferences() {
        String[] funcs = getAvailableFunctions();
        int count = funcs.length;
        final List<ResolveInfo> tasks = AppLauncher.getLaunchableActivities(getActivity());
        if (tasks == null) {
        	entryNames = new String[count + 1];
        	entryValues = new String[count + 1];
        } else {
        	// Sizes the arrays for the built-in functions plus apps. For example, on a non-RK30
        	// device with 3 apps the length is 5 + 1 + 3 = 9, and the apps fill indexes 6 to 8.
        	entryNames = new String[count + 1 + tasks.size()];
        	entryValues = new  String[count + 1 + tasks.size()];
        	PackageManager pm = getActivity().getPackageManager();
        	for (int i = 0; i < tasks.size(); i++) {
            	CharSequence label = tasks.get(i).loadLabel(pm);
            	String pkg = tasks.get(i).activityInfo.packageName;
     			entryNames[i + 1 + count] = label.toString(); 
    			entryValues[i + 1 + count] = pkg;
        	}
        }
        
		// Slot 0 pairs the "no function" label with "", which equals the getters' default, so an
		// unset button shows this entry.
		entryNames[0] = getString(R.string.no_function);
		entryValues[0] = "";
        for (int i = 0; i < count; i++) {
			entryNames[i + 1] = getFunctionLabel(getActivity(), funcs[i]); 
			entryValues[i + 1] = funcs[i];
        }
        // Each of the eight button lists gets the shared arrays and a listener, then a summary
        // from its stored value.
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_up_key))), 
        		getUpFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_down_key))), 
        		getDownFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_up_vol_key))), 
        		getUpVolumeFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_down_vol_key))), 
        		getDownVolumeFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_mute_key))), 
        		getMuteFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_phone_key))), 
        		getPhoneFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_source_key))), 
        		getSourceFunction(getActivity()));
        updateSummary(setupListPreference(findPreference(getString(R.string.pref_sw_win_key))), 
        		getWindowFunction(getActivity()));
	}

	private ListPreference setupListPreference(Preference pref) {
        ListPreference lst = (ListPreference)pref;
        lst.setEntries(entryNames);
        lst.setEntryValues(entryValues);
        // A separate listener is created for each list, but all of them update this same fragment.
        lst.setOnPreferenceChangeListener(new SteeringWheelChangeListener(this));
        return lst;		
	}

	public static String getFunctionLabel(final Context context, String value) {
		String result = "";
		// Returns "" for any id without a branch here, including rewindFunctionId,
		// forwardFunctionId and package names.
		if (switchSourceId.equals(value)) {
			result = context.getString(R.string.mc_switch_source_function);
		} else if (nextTrackFunctionId.equals(value)) {
			result = context.getString(R.string.next_track_function);
		} else if (prevTrackFunctionId.equals(value)) {
			result = context.getString(R.string.prev_track_function);
		} else if (volumeDownFunctionId.equals(value)) {
			result = context.getString(R.string.mc_volume_down_function);
		} else if (volumeMuteFunctionId.equals(value)) {
			result = context.getString(R.string.mc_volume_mute_function);
		} else if (volumeUpFunctionId.equals(value)) {
			result = context.getString(R.string.mc_volume_up_function);
		}
		return result;
	}

	public static String[] getAvailableFunctions() {
		// The switch-source function is offered only on RK30 devices. Other devices get the
		// remaining five, in the same order.
		if (AvController.isRk30Device()) {
			return new String[] {switchSourceId, nextTrackFunctionId, prevTrackFunctionId, 
					volumeDownFunctionId, volumeMuteFunctionId, volumeUpFunctionId};
		} else {
			return new String[] {nextTrackFunctionId, prevTrackFunctionId, 
					volumeDownFunctionId, volumeMuteFunctionId, volumeUpFunctionId};
		}
	}
	
	public static String getUpFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_up_key, "");
	}

	public static String getDownFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_down_key, "");
	}

	public static String getUpVolumeFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_up_vol_key, "");
	}

	public static String getDownVolumeFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_down_vol_key, "");
	}

	public static String getMuteFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_mute_key, "");
	}

	public static String getPhoneFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_phone_key, "");
	}

	public static String getSourceFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_source_key, "");
	}
	
	public static String getWindowFunction(final Context context) {
		return getStringPref(context, R.string.pref_sw_win_key, "");
	}

	// Unknown values fall back to the "no function" entry
	void updateSummary(Preference pref, String value) {
		// Does nothing while the arrays are still null, that is, before initPreferences has filled
		// them.
		if (entryValues != null && entryNames != null) {
			int idx = ArrayUtils.indexOf(entryValues, value);
			if (idx < 0) idx = 0;
			pref.setSummary(entryNames[idx]);
		}
	}
	
}
