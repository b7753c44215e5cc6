/*
 * Settings screen for sensor limits, plus static accessors for the readings stored between runs:
 * fuel, odometer, peak turbo, refuelling, CAN filter text and last coordinates. Only the tank
 * volume and critical RPM entries are shown with live summaries. Most setters read the stored
 * value first and write only when the value differs. That skips a write for a repeated reading,
 * and for fuel it also skips zeros.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.TripComputer;
import tdg.ru.canbus.lancia.climate.TripComputerVariant;

public class SensorPreferenceFragment extends CommonPreferenceFragment implements Preference.OnPreferenceChangeListener {

	@Override
	public int getPreferencesResource() {
		return R.xml.sensor_preferences;
	}

	@Override
	protected void initPreferences() {
        Preference maxTankVolumePref = findPreference(getString(R.string.pref_max_tank_volume_key));
        maxTankVolumePref.setOnPreferenceChangeListener(this);
        // Both summaries start from the stored value or its default (60 and 4000). After that,
        // onPreferenceChange keeps them current.
        maxTankVolumePref.setSummary(String.format("%s", getMaxTankVolume(getActivity())));
        
        Preference criticalRpmPref = findPreference(getString(R.string.pref_critical_rpm_value_key));
        criticalRpmPref.setOnPreferenceChangeListener(this);
        criticalRpmPref.setSummary(String.format("%s", getCriticalRpm(getActivity())));
	}

	public static void setLastFuel(final Context context, int value) {
		long intern = getIntPref(context, R.string.pref_last_value_fuel_key, 0);
		// A zero reading is never stored, so the last non-zero fuel level survives. For example,
		// with 35 stored, a reading of 0 leaves 35 in place and a reading of 36 replaces it.
		if (intern != value && value != 0) 
			setIntPref(context, R.string.pref_last_value_fuel_key, value);
	}
	
	public static int getLastFuel(final Context context) {
		return getIntPref(context, R.string.pref_last_value_fuel_key, 0);
	}
	
	public static void setFuelLeft(final Context context, float value) {
		// Exact float comparison, so any change at all triggers a write and an equal value skips
		// it.
		float intern = getFloatPref(context, R.string.pref_last_value_fuel_is_left_key, 0);
		if (intern != value) 
			setFloatPref(context, R.string.pref_last_value_fuel_is_left_key, value);
	}	

	public static float getFuelLeft(final Context context) {
		return getFloatPref(context, R.string.pref_last_value_fuel_is_left_key, 0);
	}	

	public static void setLastOdometer(final Context context, int value) {
		// The int is widened to long for the comparison only; the stored value is still an int.
		long intern = getIntPref(context, R.string.pref_last_value_odometer_key, 0);
		if (intern != value) 
			setIntPref(context, R.string.pref_last_value_odometer_key, value);
	}
	
	public static int getLastOdometer(final Context context) {
		return getIntPref(context, R.string.pref_last_value_odometer_key, 0);
	}
	
	public static void updateMaxTurbo(final Context context, int value) {
		int intern = getMaxTurboValue(context);
		// The stored value only ever grows. With the default of 107, a reading of 100 is ignored
		// and a reading of 120 becomes the new maximum.
		if (intern < value) 
			setIntPref(context, R.string.pref_max_turbo_value_key, value);
	}
	
	public static int getMaxTurboValue(final Context context) {
		return getIntPref(context, R.string.pref_max_turbo_value_key, 107);
	}
	
	public static int getMaxTankVolume(final Context context) {
		return getIntPref(context, R.string.pref_max_tank_volume_key, 60);
	}
	
	public static int getMaxGplVolume(final Context context) {
		return getIntPref(context, R.string.pref_max_gpl_volume_key, 42);
	}

	public static int getCriticalRpm(final Context context) {
		return getIntPref(context, R.string.pref_critical_rpm_value_key, 4000);
	}

	public static boolean isGplShown(final Context context) {
		return getBooleanPref(context, R.string.pref_show_gpl_key, false);
	}
	
	public static boolean isTurboShown(final Context context) {
		return getBooleanPref(context, R.string.pref_show_turbo_key, false);
	}

	public static boolean isGearBoxPositionShown(final Context context) {
		return getBooleanPref(context, R.string.pref_show_gear_box_position_key, false);
	}

	public static boolean isExternalTemperatureShown(final Context context) {
		return getBooleanPref(context, R.string.pref_show_external_temperature_key, true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The raw new value is shown as text, without any validation or range check.
		preference.setSummary(String.format("%s", newValue));
		return true;
	}
	
	public static void setRefuelingLastValue(final Context context, int value) {
		// Unlike the other setters here, this writes every time, even when the value is the same.
		setIntPref(context, R.string.pref_save_refueling_last_value_key, value);
	}

	public static int getRefuelingLastValue(final Context context) {
		return getIntPref(context, R.string.pref_save_refueling_last_value_key, 0);
	}
	
	public static void setCan663Id(final Context context, String value) {
		setStringPref(context, R.string.pref_can_663_key, value);
	}

	public static TripComputerVariant getCan663Filter(final Context context) {
		String res = getStringPref(context, R.string.pref_can_663_key, null);
		TripComputerVariant result = new TripComputerVariant();
		// With no stored text, null or empty, a default TripComputerVariant is returned instead of
		// null, so callers always get an object.
		if (!TextUtils.isEmpty(res))
			result.parseText(res);
		return result;
	}
	
	public static void setCan643Id(final Context context, String value) {
		setStringPref(context, R.string.pref_can_643_key, value);
	}
	
	public static TripComputer getCan643Filter(final Context context) {
		String res = getStringPref(context, R.string.pref_can_643_key, null);
		TripComputer result = new TripComputer();
		// As with the 663 filter, missing text yields a freshly constructed TripComputer rather
		// than null.
		if (!TextUtils.isEmpty(res))
			result.parseText(res);
		return result;
	}

	public static void setLongitude(final Context context, float value) {
		float lon = getLongitude(context);
		// Writes only on change. Until a first write, the getters return 0.0f for both
		// coordinates.
		if (lon != value)
			setFloatPref(context, R.string.pref_save_lon, value);
	}

	public static void setLatitude(final Context context, float value) {
		float lat = getLatitude(context);
		if (lat != value) 
			setFloatPref(context, R.string.pref_save_lat, value);
	}

	public static float getLatitude(final Context context) {
		return getFloatPref(context , R.string.pref_save_lat, 0.0f);
	}

	public static float getLongitude(final Context context) {
		return getFloatPref(context , R.string.pref_save_lon, 0.0f);
	}

}
